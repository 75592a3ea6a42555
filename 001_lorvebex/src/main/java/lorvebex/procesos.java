/*
 * Runs a repeating two-way copy of branch data between a local database and an online one, over
 * two JDBC connections with auto-commit switched off. ejecutaIntervalo starts a java.util.Timer.
 * Its task reopens both connections and resets the progress widgets on the infoSinccronizacion
 * form. It then calls each sincroniza_ method with flag "linea" (online to local) and again with
 * "local" (local to online), downloads pending files and closes the connections. Each sincroniza_
 * method points the shared conexion_extraer/conexion_insertar pair by its flag and reads pending
 * origin rows as text, with rows split on "°" and fields on "~". It inserts each row into the
 * destination, writes the new destination id back into the origin's id_equivalente and commits
 * both connections for that record. A row stays pending while its id_equivalente is 0, so that
 * stamp is what keeps it from being copied again on the next tick.
 */
package lorvebex;

import formularios.infoSinccronizacion;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * The sync methods depend on one another: each one rewires the shared extract/insert pair and
 * reads id_sucursal, so they are meant to run one after another on the timer thread, in the order
 * the task uses.
 */
public class procesos {
    /**
     * Helper that opens the connections and runs text queries. The code here reads its query
     * results as rows joined by "°" and fields joined by "~". It treats "error" as a failed query
     * and "0" as no rows, and reads insert answers as "ok~<new id>".
     */
    conexion_doble conecta;
    /**
     * The progress form is built together with this object, so its labels and bars exist before
     * any run; every sync method writes its own bar directly into it.
     */
    infoSinccronizacion info=new infoSinccronizacion();
    private Connection conexion_local;
    private Connection conexion_linea;
    /**
     * Set by every sincroniza_ method from its flag: the connection that pending rows are read
     * from and stamped back on. A flag other than "linea" or "local" leaves whatever pair the
     * previous call set.
     */
    private Connection conexion_extraer;
    /**
     * The connection that receives the copies. Both pair fields are only aliases of conexion_local
     * or conexion_linea, so commit and rollback on them act on those two sessions.
     */
    private Connection conexion_insertar;
    /**
     * id_sucursal filters every pending-row query and is written into copied rows. tiempo_buscar
     * is the timer period in milliseconds and must be set before ejecutaIntervalo, because
     * Timer.schedule throws IllegalArgumentException for a period of zero or less.
     */
    public int id_sucursal,tiempo_buscar;
    /**
     * 0 while idle and 1 while a run is in progress. A tick that finds 1 does nothing, and each
     * restart path, like the normal end of a run, puts it back to 0 so a later tick can start.
     */
    int sincronizando=0;
    /**
     * Replaced by a new Timer each time ejecutaIntervalo runs, including the restarts after a
     * failed connection, so only the newest timer keeps scheduling the task.
     */
    Timer tiempo;
    /**
     * Opens local first and then online. If either comes back null, it shows the notification and
     * returns early, so a failed local connection leaves the online one unopened. Auto-commit is
     * turned off on each connection so the sync methods decide when changes are committed.
     */
    public procesos(String ruta_conexion) throws SQLException, IOException{
        conecta=new conexion_doble(ruta_conexion);
        conexion_local=conecta.conecta_local();
        if(conexion_local==null){
            sincronizando=0;
            info.notification_sync.setVisible(true);
            return;
        }
        else{
            conexion_local.setAutoCommit(false);
        }
        conexion_linea=conecta.conecta_linea();
        if(conexion_linea==null){
            sincronizando=0;
            info.notification_sync.setVisible(true);
            return;
        }
        else{
            conexion_linea.setAutoCommit(false);
        }
    }
    /**
     * Keeps only the first branch row with acceso=1. The third column multiplies intervalo_sinc by
     * 1000, so a stored 30 comes back as 30000, the millisecond unit that Timer periods use.
     */
    public String getDatosSucursal(){
        String sql="SELECT id_sucursal,nombre,(intervalo_sinc*1000) FROM sys_sucursales WHERE acceso=1 LIMIT 1";
        return conecta.consultar(sql,conexion_local,"sucursal");
    }
    /**
     * Shows the form and schedules a task on the Timer's single background thread, then returns
     * "ok" at once while the sync work goes on asynchronously. tiempo_retardo_inicio is not the
     * period: it is how long a failed connection attempt waits before the whole timer is rebuilt.
     */
    public String ejecutaIntervalo(long tiempo_retardo_inicio) throws InterruptedException{
        info.setVisible(true);
        tiempo=new Timer();
        TimerTask ejecucion= new TimerTask() {
            @Override
           public void run() {
                String resp_temp="";			
                // The flag is raised before any connection work, so a tick that arrives while it
                // is 1 skips the entire run.
                if(sincronizando==0){
                    info.notification_sync.setVisible(false);
                    sincronizando=1;
                     //Conecta los Objetos de conexion para cada sucursal
                    try {
                        //Cierra las conexiones anteriores (en la primera vuelta, las del constructor)
                        if(conexion_local!=null){conexion_local.close();}
                        if(conexion_linea!=null){conexion_linea.close();}
                        // Connections are reopened on every tick, so each run works on newly
                        // opened sessions. The previous ones were closed just above, or at the end
                        // of the last run.
                        conexion_local=conecta.conecta_local();
                        // On a failed connection the current Timer is cancelled, the thread sleeps
                        // for tiempo_retardo_inicio ms, and ejecutaIntervalo builds a new Timer
                        // that fires at once. With 5000 passed in, a connection is tried again
                        // roughly every 5 s until it opens. The call is made from inside this
                        // task, so the old timer thread finishes only after it returns.
                        if(conexion_local==null){
                            sincronizando=0;
                            info.notification_sync.setVisible(true);
                            tiempo.cancel();
                            Thread.sleep(tiempo_retardo_inicio);
                            ejecutaIntervalo(tiempo_retardo_inicio);
                            return;
                        }
                        try{
                            conexion_local.setAutoCommit(false);
                        }catch(Exception e){info.notification_sync.setVisible(true);}
                        conexion_linea=conecta.conecta_linea();
                        if(conexion_linea==null){
                            sincronizando=0;
                            info.notification_sync.setVisible(true);
                            tiempo.cancel();
                            // The local connection opened a moment ago is closed before the retry,
                            // so the restarted timer opens both connections from scratch.
                            conexion_local.close();
                            Thread.sleep(tiempo_retardo_inicio);
                            ejecutaIntervalo(tiempo_retardo_inicio);
                            return;
                        }
                        try{
                            conexion_linea.setAutoCommit(false);
                        }catch(Exception e){info.notification_sync.setVisible(true);}
                    } catch (SQLException ex) {
                        Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                        info.notification_sync.setVisible(true);
                        sincronizando=0;
                        tiempo.cancel();
                        try {
                            Thread.sleep(tiempo_retardo_inicio);
                            ejecutaIntervalo(tiempo_retardo_inicio);
                            return;
                        } catch (InterruptedException ex1) {
                            info.notification_sync.setVisible(true);
                            Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex1);
                        }
                    } catch (IOException ex) {
                        info.notification_sync.setVisible(true);
                        Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                        sincronizando=0;
                        tiempo.cancel();
                        try {
                            Thread.sleep(tiempo_retardo_inicio);
                            ejecutaIntervalo(tiempo_retardo_inicio);
                            return;
                        } catch (InterruptedException ex1) {
                            info.notification_sync.setVisible(true);
                            Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex1);
                        }
                    } catch (InterruptedException ex) {
                        info.notification_sync.setVisible(true);
                        Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    //Barras y etiquetas que indican porcentajes de sincronizacion
                    try {
                        // All twelve bars and labels are reset to 0% before the first step. Each
                        // successful step sets its own bar to 100, so a bar left below 100 after a
                        // run marks a step that returned an error text.
                        info.reg_sinc_li.setText("0%");
                        info.reg_sinc_li_barra.setValue(0);
                        info.reg_sinc_lo.setText("0%");
                        info.reg_sinc_lo_barra.setValue(0);
                        info.clientes_linea.setText("0%");
                        info.reg_sinc_li_barra_cli.setValue(0);
                        info.clientes_local.setText("0%");
                        info.reg_sinc_lo_barra_cli.setValue(0);
                        info.ventas_linea.setText("0%");
                        info.reg_sinc_li_barra_vta.setValue(0);
                        info.ventas_locales.setText("0%");
                        info.reg_sinc_lo_barra_vta.setValue(0);
                        info.pagos_linea.setText("0%");
                        info.reg_sinc_li_barra_pag.setValue(0);
                        info.pagos_locales.setText("0%");
                        info.reg_sinc_lo_barra_pag.setValue(0);
                        info.devoluciones_linea.setText("0%");
                        info.reg_sinc_li_barra_dev.setValue(0);
                        info.devoluciones_local.setText("0%");
                        info.reg_sinc_lo_barra_dev.setValue(0);
                        info.inventario_linea.setText("0%");
                        info.reg_sinc_li_barra_inv.setValue(0);
                        info.inventario_local.setText("0%");
                        info.reg_sinc_lo_barra_inv.setValue(0);                        
                        /*Fin de carga de barras porcentajes*/
                        //Sincroniza la tabla de registros de sincronizacion
                        resp_temp="";
                        // Steps run in dependency order, because later queries join on
                        // id_equivalente values that earlier steps stamp. Sales read the
                        // equivalent ids of clients and users, payments take only sales already
                        // stamped, returns and validations read synced sale details, and
                        // provider-product movements need synced warehouse details. Each step runs
                        // in both directions before the next one starts.
                        resp_temp=sincroniza_registros("linea");
                        // Any text other than "ok" is the step's error message. It goes to a modal
                        // dialog, which blocks the timer thread until it is dismissed, and to the
                        // label; the run then carries on with the next step.
                        if("ok".equals(resp_temp)==false)
                        {
                            JOptionPane.showMessageDialog(null,resp_temp);
                            info.reg_sinc_li.setText("Error:"+resp_temp);
                        }
                        else
                        {
                            info.reg_sinc_li.setText(resp_temp);
                            info.reg_sinc_li_barra.setValue(100);
                        }
                        resp_temp=sincroniza_registros("local");
                        if("ok".equals(resp_temp)==false)
                        {
                            JOptionPane.showMessageDialog(null,resp_temp);
                            info.reg_sinc_lo.setText("Error:"+resp_temp);
                        }
                        else
                        {
                            info.reg_sinc_lo.setText(resp_temp);
                            info.reg_sinc_lo_barra.setValue(100);
                        }
                        //Sincroniza los clientes
                        resp_temp=sincroniza_clientes("linea");
                        // Client errors are written only to the label, with no dialog, and the run
                        // continues.
                        if("ok".equals(resp_temp)==false)
                        {
                            info.clientes_linea.setText("Error:"+resp_temp);
                        }
                        else
                        {
                            info.clientes_linea.setText(resp_temp);
                            info.reg_sinc_li_barra_cli.setValue(100);
                        }
                        resp_temp=sincroniza_clientes("local");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.clientes_local.setText("Error:"+resp_temp);
                        }
                        else
                        {
                            info.clientes_local.setText(resp_temp);
                            info.reg_sinc_lo_barra_cli.setValue(100);
                        }
                        //Sincroniza las ventas 
                        resp_temp=sincroniza_ventas("linea");
                        // Sale errors, like errors in the sync queue, also open a blocking dialog
                        // before the next step.
                        if("ok".equals(resp_temp)==false)
                        {
                            info.ventas_linea.setText("Error:"+resp_temp);
                            JOptionPane.showMessageDialog(null,resp_temp);
                        }
                        else
                        {
                            info.ventas_linea.setText(resp_temp);
                            info.reg_sinc_li_barra_vta.setValue(100);
                        }
                        resp_temp=sincroniza_ventas("local");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.ventas_locales.setText("Error:"+resp_temp);
                            JOptionPane.showMessageDialog(null,resp_temp);
                        }
                        else
                        {
                            info.ventas_locales.setText(resp_temp);
                            info.reg_sinc_lo_barra_vta.setValue(100);
                        }
                        //Sincroniza los pagos 
                        resp_temp=sincroniza_pagos("linea");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.pagos_linea.setText("Error:"+resp_temp);
                        }
                        else
                        {
                            info.pagos_linea.setText(resp_temp);
                            info.reg_sinc_li_barra_pag.setValue(100);
                        }
                        resp_temp=sincroniza_pagos("local");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.pagos_locales.setText("Error:"+resp_temp);
                        }
                        else
                        {
                            info.pagos_locales.setText(resp_temp);
                            info.reg_sinc_lo_barra_pag.setValue(100);
                        }
                        /*Sincroniza las devolucions*/
                        resp_temp=sincroniza_devoluciones("linea");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.devoluciones_linea.setText("Error:"+resp_temp);
                        }
                        else
                        {
                            info.devoluciones_linea.setText(resp_temp);
                            info.reg_sinc_li_barra_dev.setValue(100);
                        }
                        resp_temp=sincroniza_devoluciones("local");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.devoluciones_local.setText("Error:"+resp_temp);
                        }
                        else
                        {
                            info.devoluciones_local.setText(resp_temp);
                            info.reg_sinc_lo_barra_dev.setValue(100);
                        }                       
                        /*Sincroniza el inventario*/
                        resp_temp=sincroniza_m_a("linea");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.inventario_linea.setText("Error:"+resp_temp);
                        }
                        else
                        {
                            info.inventario_linea.setText(resp_temp);
                            info.reg_sinc_li_barra_inv.setValue(100);
                        }
                        resp_temp=sincroniza_m_a("local");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.inventario_local.setText("Error:"+resp_temp);
                        }
                        else
                        {
                            info.inventario_local.setText(resp_temp);
                            info.reg_sinc_lo_barra_inv.setValue(100);
                        }
                        // The validation and provider-product steps have no bar or label of their
                        // own. Their errors are written into the local inventory label, over
                        // whatever the inventory step left there.
                        resp_temp=sincroniza_validaciones_ventas("linea");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.inventario_local.setText("Error:"+resp_temp);
                        }
                        resp_temp=sincroniza_validaciones_ventas("local");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.inventario_local.setText("Error:"+resp_temp);
                        }
                        resp_temp=sincroniza_movimientos_proveedor_producto("linea");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.inventario_local.setText("Error:"+resp_temp);
                        }
                        resp_temp=sincroniza_movimientos_proveedor_producto("local");
                        if("ok".equals(resp_temp)==false)
                        {
                            info.inventario_local.setText("Error:"+resp_temp);
                        }
                    } catch (SQLException ex) {
                        info.notification_sync.setVisible(true);
                        Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    
                    /*Sincronizacion de descarga de archivos*/
                    try {
                        // Files are fetched only from the online side, after all data steps, while
                        // conexion_linea is still open.
                        proceso_archivos();
                    } catch (IOException ex) {
                        info.notification_sync.setVisible(true);
                        Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (SQLException ex) {
                        info.notification_sync.setVisible(true);
                        Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    
                    //Cierra conexiones
                    try {
                        // Both connections are closed at the end of every run; the next tick
                        // reopens them before doing anything else.
                        conexion_local.close();
                        conexion_linea.close();
                    } catch (SQLException ex) {
                        info.notification_sync.setVisible(true);
                        Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // Clearing the flag here lets the next tick start a run. last_sync shows when
                    // this run finished, in year/month/day hour:minute:second form.
                    sincronizando=0;
                    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
                    info.last_sync.setText(dtf.format(LocalDateTime.now()));
                    info.notification_sync.setVisible(false);
                }
            }
        };
        // A delay of 0 runs the first sync at once. This schedule form uses fixed delay, so each
        // later run is planned tiempo_buscar ms after the previous one actually began.
        tiempo.schedule(ejecucion, 0, tiempo_buscar);
        return "ok"; 
    }
    /*instrucciones  sql de sincronizacion*/
    /*Sincronizacion de tabla de registros de sincronizacion*/        
    public String sincroniza_registros(String flag) throws SQLException{
        int ya_existe=0,id_equivalente=0;
        float fraccion=100;
        String sql="",sql_verifica="";
        if("linea".equals(flag)){
            conexion_extraer=conexion_linea;
            conexion_insertar=conexion_local;
        }
        else if("local".equals(flag)){
            conexion_extraer=conexion_local;
            conexion_insertar=conexion_linea;
        }
        /*Obtenemos los registros listos para sincronizar*/
        String reg[]=busca_r_s(conexion_extraer,flag).split("°");//consulta
        if("error".equals(reg[0])){
            return "Error al consultar los registros de sincronización pendientes!!!";
        }
        if("0".equals(reg[0])==false){
            /*obtenemos el porcentage de cada registro de sincronización*/
            fraccion=100/reg.length;
            for(int i=0;i<reg.length;i++){
                String reg_data[]=reg[i].split("~");
                if(Integer.parseInt(reg_data[5])==1){//Verifica que el registro no sea de eliminación
                /*Inserta los registros de sincronización si estos no son de una eliminacion*/
                    String auxiliar[]=reg_data[7].split("___");
                    //Revisa si es un registro anteriormente sincronizado que necesita actualizarse
                    if(Integer.parseInt(reg_data[8])==1){// si es un id unico
                    //Verificamos si en la tabla de registro ya existe
                        sql_verifica="SELECT count(*) as existentes FROM "+reg_data[3]+" WHERE "+reg_data[12]+"='"+reg_data[4]+"'";
                        reg_data[7]=reg_data[7].replace("\"", "'");
                        String respuesta_conteo[]=conecta.cuenta_registros(sql_verifica,conexion_insertar).split("~");
                        if(("ok".equals(respuesta_conteo[0])==false)){
                            //INICIA ROLLBACK
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception e){return "Error al hacer rollback"+e;}
                            return "Error al verificar si ya existe el registro\n"+sql_verifica;
                        }
                        else{
                            ya_existe=Integer.parseInt(respuesta_conteo[1]);
                            // The INSERT is written as INSERT INTO ... SET, so swapping the
                            // keyword gives an UPDATE ... SET with the same assignments, and the
                            // appended WHERE on the key column limits it to the existing row.
                            // Changing the type to 2 makes the block further down run that UPDATE
                            // in this same iteration.
                            if(ya_existe==1){//Si el registro a actualizar ya existe lo actualiza
                                reg_data[7]=auxiliar[0].replace("INSERT INTO", "UPDATE");
                                reg_data[7]+=" WHERE "+reg_data[12]+"='"+reg_data[4]+"'";
                                reg_data[5]="2";//Cambia la instruccion a actualizacion
                            }
                            else if(ya_existe==0){//Inserta el registro si este no existe
                                String respuesta_insertar[]=conecta.inserta(auxiliar[0],conexion_insertar).split("~");
                                if(("ok".equals(respuesta_insertar[0])==false)){
                                    //INICIA ROLLBACK
                                    try{
                                        conexion_extraer.rollback();
                                        conexion_insertar.rollback();
                                    }catch(Exception e){return "Error al hacer rollback"+e;}
                                    return "Error al sincronizar registros de sincronización\n"+respuesta_insertar[0];
                                }
                            }
                        }
                    }
                    else{//si no es un id unico
                        // Without a unique id the INSERT always runs. When the queue row asks for
                        // the new id back, the origin row is stamped with it and its sincronizar
                        // flag is cleared.
                        if(Integer.parseInt(reg_data[8])==0){
                            String respuesta_insertar[]=conecta.inserta(auxiliar[0],conexion_insertar).split("~");
                            if(("ok".equals(respuesta_insertar[0])==false)){
                                //INICIA ROLLBACK
                                try{
                                    conexion_extraer.rollback();
                                    conexion_insertar.rollback();
                                }catch(Exception e){return "Error al hacer rollback"+e;}
                                return "Error al insertar el registro de sincronización_1'n"+respuesta_insertar[0];
                            }
                            if(Integer.parseInt(reg_data[9])==1){//si regresa el id equivalente
                                // inserta answers "ok~57" for a new row 57, so element 1 is the id
                                // written back into the origin table.
                                id_equivalente=Integer.parseInt(respuesta_insertar[1]);
                                sql="UPDATE "+reg_data[3]+" SET id_equivalente='"+id_equivalente+"',sincronizar=0 WHERE "+reg_data[12]+"='"+reg_data[4]+"'";
                                String respuesta_actualizar[]=conecta.actualiza(sql,conexion_extraer).split("~");
                                if(("ok".equals(respuesta_actualizar[0])==false)){
                                    //INICIA ROLLBACK
                                    try{
                                        conexion_extraer.rollback();
                                        conexion_insertar.rollback();
                                    }catch(Exception e){return "Error al hacer rollback"+e;}
                                    return "Error al actualizar el id equivalente de registro en "+reg_data[3];
                                }
                            }
                        }
                    }
                    //Actualiza de modificado a 0 en el destino o cualquiera de las tablas sin afectar orignial  
                    String respuesta_actualizar[]=conecta.actualiza(auxiliar[1],conexion_insertar).split("~");
                    if(("ok".equals(respuesta_actualizar[0])==false)){
                        //INICIA ROLLBACK
                        try{
                            conexion_extraer.rollback();
                            conexion_insertar.rollback();
                        }catch(Exception e){return "Error al hacer rollback"+e;}
                        return "Error al actualizar el indicador de sincronización en "+reg_data[3];
                    }
                }
                // Types 2 and 3, and a type 1 converted above, run the whole instruction text as
                // it is on the destination.
                if((Integer.parseInt(reg_data[5])==2)||(Integer.parseInt(reg_data[5])==3)){//todos las actualizaciones y eliminaciones
                    //Actualiza de modificado a 0 sincronizado en el destino y/o eliminar el registro
                    String respuesta_actualizar[]=conecta.actualiza(reg_data[7],conexion_insertar).split("~");
                    if(("ok".equals(respuesta_actualizar[0])==false)){
                        //INICIA ROLLBACK
                        try{
                            conexion_extraer.rollback();
                            conexion_insertar.rollback();
                        }catch(Exception e){return "Error al hacer rollback"+e;}
                        return "Error al actualizar o eliminar el registro en "+reg_data[3]+"\n"+respuesta_actualizar[0];
                    }
                }
                //Elimina en el origen el registro de sincronizacion
                sql="DELETE FROM ec_sincronizacion_registros WHERE id_registro_sincronizacion="+reg_data[0];
                String respuesta_actualizar[]=conecta.actualiza(sql,conexion_extraer).split("~");
                if(("ok".equals(respuesta_actualizar[0])==false)){
                    //INICIA ROLLBACK
                    try{
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }catch(Exception e){return "Error al hacer rollback"+e;}
                    return "Error al eliminar registro de sincronización para marcar como realizado\n"+respuesta_actualizar[0];
                }
                //Hacemos commit en ambas cuentas
                try{
                    // The origin is committed before the destination, one record at a time, so
                    // every finished record stays applied even if a later record fails.
                    conexion_extraer.commit();
                    conexion_insertar.commit();
                }catch(Exception e){return "Error al hacer commit"+e;}
                //Actualiza el valor de la barra
                int avance_barra=Math.round(fraccion*i);
                if("linea".equals(flag)){
                    info.reg_sinc_li_barra.setValue(avance_barra);
                }
                else if("local".equals(flag)){
                    info.reg_sinc_lo_barra.setValue(avance_barra);
                }
            }
        }
        //Actualiza el valor de la barra
        if("linea".equals(flag)){
            info.reg_sinc_li_barra.setValue(100);
        }
        else if("local".equals(flag)){
            info.reg_sinc_lo_barra.setValue(100);
        }
        return "ok";
    }
    /*Busca los registros listos para sincronizar*/
    public String busca_r_s(Connection conexion,String flag){
        String sql="SELECT id_registro_sincronizacion,sucursal_de_cambio,"+id_sucursal+",tabla,id_registro,tipo,id_modulo_sincronizacion,"
                + "REPLACE(instruccion_sql,'\"','\\''),IF(id_unico=1,'1','0'),IF(regresa_id_equivalente=1,'1','0'),descripcion,fecha,campo_llave "
                + "FROM ec_sincronizacion_registros WHERE id_equivalente=0 AND id_sucursal=";
        if(flag=="local"){
            sql+="-1";
        } 
        else if(flag=="linea"){
            sql+=id_sucursal;
        }       
        return conecta.consultar(sql, conexion, "registros de sincronizacion");
    }
    /*Sincronización de movimeintos de Almacen*/
    public String sincroniza_m_a(String flag) throws SQLException{
        int id_equivalente;
        float fraccion=100;
        String r[],r_d[],respuesta="ok",temp="",sql="",temp_1;
        
        if("linea".equals(flag)){
            conexion_extraer=conexion_linea;
            conexion_insertar=conexion_local;
        }
        else if("local".equals(flag)){
            conexion_extraer=conexion_local;
            conexion_insertar=conexion_linea;
        }
        String datos_ma[]=busca_m_a(conexion_extraer).split("°");
        // With no pending headers the inventory bar is filled and the step ends as a success.
        if("0".equals(datos_ma[0])){
            if("linea".equals(flag)){
                    info.reg_sinc_li_barra_inv.setValue(100);
            }
            else if("local".equals(flag)){
                info.reg_sinc_lo_barra_inv.setValue(100);
           }
           return "ok";
        }
        fraccion=100/datos_ma.length;
        for(int i=0;i<datos_ma.length;i++){
            /*Preparamos la informacion del movimiento de almacen*/
            temp=datos_ma[i];
            r=temp.split("~");
            //Datos del ma || 0-id_ma,1-id_tipo_movimiento,2-id_usuario,3-id_sucursal,4-fecha,5-hora,6-observaciones,7-id_pedido,
            //                8-id_orden_compra,9-lote,10-id_maquila,11-id_transferencia,12-id_almacen,13-ultima_sinc,14-ultima_act,15-status_agrupacion
            if(r[0]=="error"){
                return "error";
            }
            /*Procedemos a insertar la cabecera del movimiento de almacen*/
            sql="INSERT INTO ec_movimiento_almacen SET id_movimiento_almacen=null,"
                    + "id_tipo_movimiento=?,"
                    + "id_usuario='2',"
                    + "id_sucursal=?,"
                    + "fecha=?,"
                    + "hora=?,"
                    + "observaciones=?,"
                    + "id_pedido='-1',"
                    + "id_orden_compra='-1',"
                    + "lote='-1',"
                    + "id_maquila='-1',"
                    + "id_transferencia='-1',"
                    + "id_almacen=?,"
                    + "status_agrupacion=?,"
                    + "id_equivalente=?,"
                    + "ultima_sincronizacion=?,"
                    + "ultima_actualizacion=?";
            String respuesta_insertar[]=ejecuta_parametros(sql,conexion_insertar,r[1],r[3],r[4],r[5],r[6],r[12],r[15],r[0],r[13],r[14]).split("~");//el id equivalente siempre va hasta la última posicion
            if(("ok".equals(respuesta_insertar[0])==false)){
                //INICIA ROLLBACK
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception e){return "Error al hacer rollback"+e;}
                return "Error al insertar cabecera de movimiento de almacen!!!"+respuesta_insertar[0];
            }
            // Element 1 of "ok~<id>" is the header's id in the destination. The details must point
            // to this id, not to the origin one.
            id_equivalente=Integer.parseInt(respuesta_insertar[1]);
            /*Preparamos el detalle del movimiento de almacen*/
            temp_1=busca_m_d(Integer.parseInt(r[0]),id_equivalente,conexion_extraer);// || 0-id_md,1-id_ma,2-id_producto,3-cantidad,4-cantidad_surtida,
            if("error".equals(temp_1)){
                //INICIA ROLLBACK
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                    return "Error al consultar detalle de movimiento de almacen!!!";
                }catch(Exception e){return "Error al hacer rollback"+e;}
            }
            r_d="0".equals(temp_1)?new String[0]:temp_1.split("°");//"0": el movimiento no tiene detalle
            for(int j=0;j<r_d.length;j++){
                /*Se recorre cada detalle y se inserta en la tabla correspondiente en el destino*/
                String r_d_1[]=r_d[j].split("~");//0-id_md_origen,1-id_ma,2-id_producto,3-cantidad,4-cantidad_surtida,5-id_pedido_detalles,6-id_oc_detalles,7-id_proveedor_producto
                if(r_d_1[0]=="error"){return r_d_1[0];}
                sql="INSERT INTO ec_movimiento_detalle SET "//información normal
                        + "/*0*/id_movimiento_almacen_detalle=null,"
                        + "/*1*/id_movimiento='"+r_d_1[1]+"',"
                        + "/*2*/id_producto='"+r_d_1[2]+"',"
                        + "/*3*/cantidad='"+r_d_1[3]+"',"
                        + "/*4*/cantidad_surtida='"+r_d_1[4]+"',"
                        + "/*5*/id_pedido_detalle='"+r_d_1[5]+"',"
                        + "/*6*/id_oc_detalle='"+r_d_1[6]+"',"
                        + "/*6*/id_equivalente='"+r_d_1[0]+"'";
                // busca_m_d returns -1 when the detail has no provider product. The column is then
                // left out of the INSERT, and the destination uses its own default.
                if(Integer.parseInt(r_d_1[7])!=-1){
                    sql+="/*7*/,id_proveedor_producto='"+r_d_1[7]+"'";                    
                }
                //INSERTAMOS EL DETALLE DEL MOVIMIENTO
                respuesta_insertar=conecta.inserta(sql, conexion_insertar).split("~");
                if(("ok".equals(respuesta_insertar[0])==false)){
                    //INICIA ROLLBACK
                    try{
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }catch(Exception e){return "Error al hacer rollback"+e;}
                    return "Error al insertar detalle de movimiento de almacen!!!\n"+respuesta_insertar[0];
                }
                int id_equivalente_md=Integer.parseInt(respuesta_insertar[1]);
                //ACTUALIZAMOS EL ID EQUIVALENTE DEL DETALLE AL ID INSERTADO
                sql="UPDATE ec_movimiento_detalle SET id_equivalente="+id_equivalente_md
                        +" WHERE id_movimiento_almacen_detalle="+r_d_1[0];
                String respuesta_actualizar[]=conecta.actualiza(sql,conexion_extraer).split("~");
                if(("ok".equals(respuesta_actualizar[0])==false)){
                    //INICIA ROLLBACK
                    try{
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }catch(Exception e){return "Error al hacer rollback"+e;}
                    return "Error al actualizar el id equivalente del detalle de movimiento de almacen!!!\n"+respuesta_actualizar[0];
                }
            }
            //ACTUALIZAMOS EL ID EQUIVALENTE DE LA CABECERA AL ID INSERTADO
            sql="UPDATE ec_movimiento_almacen SET id_equivalente='"+id_equivalente
                    +"' WHERE id_movimiento_almacen="+r[0];
            String respuesta_actualizar[]=conecta.actualiza(sql,conexion_extraer).split("~");
            if(("ok".equals(respuesta_actualizar[0])==false)){
                //INICIA ROLLBACK
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception e){return "Error al hacer rollback"+e;}
                return "Error al actualizar el id equivalente de la cabecera de movimiento de almacen\n!!!"+respuesta_actualizar[0];
            }
            //HACEMOS COMMIT DE AMBAS BASES DE DATOS
            try{
                conexion_extraer.commit();
                conexion_insertar.commit();
            }catch(Exception e){return "Error al hacer rollback"+e;}
            //Actualizamos el valor de la barra de porcentaje
            int avance_barra=Math.round(fraccion*i);
            if("linea".equals(flag)){
                info.reg_sinc_li_barra_inv.setValue(avance_barra);
            }
            else if("local".equals(flag)){
                info.reg_sinc_lo_barra_inv.setValue(avance_barra);
            }
        }
        return respuesta;
    }
    /*Busca los movimeintos de Almacen*/
    public String busca_m_a(Connection conexion){
        String respuesta="ok",sql;
        //REGRESA SOLO 100 registros para evitar excesivo uso de memoria ram.
        sql="SELECT id_movimiento_almacen,id_tipo_movimiento,id_usuario,id_sucursal,fecha,hora,IF(observaciones is null OR observaciones='','',observaciones) as observaciones,"
               + "id_pedido,id_orden_compra,IF(lote is null OR lote='','',lote) as lote,id_maquila,id_transferencia,"
               + "id_almacen,now(),now(),status_agrupacion FROM ec_movimiento_almacen "
               + "WHERE id_equivalente=0 "
               + " AND id_movimiento_almacen>0 "
               + " AND id_sucursal='"+id_sucursal
               + "' LIMIT 100";
        respuesta=conecta.consultar(sql,conexion,"movimientos de almacen");
        return respuesta;
   }
    /*Busca los detalles de los movimeintos de Almacen*/
    public String busca_m_d(int id_movimiento,int id_equivalente, Connection conexion){
        // The second column is the destination header id passed in, so each detail row can be
        // inserted under the copied header as it stands. Order and purchase-order detail
        // references come back as -1, and a NULL provider product comes back as '-1'.
        String respuesta="",sql="SELECT id_movimiento_almacen_detalle,"+id_equivalente+",id_producto,cantidad,"
                + "cantidad_surtida,-1,-1,IF( id_proveedor_producto IS NULL, '-1', id_proveedor_producto ),id_equivalente FROM ec_movimiento_detalle WHERE id_movimiento="+id_movimiento;
        respuesta=conecta.consultar(sql,conexion, "detalle de movimientos");
        return respuesta;
    }
    /**
     * Binds each value to the next ? with setObject, starting at 1, so the order of the arguments
     * must match the placeholders in the text. Returns "ok~<first generated key>" after an INSERT,
     * "ok~0" when no key is generated (as for an UPDATE), or "Error: " plus the driver message.
     * Callers split on "~" and check element 0. The statement and the key result set are closed by
     * try-with-resources.
     */
    private String ejecuta_parametros(String sql,Connection conexion,Object... valores){
        try(PreparedStatement ps=conexion.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS)){
            for(int i=0;i<valores.length;i++){
                ps.setObject(i+1,valores[i]);
            }
            ps.executeUpdate();
            try(ResultSet rs=ps.getGeneratedKeys()){
                if(rs.next()){
                    return "ok~"+rs.getLong(1);
                }
            }
            return "ok~0";
        }catch(SQLException e){
            return "Error: "+e.getMessage();
        }
    }
    /*Sincronizar clientes*/
    public String sincroniza_clientes(String flag) throws SQLException{
        int id_equivalente=0,avance_barra=0;
        float fraccion=100;
        String sql="",datos_consulta="";
        if("linea".equals(flag)){
           conexion_extraer=conexion_linea;
           conexion_insertar=conexion_local;
        }
        else if("local".equals(flag)){
           conexion_extraer=conexion_local;
           conexion_insertar=conexion_linea;
        }
        //Se sincronizan todos los clientes de la misma sucursal
        sql="SELECT id_cliente,nombre,telefono,telefono_2,movil,contacto,email,dias_credito,maximo_adeudo,IF(es_cliente=1,'1','0') as es_cliente,"//0-9
                + "monto_desc,porc_desc,min_compra_desc,fecha_alta FROM ec_clientes "//10 11 12 13
                + "WHERE id_equivalente=0 "
                + "AND id_sucursal="+id_sucursal;
        datos_consulta=conecta.consultar(sql,conexion_extraer,"ventas");
        if("error".equals(datos_consulta)){
            return "Error al consultar los clientes pendientes de sincronizar!!!\n"+sql;
        }
        String reg[]=datos_consulta.split("°");
        if("0".equals(reg[0])){
            if("linea".equals(flag)){
                info.reg_sinc_li_barra_cli.setValue(100);
            }
            else if("local".equals(flag)){
               info.reg_sinc_lo_barra_cli.setValue(100);
            }
            return "ok";
        }
        // Same integer bar step as the other steps: 7 clients give 14 per client.
        fraccion=100/reg.length;
        for(int i=0;i<reg.length;i++){
            String[] reg_data=reg[i].split("~");
            //Procedemos a insertar al cliente en el destino
            sql="INSERT INTO ec_clientes SET id_cliente=null,"
                    + "id_equivalente=?,"
                    + "nombre=?,"
                    + "telefono=?,"
                    + "telefono_2=?,"
                    + "movil=?,"
                    + "contacto=?,"
                    + "email=?,"
                    + "dias_credito=?,"
                    + "maximo_adeudo=?,"
                    + "es_cliente=?,"
                    + "id_sucursal='"+id_sucursal+"',"
                    + "monto_desc=?,"
                    + "porc_desc=?,"
                    + "min_compra_desc=?,"
                    + "fecha_alta=?";
            // Arguments follow the placeholder order. The origin id_cliente goes first into
            // id_equivalente, followed by fields 1 to 13. id_sucursal is written into the text
            // instead of being bound.
            String respuesta_insertar[]=ejecuta_parametros(sql,conexion_insertar,reg_data[0],reg_data[1],reg_data[2],reg_data[3],
                    reg_data[4],reg_data[5],reg_data[6],reg_data[7],reg_data[8],reg_data[9],reg_data[10],reg_data[11],
                    reg_data[12],reg_data[13]).split("~");
            if(("ok".equals(respuesta_insertar[0])==false)){
                return "Error al insertar al cliente!!!\n"+respuesta_insertar[0]+"\n";
            }
            id_equivalente=Integer.parseInt(respuesta_insertar[1]);
            //Actualizamos el id equivalente del cliente en el origen
            sql="UPDATE ec_clientes SET id_equivalente="+id_equivalente+" WHERE id_cliente="+reg_data[0]+" AND id_sucursal="+id_sucursal;
            String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
            if(("ok".equals(respuesta_actualizar[0])==false)){
                //INICIA ROLLBACK
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception e){return "Error al hacer rollback"+e;}
                return "Error al actualizar el id_equivalente del cliente en el destino!!!\n"+respuesta_actualizar[0]+"\n";
            }
            //Hacemos commit en ambas
            try{
                conexion_extraer.commit();
                conexion_insertar.commit();
            }catch(Exception e){return "Error al hacer rollback"+e;}
            //Actualiza el estado de la barra
            avance_barra=Math.round(fraccion*i);
            if("linea".equals(flag)){
                info.reg_sinc_li_barra_cli.setValue(avance_barra);
            }
            else if("local".equals(flag)){
                info.reg_sinc_lo_barra_cli.setValue(avance_barra);
            }
        }
        return "ok";
    }
    /*Sincronizacion de ventas*/
    public String sincroniza_ventas(String flag) throws SQLException{
        int id_venta_en_insertar=0,avance_barra=0;
        float fraccion=100;
        String respuesta="ok",sql="",datos_consulta="",consulta_detalle="";
        if("linea".equals(flag)){
           conexion_extraer=conexion_linea;
           conexion_insertar=conexion_local;
        }
        else if("local".equals(flag)){
           conexion_extraer=conexion_local;
           conexion_insertar=conexion_linea;
        }
      
        //CONSULTA LAS CABECERAS DE LAS VENTAS
        sql="SELECT p.id_pedido,p.folio_pedido,p.folio_nv,p.folio_factura,p.folio_cotizacion,"//0-4
                +"c.id_equivalente as cliente,p.id_estatus,p.id_moneda,p.fecha_alta,p.fecha_factura,"//5-9
                +"p.id_direccion,p.direccion,p.id_razon_social,p.subtotal,p.iva,"//10-14
                +"p.ieps,p.total,p.dias_proximo,IF(p.pagado=1,'1','0')as pagado,IF(p.surtido=1,'1','0')as surtido,"//15-19
                +"IF(p.enviado=1,'1','0')as enviado,p.id_sucursal,u.id_equivalente as usuario,IF(p.fue_cot=1,'1','0')as fue_cot,IF(p.facturado=1,'1','0')as facturado,"// 20-24
                +"p.id_tipo_envio,p.descuento,p.id_razon_factura,p.folio_abono,p.correo,p.facebook,"// 25-30
                +"IF(p.modificado=1,'1','0')as modificado,p.id_equivalente,p.tipo_pedido,p.id_status_agrupacion,"//31-34
                +"IF(p.id_cajero=0,0,u2.id_equivalente) as cajero,IF(p.id_devoluciones IS NULL or p.id_devoluciones='' or p.id_devoluciones='undefined',0,p.id_devoluciones),"//35-36
                +"IF( p.venta_validada = 1, '1', '0' )" //37
                +" FROM ec_pedidos p "
                +"LEFT JOIN ec_clientes c ON p.id_cliente=c.id_cliente "
                +"LEFT JOIN sys_users u ON p.id_usuario=u.id_usuario "
                +"LEFT JOIN sys_users u2 ON p.id_cajero=u2.id_usuario "
                +"WHERE (p.id_equivalente=0 OR p.modificado=1) "
                +"AND p.id_sucursal='"+id_sucursal+"'";
        datos_consulta=conecta.consultar(sql,conexion_extraer,"ventas");
        if("error".equals(datos_consulta)){
            return "Error al consultar las ventas pendientes de sincronizar!!!\n"+sql;
        }
        String reg[]=datos_consulta.split("°");
        if("0".equals(reg[0])==false){
            fraccion=100/reg.length;
            for(int i=0;i<reg.length;i++){
                String[] reg_data=reg[i].split("~");
                String respuesta_actualizar[];
                //VERIFICA SI LA VENTA SE INSERTO TARDE O NO LLEGO
                String sql_verifica="SELECT COUNT(*) FROM ec_pedidos WHERE id_equivalente='"+reg_data[0]+"' AND id_sucursal='"+id_sucursal+"'";
                String respuesta_conteo[]=conecta.cuenta_registros(sql_verifica,conexion_insertar).split("~");
                if(("ok".equals(respuesta_conteo[0])==false)){
                    //INICIA ROLLBACK
                    try{
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }catch(Exception e){return "Error al hacer rollback"+e;}
                    return "Error al verificar si la venta ya existe en el destino\n"+respuesta_conteo[0];
                }
                else{
                    // Placeholders and values are built side by side. Any optional column added to
                    // sql must add its value at the same point, or every later value binds to the
                    // wrong column.
                    List<Object> valores=new ArrayList<>();
                    if("0".equals(respuesta_conteo[1])){
                        //PROCEDEMOS A INSERTAR LA CABECERA
                        sql="INSERT INTO ec_pedidos SET id_pedido=null,";
                    }
                    if("1".equals(respuesta_conteo[1])){
                        //PROCEDEMOS A ACTUALIZAR SOLO LA CABECERA (MODIFICADA O QUE LLEGO SIN MARCARSE EN EL ORIGEN)
                        sql="UPDATE ec_pedidos SET ";
                    }
                    sql+="folio_pedido=?,"
                    +"folio_nv=?,"
                    +"folio_factura=?,"
                    +"folio_cotizacion=?,"
                    +"id_cliente=?,"
                    +"id_estatus=?,"
                    +"id_moneda=?,"
                    +"fecha_alta=?,";
                    valores.addAll(Arrays.asList(reg_data[1],reg_data[2],reg_data[3],reg_data[4],reg_data[5],reg_data[6],reg_data[7],reg_data[8]));
                    // An empty column arrives as the text "null", so fecha_factura is written only
                    // when it is present. On an UPDATE a skipped column keeps the destination's
                    // value.
                    if("null".equals(reg_data[9])==false){
                        sql+="fecha_factura=?,";
                        valores.add(reg_data[9]);
                    }
                    sql+="id_direccion=?,"
                    +"direccion=?,"
                    +"id_razon_social=?,"
                    +"subtotal=?,"
                    +"iva=?,"
                    +"ieps=?,"
                    +"total=?,";
                    valores.addAll(Arrays.asList(reg_data[10],reg_data[11],reg_data[12],reg_data[13],reg_data[14],reg_data[15],reg_data[16]));
                    if("null".equals(reg_data[17])==false){
                        sql+="dias_proximo=?,";
                        valores.add(reg_data[17]);
                    }
                    // pagado is parsed as an int and written into the text, so a non-integer value
                    // throws NumberFormatException out of the method.
                    sql+="pagado='"+Integer.parseInt(reg_data[18])+"',"
                    +"surtido=?,"
                    +"enviado=?,"
                    +"id_sucursal=?,"
                    +"id_usuario=?,"
                    +"fue_cot=?,"
                    +"facturado=?,"
                    +"id_tipo_envio=?,"
                    +"descuento=?,";
                    valores.addAll(Arrays.asList(reg_data[19],reg_data[20],reg_data[21],reg_data[22],reg_data[23],reg_data[24],reg_data[25],reg_data[26]));
                    if("null".equals(reg_data[27])==false){
                        sql+="id_razon_factura=?,";
                        valores.add(reg_data[27]);
                    }
                    if("null".equals(reg_data[28])==false){
                        sql+="folio_abono=?,";
                        valores.add(reg_data[28]);
                    }
                    // tipo_pedido, id_status_agrupacion, id_cajero and id_devoluciones are
                    // concatenated without quotes. The query maps a missing cashier to 0 and an
                    // empty or 'undefined' id_devoluciones to 0. id_equivalente receives the
                    // origin id_pedido so the copy points back to its source.
                    sql+="correo=?,"
                    +"facebook=?,"
                    +"id_equivalente=?,"
                    +"modificado=0,"
                    +"tipo_pedido="+reg_data[33]+","
                    +"id_status_agrupacion="+reg_data[34]+","
                    +"id_cajero="+reg_data[35]+","
                    +"id_devoluciones="+reg_data[36]+","
                    +"venta_validada=?";
                    valores.addAll(Arrays.asList(reg_data[29],reg_data[30],reg_data[0],reg_data[37]));
                    if("1".equals(respuesta_conteo[1])){
                        // The WHERE value is added to the list last because it is the last
                        // placeholder in the text.
                        sql+=" WHERE id_equivalente=? AND id_sucursal='"+id_sucursal+"'";
                        valores.add(reg_data[0]);
                        respuesta_actualizar=ejecuta_parametros(sql, conexion_insertar, valores.toArray()).split("~");
                        if(("ok".equals(respuesta_actualizar[0])==false)){
                            //INICIA ROLLBACK
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception e){return "Error al hacer rollback"+e;}
                            JOptionPane.showMessageDialog(null,sql);
                            return "Error al actualizar la cabecera de venta\n"+sql+"\n";
                        }
                        // The destination's lines are deleted and then recreated from the origin,
                        // so an edited sale ends up with exactly the origin's current lines.
                        sql="DELETE FROM ec_pedidos_detalle WHERE id_pedido IN(SELECT id_pedido FROM ec_pedidos WHERE id_equivalente='"+reg_data[0]
                                +"' AND id_sucursal='"+id_sucursal+"')";
                        respuesta_actualizar=conecta.actualiza(sql, conexion_insertar).split("~");
                        if(("ok".equals(respuesta_actualizar[0])==false)){
                            //INICIA ROLLBACK
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception e){return "Error al hacer rollback"+e;}
                            return "Error al eliminar el detalle de venta!!!\n"+respuesta_actualizar[0];
                        }
                        else{
                            // This consultar call takes bound parameters, and its text result is
                            // parsed directly as the destination id_pedido; the count of 1 above
                            // means one row is expected.
                            id_venta_en_insertar=Integer.parseInt(conecta.consultar("SELECT id_pedido FROM ec_pedidos WHERE id_equivalente=? AND id_sucursal=?",
                                    conexion_insertar,"venta en el destino",reg_data[0],id_sucursal));
                        }
                    }
                    else{
                        // For a new header, the destination id comes from the generated key in
                        // element 1.
                        String respuesta_insertar[]=ejecuta_parametros(sql,conexion_insertar,valores.toArray()).split("~");
                        if(("ok".equals(respuesta_insertar[0])==false)){
                            //INICIA ROLLBACK
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception e){return "Error al hacer rollback"+e;}
                            return respuesta_insertar[0];
                        }
                        //OBTENEMOS EL ID QUE SE Insertó EN EL DESTINO 
                        id_venta_en_insertar=Integer.parseInt(respuesta_insertar[1]);
                    }
                    //CONSULTA EL DETALLE DE LA VENTA PARA CADA CABECERA INSERTADA
                    sql="SELECT id_producto,cantidad,precio,monto,iva,ieps,"//0-5
                            +"cantidad_surtida,descuento,IF(es_externo=1,'1','0') as es_externo,"//6-8
                            +"id_precio,id_pedido_detalle FROM ec_pedidos_detalle "//9-10
                            + "WHERE id_pedido='"+reg_data[0]+"'";
                    consulta_detalle=conecta.consultar(sql,conexion_extraer, "Detalle de Ventas");
                    if("error".equals(consulta_detalle) ){
                        //INICIA ROLLBACK
                        try{
                            conexion_extraer.rollback();
                            conexion_insertar.rollback();
                        }catch(Exception e){return "Error al hacer rollback"+e;}
                        return "Error al consutar el detalle de ventas!!!\n"+sql;
                    }
                    String reg_detalle[]=consulta_detalle.split("°");
                    //RECORRE EL DETALLE PARA INSERTAR EN EL DESTNIO
                    for(int j=0;j<reg_detalle.length;j++){
                        String[] reg_detalle_desc=reg_detalle[j].split("~");
                        if(reg_detalle_desc[0]=="0"){
                            return "Error";
                        }
                        //QUERY PARA INSERTAR EL DETALLE EN EL DESTINO
                        sql="INSERT INTO ec_pedidos_detalle SET id_pedido="+id_venta_en_insertar+","
                                +"id_producto="+reg_detalle_desc[0]+","//1
                                +"cantidad="+reg_detalle_desc[1]+","//2
                                +"precio="+reg_detalle_desc[2]+","//3
                                +"monto="+reg_detalle_desc[3]+","//4
                                +"iva="+reg_detalle_desc[4]+","//5
                                +"ieps="+reg_detalle_desc[5]+","//6
                                +"cantidad_surtida="+reg_detalle_desc[6]+","//7
                                +"descuento="+reg_detalle_desc[7]+","//8
                                +"modificado=0,"//9
                                +"es_externo='"+reg_detalle_desc[8]+"',"//10
                                +"id_precio='"+reg_detalle_desc[9]+"',"//11
                                +"id_equivalente='"+reg_detalle_desc[10]+"'";//12
                        String respuesta_insertar_d[]=conecta.inserta(sql,conexion_insertar).split("~");
                        if(("ok".equals(respuesta_insertar_d[0])==false)){
                            //INICIA ROLLBACK
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception e){return "Error al hacer rollback"+e;}
                            return "Error al insertar el detalle de la venta\n"+respuesta_insertar_d[0];
                        }
                        else{
                            int id_pedido_detalle_nuevo=Integer.parseInt(respuesta_insertar_d[1]);
                            // The join limits the stamp to details whose sale belongs to this
                            // branch.
                            sql="UPDATE ec_pedidos_detalle pd LEFT JOIN ec_pedidos p ON pd.id_pedido = p.id_pedido "
                                    + "SET pd.id_equivalente="+id_pedido_detalle_nuevo+" WHERE pd.id_pedido_detalle="+reg_detalle_desc[10]
                                    + " AND p.id_sucursal="+id_sucursal;
                            respuesta_insertar_d=conecta.actualiza(sql,conexion_extraer).split("~");
                            if(("ok".equals(respuesta_insertar_d[0])==false)){
                                //INICIA ROLLBACK
                                try{
                                    conexion_extraer.rollback();
                                    conexion_insertar.rollback();
                                }catch(Exception e){return "Error al hacer rollback"+e;}
                                return "Error al actualizar el id equivalente del detalle de la venta\n"+respuesta_insertar_d[0];
                            }
                        }
                    }
                    //ACTUALIZAMOS EL ID EQUIVALENTE DE LA CABECERA AL ID INSERTADO Y MARCAMOS COMO SINCRONIZADA LA VENTA
                    sql="UPDATE ec_pedidos SET id_equivalente="+id_venta_en_insertar
                            +",modificado=0 WHERE id_pedido="+reg_data[0]
                            +" AND id_sucursal="+id_sucursal;
                    respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
                    if(("ok".equals(respuesta_actualizar[0])==false)){
                        //INICIA ROLLBACK
                        try{
                            conexion_extraer.rollback();
                            conexion_insertar.rollback();
                        }catch(Exception e){return "Error al hacer rollback"+e;}
                        return "Error al actualizar el id equivalente/marcar cambio el pedido!!"+respuesta_actualizar[0];
                    }
                    //HACEMOS COMMIT DE AMBAS BASES DE DATOS
                    try{
                        conexion_extraer.commit();
                        conexion_insertar.commit();
                    }catch(Exception ex){return "Error";}
                    //ACTUALIZA LA BARRA DE PORSENTAJE
                    avance_barra=Math.round(fraccion*i);
                    if("linea".equals(flag)){
                        info.reg_sinc_li_barra_vta.setValue(avance_barra);
                    }
                    else if("local".equals(flag)){
                        info.reg_sinc_lo_barra_vta.setValue(avance_barra);
                    }
                    sql="";
                }
            }
        }
        if("linea".equals(flag)){
            info.reg_sinc_li_barra_vta.setValue(100);
        }
        else if("local".equals(flag)){
            info.reg_sinc_lo_barra_vta.setValue(100);
        }
        return respuesta;
    }
    /*Sincronizar los pagos*/
    public String sincroniza_pagos(String flag) throws SQLException{
        String respuesta="ok",sql="";   
        int avance_barra=0;
        float fraccion=100;
        if("linea".equals(flag)){
           conexion_extraer=conexion_linea;
           conexion_insertar=conexion_local;
        }
        else if("local".equals(flag)){
           conexion_extraer=conexion_local;
           conexion_insertar=conexion_linea;
        }
        //CONSULTA LOS PAGOS PENDIENTES DE SINCRONIZAR
        sql="SELECT pp.id_pedido_pago,p.id_equivalente as id_pedido,pp.id_tipo_pago,pp.fecha,pp.hora,"//0-4
               + "pp.monto,pp.referencia,pp.id_moneda,pp.tipo_cambio,pp.id_nota_credito,"//5-9
               + "pp.id_cxc,if(pp.exportado=1,'1','0') as exportado,if(pp.es_externo=1,'1','0') as es_externo,IF(pp.id_cajero=0,0,u.id_equivalente)as id_cajero "//10-13
               +"FROM ec_pedido_pagos pp "
               +" LEFT JOIN ec_pedidos p ON pp.id_pedido=p.id_pedido "
               +"LEFT JOIN sys_users u ON u.id_usuario=pp.id_cajero "
               + "WHERE pp.id_equivalente=0 "
               + "AND p.id_sucursal="+id_sucursal
               + " AND p.id_equivalente!=0";
        String datos_consulta=conecta.consultar(sql,conexion_extraer,"Pagos");
        if("error".equals(datos_consulta)){
            return "Error al consultar pagos pendientes de sincronizar!!!\n"+sql;
        }
        String reg[]=datos_consulta.split("°");
        if("0".equals(reg[0])){
            if("linea".equals(flag)){
                info.reg_sinc_li_barra_pag.setValue(100);
            }
            else if("local".equals(flag)){
                info.reg_sinc_lo_barra_pag.setValue(100);
            }
            return "ok";
        }
        fraccion=100/reg.length;
        for(int i=0;i<reg.length;i++){
            String[] reg_data=reg[i].split("~");
            //VERIFICAMOS SI ESISTE LA VENTA DESTINO DEL PAGO
            String sql_verifica="SELECT COUNT(*) FROM ec_pedidos WHERE id_pedido="+reg_data[1]+" AND id_sucursal="+id_sucursal;
            String respuesta_conteo[]=conecta.cuenta_registros(sql_verifica,conexion_insertar).split("~");
            if("ok".equals(respuesta_conteo[0])==false){
                return "Error al consultar si existe la cabecera de venta del pago pendiente de sincronizar!!!\n"+sql;
            }
            // If the destination lacks the sale, the origin sale whose id_equivalente equals this
            // id is reset to 0, so sincroniza_ventas inserts it again on a later run. The reset is
            // committed and the method returns "ok", so the payments after this one wait for the
            // next run. Both dialogs block the timer thread.
            if("0".equals(respuesta_conteo[1]) && "".equals(respuesta_conteo[1])==false){
                JOptionPane.showMessageDialog(null,"La cabecera del pedido "+reg_data[1]+" no existe en el destino del pago!!!\n"
                        + "respuesta: "+respuesta_conteo[1]+"\n"
                        + "Avise a Sistemas");
                sql="UPDATE ec_pedidos SET id_equivalente=0 WHERE id_equivalente="+reg_data[1]+" AND id_sucursal="+id_sucursal;
                String[] respuesta_actualizar=conecta.actualiza(sql, conexion_extraer).split("~");
                if(("ok".equals(respuesta_actualizar[0])==false)){
                    //INICIA ROLLBACK
                    try{
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }catch(Exception e){return "Error al hacer rollback"+e;}
                    return "Error al actualizar el id equivalente de cabecera a ceros!!!"+respuesta_actualizar[0];
                }
                //Hacemos commit en ambas
                try{
                    conexion_extraer.commit();
                    conexion_insertar.commit();
                }catch(Exception e){return "Error al hacer commit "+e;}
                JOptionPane.showMessageDialog(null,"La cabecera del pedido "+reg_data[1]+" fue regresada a id equivalente 0 para reingresarse en el destino!!!\n"
                        + "Avise a Sistemas");
                return "ok";
            }
            //PROCEDEMOS A INSERTAR EL PAGO AL DESTINO
            sql="INSERT INTO ec_pedido_pagos SET id_pedido_pago=null,"
                +"id_pedido="+reg_data[1]+","
                +"id_equivalente="+reg_data[0]+","
                +"id_tipo_pago="+reg_data[2]+","
                +"fecha=?,"
                +"hora=?,"
                +"monto="+reg_data[5]+","
                +"referencia=?,"
                +"id_moneda="+reg_data[7]+","
                +"tipo_cambio="+reg_data[8]+","
                +"id_nota_credito="+reg_data[9]+","
                +"id_cxc="+reg_data[10]+","
                +"exportado=?,"
                +"es_externo=?,id_cajero=?";
            String respuesta_insertar[]=ejecuta_parametros(sql,conexion_insertar,reg_data[3],reg_data[4],reg_data[6],
                    reg_data[11],reg_data[12],reg_data[13]).split("~");
            if(("ok".equals(respuesta_insertar[0])==false)){
                //INICIA ROLLBACK
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception e){return "Error al hacer rollback"+e;}
                JOptionPane.showMessageDialog(null,respuesta_insertar[0]);
                return respuesta_insertar[0];
            }
            // Stamps the origin payment with the new destination id; the join keeps the update
            // within sales of this branch.
            sql="UPDATE ec_pedido_pagos pp "
                    + "LEFT JOIN ec_pedidos p ON p.id_pedido=pp.id_pedido "
                    + "SET pp.id_equivalente="+respuesta_insertar[1]
                    + " WHERE pp.id_pedido_pago="+reg_data[0]
                    + " AND p.id_sucursal="+id_sucursal;
            String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
            if(("ok".equals(respuesta_actualizar[0])==false)){
                    //INICIA ROLLBACK
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception e){return "Error al hacer rollback"+e;}
                return "Error al actualizar el id equivalente del pago!!!"+respuesta_actualizar[0];
            }
            // pagado becomes '1' when the rounded sum of the sale's payments with an empty or null
            // referencia reaches the total. With a total of 250, payments of 100 and 150.40 round
            // to 250, so pagado is 1; payments of 100 and 149.40 round to 249, so it stays 0.
            sql="UPDATE ec_pedidos SET pagado=IF((SELECT ROUND(SUM(monto)) FROM ec_pedido_pagos WHERE id_pedido='"+reg_data[1]
                    +"' AND (referencia='' OR referencia is null))>=total,'1','0') WHERE id_pedido='"+reg_data[1]+"'";
            respuesta_actualizar=conecta.actualiza(sql,conexion_insertar).split("~");
            if(("ok".equals(respuesta_actualizar[0])==false)){
                    //INICIA ROLLBACK
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception e){return "Error al hacer rollback"+e;}
                return "Error al actualizar el estatus de la venta de acuerdo a los pagos!!!"+respuesta_actualizar[0];
            }
            //Hacemos commit en ambas
            try{
                conexion_extraer.commit();
                conexion_insertar.commit();
            }catch(Exception e){return "Error al hacer commit "+e;}
            //Actualizamos la barra de porcentaje
            avance_barra=Math.round(fraccion*i);
            if("linea".equals(flag)){
                info.reg_sinc_li_barra_pag.setValue(avance_barra);
            }
            else if("local".equals(flag)){
                info.reg_sinc_lo_barra_pag.setValue(avance_barra);
            }
        }
        return respuesta;
    }
    /*Sincronizacion de Devoluciones*/
    public String sincroniza_devoluciones(String flag) throws SQLException
    {
        int id_equivalente=0,avance_barra=0,id_origen=0;
        float fraccion=100;
        String respuesta="ok",sql="",datos_consulta="",consulta_detalle="",consulta_aux="";
        if("linea".equals(flag))
        {
           conexion_extraer=conexion_linea;
           conexion_insertar=conexion_local;
           
        }
        else if("local".equals(flag))
        {
           conexion_extraer=conexion_local;
           conexion_insertar=conexion_linea;
           
        }
        // Null or empty observaciones arrive as '-'. The sale and user columns are their
        // destination ids, taken from the joins.
        sql="SELECT d.id_devolucion,"//0
        + "u.id_equivalente as usuario,"//1
        + "d.fecha,"//2
        + "d.hora,"//3
        + "p.id_equivalente"//4
        + ",d.folio,"//5
        + "IF(d.es_externo=1,'1','0')as es_externo,"//6
        + "d.status,"//7
        + "IF(d.observaciones IS NULL OR d.observaciones='','-',d.observaciones) as observaciones,"//8
        + "d.tipo_sistema,d.id_status_agrupacion " //9-10
        + "FROM ec_devolucion d "
        + "LEFT JOIN ec_pedidos p ON d.id_pedido=p.id_pedido "
        + "LEFT JOIN sys_users u ON d.id_usuario=u.id_usuario "
        + "WHERE d.id_equivalente=0 "
        + " AND d.id_sucursal="+id_sucursal;
        datos_consulta=conecta.consultar(sql,conexion_extraer,"Devoluciones");
        if("error".equals(datos_consulta))
        {
              return "Error al consultar las devoluciones sin sincronizar:\n"+sql;
        }
        String reg[]=datos_consulta.split("°");
        if("0".equals(reg[0]))
        {
           if("linea".equals(flag))
           {
                info.reg_sinc_li_barra_dev.setValue(100);
           }
           else if("local".equals(flag))
           {
               info.reg_sinc_lo_barra_dev.setValue(100);
           }
           return "ok";
        }
        else
        {
            fraccion=100/reg.length;
            for(int i=0;i<reg.length;i++)
            {
                String[] reg_data=reg[i].split("~");
                // The origin id is saved here because reg_data is reused for the detail rows
                // below, after which element 0 is no longer the header id.
                id_origen=Integer.parseInt(reg_data[0]);
                sql="INSERT INTO ec_devolucion SET id_devolucion=null,"
                   + "id_equivalente="+reg_data[0]+","
                   + "id_usuario="+reg_data[1]+","
                   + "id_sucursal="+id_sucursal+","
                   + "fecha=?,"
                   + "hora=?,"
                   + "id_pedido="+reg_data[4]+","
                   + "folio=?,"
                   + "es_externo=?,"
                   + "status=?,"
                   + "observaciones=?,"
                   + "tipo_sistema="+reg_data[9]+","
                   + "id_status_agrupacion="+reg_data[10];
                //INSERTAMOS EN DESTINO
                String respuesta_insertar[]=ejecuta_parametros(sql,conexion_insertar,reg_data[2],reg_data[3],reg_data[5],
                        reg_data[6],reg_data[7],reg_data[8]).split("~");
                if(("ok".equals(respuesta_insertar[0])==false))
                {
                    //INICIA ROLLBACK
                    try
                    {
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }
                    catch(Exception e)
                    {
                        return "Error al hacer rollback"+e;
                    }
                    return "Error al insertar la cabecera de la devolución!!!"+respuesta_insertar[0];
                }
                id_equivalente=Integer.parseInt(respuesta_insertar[1]);
                // The join to ec_pedidos_detalle turns each line's sale-detail reference into the
                // destination detail id stamped by sincroniza_ventas.
                sql="SELECT dd.id_producto, dd.cantidad,pd.id_equivalente AS pedido_detalle_equivalente,dd.id_proveedor_producto FROM ec_devolucion_detalle dd LEFT JOIN ec_pedidos_detalle pd ON pd.id_pedido_detalle = dd.id_pedido_detalle WHERE dd.id_devolucion="+reg_data[0];
                consulta_detalle=conecta.consultar(sql,conexion_extraer,"Detalle de Devolución");
                if("error".equals(consulta_detalle))
                {
                    //INICIA ROLLBACK
                    try
                    {
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }
                    catch(Exception e)
                    {
                        return "Error al hacer rollback"+e;
                    }
                    return "Error al consultar el detalle de la devolución :\n"+sql;
                }
                else
                {
                    reg_data=consulta_detalle.split("°");
                    // A "0" result means the return has no lines, and the insert loop is skipped.
                    if("0".equals(reg_data[0])==false)
                    {
                         for(int j=0;j<reg_data.length;j++)
                         {
                            String[] reg_data_detalle=reg_data[j].split("~");
                            sql="INSERT INTO ec_devolucion_detalle SET id_devolucion_detalle=null,"
                                    + "id_devolucion="+id_equivalente+","
                                    + "id_producto="+reg_data_detalle[0]+","
                                    + "cantidad="+reg_data_detalle[1]+","
                                    + "id_pedido_detalle = "+reg_data_detalle[2]+","
                                    + "id_proveedor_producto = "+reg_data_detalle[3]+"";
                             //INSERTAMOS EN DESTINO
                             respuesta_insertar=conecta.inserta(sql,conexion_insertar).split("~");
                             if(("ok".equals(respuesta_insertar[0])==false))
                             {
                                 //INICIA ROLLBACK
                                 try
                                 {
                                     conexion_extraer.rollback();
                                     conexion_insertar.rollback();
                                 }
                                 catch(Exception e)
                                 {
                                     return "Error al hacer rollback"+e;
                                 }
                                 return "Error al insertar el detalle de la devolución!!!"+respuesta_insertar[0];
                             }
                         }
                    }
                }
                // Refund payments are read by the saved origin id. A cashier of 0 stays 0; any
                // other cashier is replaced by that user's equivalent id through the subquery.
                sql="SELECT dp.id_tipo_pago,dp.monto,dp.referencia,IF(dp.es_externo=1,'1','0') as es_externo,dp.fecha,dp.hora,"
                    + "IF(dp.id_cajero=0,0,(SELECT u.id_equivalente FROM sys_users u WHERE u.id_usuario=dp.id_cajero)) FROM ec_devolucion_pagos dp WHERE dp.id_devolucion="+id_origen;
                consulta_aux=conecta.consultar(sql,conexion_extraer,"Pagos de Devolución");
                if("error".equals(consulta_aux))
                {
                    //INICIA ROLLBACK
                    try
                    {
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                        return "Error al consultar el pago de la Devolución!!!";
                    }
                    catch(Exception e)
                    {
                        return "Error al hacer rollback"+e;
                    }
                }
               

                String[] reg_aux=consulta_aux.split("°");
                if(("0".equals(reg_aux[0])==false))
                {
                     for(int k=0;k<reg_aux.length;k++)
                     {
                        String[] reg_data_aux=reg_aux[k].split("~");
                        // Each refund payment goes under the destination header. Reference,
                        // external flag, date, time and cashier are bound in that order.
                        sql="INSERT INTO ec_devolucion_pagos SET id_devolucion_pago=null,"
                               + "id_devolucion="+id_equivalente+","
                               + "id_tipo_pago="+reg_data_aux[0]+","
                               + "monto="+reg_data_aux[1]+","
                               + "referencia=?,"
                               + "es_externo=?,"
                               + "fecha=?,"
                               + "hora=?,"
                               + "id_cajero=?";
                        respuesta_insertar=ejecuta_parametros(sql,conexion_insertar,reg_data_aux[2],reg_data_aux[3],
                                reg_data_aux[4],reg_data_aux[5],reg_data_aux[6]).split("~");
                        if(("ok".equals(respuesta_insertar[0])==false))
                        {
                            //INICIA ROLLBACK
                            try
                            {
                                 conexion_extraer.rollback();
                                 conexion_insertar.rollback();
                            }
                            catch(Exception e)
                            {
                                 return "Error al hacer rollback"+e;
                            }
                            return "Error al insertar pagos de Devolución!!!\n"+sql+"\n";
                        }
                     }
                     
                }                
                // Only the header is stamped, and it is the only thing the pending query checks,
                // so lines and payments are resent only when the whole return is.
                sql="UPDATE ec_devolucion set id_equivalente="+id_equivalente+" WHERE id_devolucion="+id_origen+" AND id_sucursal="+id_sucursal;
                String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
                if(("ok".equals(respuesta_actualizar[0])==false))
                {
                    //INICIA ROLLBACK
                    try
                    {
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }
                    catch(Exception e)
                    {
                        return "Error al hacer rollback"+e;
                    }
                    return "Error al actualizar el id equivalente de la devolución!!"+respuesta_actualizar[0];
                }
                //Hacemos commit en ambas
                try
                {
                    conexion_extraer.commit();
                    conexion_insertar.commit();
                }
                catch(Exception e)
                {
                    return "Error al hacer commit"+e;
                }
                avance_barra=Math.round(fraccion*i);
                if("linea".equals(flag))
                {
                    info.reg_sinc_li_barra_dev.setValue(avance_barra);
                }
                else if("local".equals(flag))
                {
                    info.reg_sinc_lo_barra_dev.setValue(avance_barra);
                }
            }
        }
        return respuesta;
    }
    
    /**
     * Downloads files listed for this branch in the online sys_archivos_descarga table with
     * descargado 0. Each file is handed to tickets.descarga_archivos as origin path, destination
     * path and file name. A failed download is skipped; a successful one is marked descargado 1
     * and committed on its own, so completed files stay marked even if a later one fails.
     */
    public String proceso_archivos() throws IOException, SQLException{
        String respuesta="ok",sql="",resp[],resp_2[];
        tickets tk=new tickets();
        //Archivos desde linea
        conexion_extraer=conexion_linea;
        sql="SELECT id_archivo,nombre_archivo,ruta_origen,ruta_destino FROM sys_archivos_descarga WHERE descargado=0 AND id_sucursal="+id_sucursal;
        resp=conecta.consultar(sql,conexion_extraer,"sincronizacion de archivos").split("°");
        if("0".equals(resp[0])){
            return "ok";}
        for(int i=0;i<resp.length;i++){
            resp_2=resp[i].split("~");
            try{
                tk.descarga_archivos(resp_2[2],resp_2[3], resp_2[1]);
            }catch(Exception e){continue;}//No se marca como descargado: se intenta en la siguiente vuelta
            sql="UPDATE sys_archivos_descarga SET descargado=1 WHERE id_archivo="+resp_2[0];
            conecta.actualiza(sql,conexion_extraer);
            //Hacemos commit
            try{
                conexion_extraer.commit();
            }catch(Exception e){return "Error al hacer commit "+e;}
        }
        return respuesta;
    }

    /**
     * Copies sale validations by user. It takes rows flagged sincronizar '1', still at
     * id_equivalente 0, of this branch, and whose sale detail already has a destination id; the
     * joins swap the detail and user ids for their destination ids. Each row is inserted with its
     * origin id as id_equivalente, the origin is stamped with the new id, and both connections
     * commit for each row.
     */
    public String sincroniza_validaciones_ventas(String flag) throws SQLException
    {
        String respuesta="ok",sql="";   
        if("linea".equals(flag))
        {
           conexion_extraer=conexion_linea;
           conexion_insertar=conexion_local;
        }
        else if("local".equals(flag))
        {
           conexion_extraer=conexion_local;
           conexion_insertar=conexion_linea;
        }
        //CONSULTA LAS VALIDACIONES DE VENTAS
        sql="SELECT pvu.id_pedido_validacion,"
        + "pd.id_equivalente as id_pedido_detalle,"
        + "pvu.id_producto,"
        + "pvu.id_proveedor_producto,"
        + "pvu.piezas_validadas,"
        + "pvu.piezas_devueltas,"
        + "u.id_equivalente,"
        + "pvu.id_sucursal,"
        + "pvu.fecha_alta "
        + "FROM ec_pedidos_validacion_usuarios pvu " 
        + " LEFT JOIN ec_pedidos_detalle pd " 
        + " ON pd.id_pedido_detalle = pvu.id_pedido_detalle "
        + "LEFT JOIN sys_users u " 
        + " ON u.id_usuario = pvu.id_usuario "
        + "WHERE pvu.id_equivalente=0 " 
        + " AND pvu.sincronizar = '1' "
        + "AND pvu.id_sucursal="+id_sucursal+
        " AND pd.id_equivalente != 0";
        String datos_consulta=conecta.consultar(sql,conexion_extraer,"Validacion de ventas");
        if("error".equals(datos_consulta))
        {
            return "Error al consultar validaciones de ventas pendientes de sincronizar!!!\n"+sql;
        }
        String reg[]=datos_consulta.split("°");
        if("0".equals(reg[0]))
        {
            return "ok";
        }
        for(int i=0;i<reg.length;i++)
        {
            String[] reg_data=reg[i].split("~");
            //PROCEDEMOS A INSERTAR LA VALIDACION AL DESTINO
            sql="INSERT INTO ec_pedidos_validacion_usuarios SET id_pedido_validacion = null,"
                + "id_equivalente = '"+reg_data[0]+"',"
                + "id_pedido_detalle = '"+reg_data[1]+"',"
                + "id_producto = '"+reg_data[2]+"',"
            ;
            // The text "null" for provider product leaves the column out of the INSERT, so the
            // destination uses its default.
            if("null".equals(reg_data[3])==false)
            {
                sql+="id_proveedor_producto = '"+reg_data[3]+"',";
            }
            sql+="piezas_validadas = '"+reg_data[4]+"',"
                + "piezas_devueltas = '"+reg_data[5]+"',"
                + "id_usuario = '"+reg_data[6]+"',"
                + "id_sucursal = '"+reg_data[7]+"',"
                + "fecha_alta = '"+reg_data[8]+"'"
            ;
            String respuesta_insertar[]=conecta.inserta(sql,conexion_insertar).split("~");
            if(("ok".equals(respuesta_insertar[0])==false)){
                //INICIA ROLLBACK
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception e){return "Error al hacer rollback"+e;}
                JOptionPane.showMessageDialog(null,respuesta_insertar[0]);
                return respuesta_insertar[0];
            }
            // Stamps the origin validation with the destination id, which takes it out of the
            // pending query.
            sql="UPDATE ec_pedidos_validacion_usuarios pp "
                    + "SET pp.id_equivalente="+respuesta_insertar[1]
                    + " WHERE pp.id_pedido_validacion="+reg_data[0]
                    + " AND pp.id_sucursal="+id_sucursal;
            String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
            if(("ok".equals(respuesta_actualizar[0])==false)){
                    //INICIA ROLLBACK
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception e){return "Error al hacer rollback"+e;}
                return "Error al actualizar el id equivalente del pago!!!"+respuesta_actualizar[0];
            }
            //Hacemos commit en ambas
            try{
                conexion_extraer.commit();
                conexion_insertar.commit();
            }catch(Exception e){return "Error al hacer commit "+e;}
        }
        return respuesta;
    }

    /**
     * Copies provider-product breakdowns of warehouse movement details. It takes rows still at
     * id_equivalente 0, flagged sincronizar 1, of this branch, whose movement detail is synced and
     * has no provider product of its own; the joins turn the detail and validation ids into
     * destination ids. Each row is inserted with its origin id as id_equivalente, stamped back,
     * and committed in both databases.
     */
    public String sincroniza_movimientos_proveedor_producto(String flag) throws SQLException
    {
        String respuesta="ok",sql="";   
        if("linea".equals(flag))
        {
           conexion_extraer=conexion_linea;
           conexion_insertar=conexion_local;
        }
        else if("local".equals(flag))
        {
           conexion_extraer=conexion_local;
           conexion_insertar=conexion_linea;
        }
        //CONSULTA LOS MOVIMIENTOS POR PROVEEDOR PRODUCTO
        sql="SELECT mdpp.id_movimiento_detalle_proveedor_producto,"
        + "md.id_equivalente AS id_equivalente_md,"
        + "mdpp.id_proveedor_producto,"
        + "mdpp.cantidad,"
        + "mdpp.fecha_registro,"
        + "mdpp.id_sucursal,"
        + "mdpp.id_equivalente AS id_equivalente_mdpp,"
        + "mdpp.status_agrupacion,"
        + "mdpp.id_tipo_movimiento,"
        + "mdpp.id_almacen,"
        + "pvu.id_equivalente AS id_equivalente_pvu " 
        + "FROM ec_movimiento_detalle_proveedor_producto mdpp " 
        + " LEFT JOIN ec_movimiento_detalle md " 
        + " ON md.id_movimiento_almacen_detalle = mdpp.id_movimiento_almacen_detalle "
        + "LEFT JOIN ec_pedidos_validacion_usuarios pvu "
        + "ON pvu.id_pedido_validacion = mdpp.id_pedido_validacion "
        + "WHERE mdpp.id_equivalente=0 " 
        + " AND mdpp.sincronizar = 1 "
        + "AND md.id_equivalente != 0 "
        + "AND md.id_proveedor_producto IS NULL "
        + "AND mdpp.id_sucursal="+id_sucursal;
        // Prints the full query to standard output on every run.
        System.out.println("Consulta inv prov prod : "+sql);
        String datos_consulta=conecta.consultar(sql,conexion_extraer,"Validacion de ventas");
        if("error".equals(datos_consulta))
        {
            return "Error al consultar validaciones de ventas pendientes de sincronizar!!!\n"+sql;
        }
        String reg[]=datos_consulta.split("°");
        if("0".equals(reg[0]))
        {
            return "ok";
        }
        for(int i=0;i<reg.length;i++)
        {
            String[] reg_data=reg[i].split("~");
            //PROCEDEMOS A INSERTAR EL MOVIMIENTO AL DESTINO
            sql="INSERT INTO ec_movimiento_detalle_proveedor_producto SET id_movimiento_detalle_proveedor_producto = null,"
                + "id_movimiento_almacen_detalle = '"+reg_data[1]+"',"
                + "id_proveedor_producto = '"+reg_data[2]+"',"
                + "cantidad = '"+reg_data[3]+"',"
                + "fecha_registro = '"+reg_data[4]+"',"
                + "id_sucursal = '"+reg_data[5]+"',"
                + "id_equivalente = '"+reg_data[0]+"',"
                + "status_agrupacion = '"+reg_data[7]+"',"
                + "id_tipo_movimiento = '"+reg_data[8]+"',"
                + "id_almacen = '"+reg_data[9]+"',"
                + "id_pedido_validacion = "+("null".equals(reg_data[10])?"NULL":"'"+reg_data[10]+"'")
            ;
            String respuesta_insertar[]=conecta.inserta(sql,conexion_insertar).split("~");
            if(("ok".equals(respuesta_insertar[0])==false)){
                //INICIA ROLLBACK
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception e){return "Error al hacer rollback"+e;}
                JOptionPane.showMessageDialog(null,respuesta_insertar[0]);
                return respuesta_insertar[0];
            }
            // Stamps the origin row with the destination id; the branch condition limits the
            // update to this branch's rows.
            sql="UPDATE ec_movimiento_detalle_proveedor_producto  "
                    + "SET id_equivalente="+respuesta_insertar[1]
                    + " WHERE id_movimiento_detalle_proveedor_producto="+reg_data[0]
                    + " AND id_sucursal="+id_sucursal;
            String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
            if(("ok".equals(respuesta_actualizar[0])==false)){
                    //INICIA ROLLBACK
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception e){return "Error al hacer rollback"+e;}
                return "Error al actualizar el id equivalente del movimiento proveedor producto!!!"+respuesta_actualizar[0];
            }
            //Hacemos commit en ambas
            try{
                conexion_extraer.commit();
                conexion_insertar.commit();
            }catch(Exception e){return "Error al hacer commit "+e;}
        }
        return respuesta;
    }
}
