/*
 * Copies pending data in both directions between a local database and an online one for one
 * branch, on a repeating java.util.Timer that also drives a Swing progress window. Each tick
 * reopens both connections with autocommit off and runs six sync methods twice, first
 * online-to-local ("linea") and then local-to-online ("local"), then processes pending file
 * downloads. Each sync method points the shared conexion_extraer and conexion_insertar fields at
 * its source and destination, reads rows not yet synced, writes them to the destination, marks the
 * source rows and commits both connections for each row. Later steps read ids written by earlier
 * ones, so the call order in the timer task matters. Query results come from the conexion_doble
 * helper as strings that the code splits on "°" into rows and "~" into columns, treating "0" as no
 * rows and "error" as a failed query.
 */
package lorvebex;

import formularios.infoSinccronizacion;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class procesos {
    
    /**
     * Helper that opens both connections and runs every query here; its inserta and actualiza
     * replies are split on "~", with "ok" in the first column on success, and inserta's second
     * column is used as the generated key of the new row.
     */
    conexion_doble conecta=new conexion_doble();
    /**
     * Progress window with one label and one bar per step and direction; the timer task resets
     * them all to 0 before each pass and each sync method moves its own bar.
     */
    infoSinccronizacion info=new infoSinccronizacion();
    /**
     * conexion_local and conexion_linea are replaced on every tick, while conexion_extraer and
     * conexion_insertar are only aliases that each sync method re-points, so the direction in
     * force is whatever the last sync method set.
     */
    private Connection conexion_local,conexion_linea,conexion_extraer,conexion_insertar;
    
    /**
     * Both must be set before ejecutaIntervalo: id_sucursal is pasted into every filter and many
     * inserts, and tiempo_buscar is the Timer period in milliseconds, which Timer.schedule rejects
     * with IllegalArgumentException when it is zero or negative.
     */
    public int id_sucursal,tiempo_buscar;
    /**
     * Busy flag, 1 while a tick is syncing; the normal end of a tick and each reconnect-failure
     * path set it back to 0.
     */
    int sincronizando=0;
    
    /**
     * Replaced by a new Timer each time ejecutaIntervalo runs, including the restarts after a
     * failed reconnect.
     */
    Timer tiempo;

    
    /**
     * Opens both connections with autocommit off so that work can be grouped into per-row commits.
     * If the local connection fails, the online one is never opened and stays null. The first tick
     * closes whatever was opened here and reconnects, so these connections serve only calls made
     * before ejecutaIntervalo, such as getDatosSucursal.
     */
    public procesos() throws SQLException, IOException{
        conexion_local=conecta.conecta_local();
        if(conexion_local==null){
            sincronizando=0;
            return;
        }
        conexion_local.setAutoCommit(false);
        conexion_linea=conecta.conecta_linea();
        if(conexion_linea==null){
            sincronizando=0;
            return;
        }
        conexion_linea.setAutoCommit(false);
    }//Fin constructor
    
    //Escapa comillas y diagonales de un valor de texto que va entre comillas simples
    private static String escapa_texto(String valor){
        // Null passes through unchanged; concatenated between quotes it becomes the four-letter
        // text 'null', not SQL NULL.
        if(valor==null){return null;}
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would itself be doubled, leaving a bare quote that ends the
        // literal. Example: it's a\b becomes it\'s a\\b.
        return valor.replace("\\","\\\\").replace("'","\\'");
    }//Fin escapa_texto
    
    //Regresa el valor numérico normalizado (o null) para usarlo sin comillas
    private static String valida_numero(String valor){
        // Null and the text "null" come back as they are, so concatenated without quotes they
        // produce SQL NULL.
        if(valor==null||"null".equals(valor)){return valor;}
        // Other values are trimmed and parsed as BigDecimal, so non-numeric text throws
        // NumberFormatException out of the caller; toPlainString drops exponent notation, so "
        // 1.5E+2 " becomes 150.
        return new BigDecimal(valor.trim()).toPlainString();
    }//Fin valida_numero
    
    /**
     * Reads the first branch with acceso=1 from the local database, multiplying the interval
     * column by 1000 in SQL to match the millisecond period Timer uses. It returns only the raw
     * result string; assigning id_sucursal and tiempo_buscar from it is up to the caller.
     */
    public String getDatosSucursal(){
        String sql="SELECT id_sucursal,nombre,(intervalo_sinc*1000) FROM sys_sucursales WHERE acceso=1 LIMIT 1";
        //Obtenemos los datos de acceso de la sucursal
        return conecta.consultar(sql, conexion_local, "sucursal");
    }
    
    /**
     * Shows the progress window and schedules the sync task with delay 0, then every tiempo_buscar
     * milliseconds, and returns "ok" at once while the work runs on the Timer's background thread.
     * When a tick cannot reconnect it cancels its Timer and calls this method again, which shows
     * the window again and starts a new Timer whose first run begins immediately, with no pause
     * between attempts.
     */
    public String ejecutaIntervalo(){
        info.setVisible(true);
        tiempo=new Timer();
        
        // One pass: reconnect, reset progress, run the twelve sync calls in order, process file
        // downloads, then close both connections.
        TimerTask ejecucion=new TimerTask(){
            @Override
            public void run(){
                // The flag is raised before reconnecting, so the reconnect itself already counts
                // as part of the busy pass.
                if(sincronizando==0){
                    //Verificamos si estamos conectados tanto en local como en la línea. Los declaramos como no autocommit
                    sincronizando=1;
                    System.out.println("Entra en Timer ");
                    try{
                        //Cerramos las conexiones anteriores (en la primera vuelta, las del constructor)
                        if(conexion_local!=null){conexion_local.close();}
                        if(conexion_linea!=null){conexion_linea.close();}
                        // Fresh connections on every tick, so no pass reuses a connection closed
                        // or left dirty by the previous one.
                        conexion_local=conecta.conecta_local();
                        // Local database unreachable: clear the busy flag, stop this Timer and
                        // start over through ejecutaIntervalo, which retries right away.
                        if(conexion_local==null){
                            sincronizando=0;
                            tiempo.cancel();
                            ejecutaIntervalo();
                            return;
                        }try{conexion_local.setAutoCommit(false);
                        }catch(Exception e){System.out.println("No se puede declarar el autocommit en false");}
                        // A failure to turn off autocommit above is only printed and the pass
                        // continues.
                        conexion_linea=conecta.conecta_linea();
                        // The local connection is already open at this point, so it is closed
                        // before restarting.
                        if(conexion_linea==null)  {
                            sincronizando=0;
                            tiempo.cancel();
                            conexion_local.close();
                            ejecutaIntervalo();
                            return;
                        }try{conexion_linea.setAutoCommit(false);
                        }catch(Exception e){System.out.println("No se puede declarar el autocommit en false");}

                    } catch (SQLException ex) {
                        // A SQLException while closing or reconnecting takes the same restart path
                        // as a null connection.
                        Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                        sincronizando=0;
                        tiempo.cancel();
                        ejecutaIntervalo();
                        return;
                    } catch (IOException ex) {
                        // An IOException from the connection helper is handled the same way.
                        Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                        sincronizando=0;
                        tiempo.cancel();
                        ejecutaIntervalo();
                        return;
                    }
                    try{
                        // Every label and bar starts at 0% so the window shows only this pass's
                        // progress.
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

                        String resp_temp="";//Variable para reasignar respuesta de método
                        //Llamamos al método para que sincronice los registros de la línea partiendo que la sincronización es de la línea con el local
                        resp_temp=sincroniza_registros("linea");
                        // Each step's reply only sets its label, "ok" as is and anything else with
                        // an "Error:" prefix; the next step runs whatever the result.
                        if(!"ok".equals(resp_temp)){
                            info.reg_sinc_li.setText("Error:"+resp_temp);
                        }else{
                            info.reg_sinc_li.setText(resp_temp);
                        }//Fin else
                        // Same log table, now read locally and applied online; the direction comes
                        // only from the flag.
                        resp_temp=sincroniza_registros("local");
                        if(!"ok".equals(resp_temp)){
                            info.reg_sinc_lo.setText("Error:"+resp_temp);
                        }else{
                            info.reg_sinc_lo.setText(resp_temp);
                        }//Fin else
                        // Clients go before sales because the sales query maps each order's client
                        // through the client's id_equivalente, which this step fills in.
                        resp_temp=sincroniza_clientes("linea");
                        if(!"ok".equals(resp_temp)){
                            info.clientes_linea.setText("Error:"+resp_temp);
                        }else{
                            info.clientes_linea.setText(resp_temp);
                        }//Fin else
                        resp_temp=sincroniza_clientes("local");
                        if(!"ok".equals(resp_temp)){
                            info.clientes_local.setText("Error:"+resp_temp);
                        }else{
                            info.clientes_local.setText(resp_temp);
                        }//Fin else
                        // Sales need their clients already linked, and the payment and return
                        // steps below read the orders' id_equivalente set here, so these calls
                        // must keep this order.
                        resp_temp=sincroniza_ventas("linea");
                        if(!"ok".equals(resp_temp)){
                            info.ventas_linea.setText("Error:"+resp_temp);
                        }else{
                            info.ventas_linea.setText(resp_temp);
                        }//fin else
                        resp_temp=sincroniza_ventas("local");
                        if(!"ok".equals(resp_temp)){
                            info.ventas_locales.setText("Error:"+resp_temp);
                        }else{
                            info.ventas_locales.setText(resp_temp);
                        }//Fin else
                        // Each payment takes its order from that order's id_equivalente, which is
                        // still 0 until the sales step has copied the order.
                        resp_temp=sincroniza_pagos("linea");
                        if(!"ok".equals(resp_temp)){
                            info.pagos_linea.setText("Error:"+resp_temp);
                        }else{
                            info.pagos_linea.setText(resp_temp);
                        }//Fin else
                        resp_temp=sincroniza_pagos("local");
                        if(!"ok".equals(resp_temp)){
                            info.pagos_locales.setText("Error:"+resp_temp);
                        }else{
                            info.pagos_locales.setText(resp_temp);
                        }//Fin else
                        // Returns read both the order's and the user's id_equivalente, so they
                        // follow the sales step.
                        resp_temp=sincroniza_devoluciones("linea");
                        if(!"ok".equals(resp_temp)){
                            info.devoluciones_linea.setText("Error:"+resp_temp);
                        }else{
                            info.devoluciones_linea.setText(resp_temp);
                        }//Fin else
                        resp_temp=sincroniza_devoluciones("local");
                        if(!"ok".equals(resp_temp)){
                            info.devoluciones_local.setText("Error:"+resp_temp);
                        }else{
                            info.devoluciones_local.setText(resp_temp);
                        }//Fin else
                        // Warehouse movements read no id_equivalente from other tables, so their
                        // place at the end does not depend on the earlier steps.
                        resp_temp=sincroniza_m_a("linea");
                        if(!"ok".equals(resp_temp)){
                            info.inventario_linea.setText("Error:"+resp_temp);
                        }else{
                            info.inventario_linea.setText(resp_temp);
                        }//Fin else
                        resp_temp=sincroniza_m_a("local");
                        if(!"ok".equals(resp_temp)){
                            info.inventario_local.setText("Error:"+resp_temp);
                        }else{
                            info.inventario_local.setText(resp_temp);
                        }//Fin else
                    }catch(SQLException fe){
                        // A SQLException from any step skips the remaining steps of the pass, but
                        // the file step and the closing of connections below still run.
                        Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, fe);
                    }//Fin catch
                    //Llamamos al método que sincroniza los archivos de descarga
                         try {                
                             // Files are processed after the data steps and only through the
                             // online connection.
                             proceso_archivos();
                         } catch (IOException ex) {
                             Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                         } catch (SQLException ex) {
                             Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                         }//Fin catch
                    //Finalizamos conexiones y procesos
                    try {
                        // Both connections are closed at the end of each pass that reaches here
                        // and reopened on the next tick.
                        conexion_local.close();
                        conexion_linea.close();
                        System.out.println("Desconectado!!!");
                    } catch (SQLException ex) {
                        Logger.getLogger(procesos.class.getName()).log(Level.SEVERE, null, ex);
                    }//Fin catch
                     // Only after closing is the next tick allowed to start a pass.
                     sincronizando=0;
                     System.out.println("\n\nDESOCUPADO...\n\n");
                }else{
                    // A tick that finds a pass marked busy is skipped, not queued.
                    System.out.println("Sincronización en Proceso!!!" );
                }//Fin if de la situación
            }//Fin run
        };//Fin taskTimer
        // java.util.Timer runs its tasks one at a time on a single thread, so passes of the same
        // Timer never run side by side.
        tiempo.schedule(ejecucion, 0, tiempo_buscar);
        return "ok";
    }//Fin ejecuta intervalos
    
    /**
     * Replays queued SQL instructions from ec_sincronizacion_registros on the other database. Flag
     * "linea" reads the online log and writes locally, "local" the reverse, and any other flag
     * keeps the previous direction. Each entry is applied, deleted from the source log and
     * committed on both sides before the next, so an error return leaves the earlier entries
     * committed and rolls back only the current one.
     */
    public String sincroniza_registros(String flag)throws SQLException{
            //VARIABLES**********
            int ya_existe=0,id_equivalente=0, actualiza_equivalente_reg=0;
            float fraccion=100;
            String sql="",sql_verifica="";
            //FIN VARIABLES******
            if("linea".equals(flag)){
                conexion_extraer=conexion_linea;
                conexion_insertar=conexion_local;
            }else if("local".equals(flag)){
                conexion_extraer=conexion_local;
                conexion_insertar=conexion_linea;
            }//Fin else
            //Buscamos los registros de acuerdo a los filtros por cada conexión con la central o tienda
            String[] reg=busca_r_s(conexion_extraer,flag).split("°");
            // An "error" reply ends the step before anything is written.
            if("error".equals(reg[0])){
                return "Error al consultar los registros de sincronización pendientes!!!";
            }//Fin if
            //Si no encontramos ningún registro regresamos "ok"
            if(!"0".equals(reg[0])){
                //CALCULAMOS CUANTO VALE CADA REGISTRO DENTRO DE LA BARRA DE AVANCE
                fraccion=100/(reg.length);
                for(int i=0;i<reg.length;i++){
                    // Columns follow busca_r_s: 0 log id, 3 table, 4 record id, 5 type, 7 SQL
                    // text, 8 unique-id flag, 9 return-id flag, 12 key column.
                    String[] reg_data=reg[i].split("~");
                    //Si el tipo de instrucción es '1' verificamos si realmente no existe el registro en el otro sistema
                    if(Integer.parseInt(reg_data[5])==1){
                        String[] auxiliar=reg_data[7].split("___");
                        System.out.println(reg_data[8]);
                        // Unique id: count destination rows whose key column equals the record id
                        // to choose between inserting and updating.
                        if(Integer.parseInt(reg_data[8])==1){
                            //Verificamos si el identificador ya existe en el destino
                            sql_verifica="SELECT count(*) as existentes FROM "+reg_data[3]+" WHERE "+reg_data[12]+"='"+reg_data[4]+"'";
                            reg_data[7] = reg_data[7].replace("\"", "'");
                            String[] respuesta_conteo=conecta.cuenta_registros(sql_verifica, conexion_insertar).split("~");
                            if(!"ok".equals(respuesta_conteo[0])){
                                try{
                                    conexion_extraer.rollback();
                                    conexion_insertar.rollback();
                                }catch(Exception rb){return "Error al hacer rollback"+rb;}
                                return "Error al verificar si ya existe el registro\n"+sql_verifica;
                            }//Fin if
                            // A count of 1 turns the insert into an update, a count of 0 inserts,
                            // and any other count does neither, leaving only the second statement
                            // to run.
                            ya_existe=Integer.parseInt(respuesta_conteo[1]);
                            //Si el registro ya existe, convertimos la consulta de inserción en una actualización
                            if(ya_existe==1){
                                // Example: INSERT INTO t SET a='x' becomes UPDATE t SET a='x'
                                // WHERE key='id', so the stored insert must use the INSERT ... SET
                                // form for this to be valid SQL.
                                reg_data[7]=auxiliar[0].replace("INSERT INTO","UPDATE");
                                reg_data[7]+=" WHERE "+reg_data[12]+"='"+reg_data[4]+"'";
                                System.out.println("reg_data[7]"+reg_data[7]);
                                reg_data[5]="2";//Damos el valor de tipo 2 para que se convierta en actualización
                            }else if(ya_existe==0){
                                //Insertamos si el registro no existe en el destino
                                String[] respuesta_insertar=conecta.inserta(auxiliar[0],conexion_insertar).split("~");
                                if(!"ok".equals(respuesta_insertar[0])){
                                    //Si la respuesta es diferente a 'ok' hacemos rollback
                                    try{
                                        conexion_extraer.rollback();
                                        conexion_insertar.rollback();
                                    }catch(Exception rb){return "Error al hacer rollback"+rb;}
                                    return "Error al sincronizar registros de sincronización\n"+respuesta_insertar[0];
                                }//Fin if
                            }//Fin if de determinar si el registro existe o no
                        }else if(Integer.parseInt(reg_data[8])==0){
                            System.out.println("id_equivalente");
                            // Without a unique id the insert always runs; its generated key is
                            // needed when the source row must learn its equivalent.
                            String[] respuesta_insertar=conecta.inserta(auxiliar[0],conexion_insertar).split("~");
                            if(!"ok".equals(respuesta_insertar[0])){
                                //Si la respuesta es diferente a 'ok' hacemos rollback
                                try{
                                    conexion_extraer.rollback();
                                    conexion_insertar.rollback();
                                }catch(Exception rb){return "Error al hacer rollback"+rb;}
                                return "Error al insertar el registro de sincronización_1'n"+respuesta_insertar[0];
                            }//Fin if
                            //Si para el registro se necesita regresar el id equivalente actualizamos
                            if(Integer.parseInt(reg_data[9])==1){
                                // The destination key is written into the source row along with
                                // sincronizar=0, matched on the entry's key column.
                                id_equivalente=Integer.parseInt(respuesta_insertar[1]);
                                sql="UPDATE "+reg_data[3]+" SET id_equivalente='"+id_equivalente+"',sincronizar=0 WHERE "+reg_data[12]+"='"+reg_data[4]+"'";
                                String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
                                if(!"ok".equals(respuesta_actualizar[0])){
                                    try{
                                        conexion_extraer.rollback();
                                        conexion_insertar.rollback();
                                    }catch(Exception rb){return "Error al hacer rollback"+rb;}
                                    return "Error al actualizar el id equivalente de registro en "+reg_data[3];
                                }//Fin if
                                System.out.println("actualiza eq 2: "+actualiza_equivalente_reg);
                            }//Fin if
                        }//Fin else de si es un registro con id_unico o sin él
                        //Actualizamos el indicador de sincronización de cada registro
                        String[] respuesta_actualizar=conecta.actualiza(auxiliar[1],conexion_insertar).split("~");
                        if(!"ok".equals(respuesta_actualizar[0])){
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception rb){return "Error al hacer rollback"+rb;}
                            return "Error al actualizar el indicador de sincronización en "+reg_data[3];
                        }//Fin if
                        System.out.println("pasa");
                    }//Fin if de determinar si el registro es de inserción o está vacío
                    //Si el registro es de actualización damos cumplimiento con la instrucción:
                    if(Integer.parseInt(reg_data[5])==2||Integer.parseInt(reg_data[5])==3){
                        //Ejecutamos la instrucción de actualización    
                        System.out.println("Entra en actualizacion");
                        // Type 2 or 3 text, or the update built above from a type 1 entry, is run
                        // as it stands on the destination.
                        String[] respuesta_actualizar=conecta.actualiza(reg_data[7],conexion_insertar).split("~");
                        if(!"ok".equals(respuesta_actualizar[0])){
                            //Si la respuesta es diferente a 'ok' hacemos rollback
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception rb){return "Error al hacer rollback"+rb;}
                            return "Error al actualizar o eliminar el registro en "+reg_data[3]+"\n"+respuesta_actualizar[0];
                        }//Fin if
                    }//Fin if de determinar si el registro es de actualización o inserción
                    //Una vez que terminamos con el registro los eliminamos de la bitácora de sincronización
                    sql="DELETE FROM ec_sincronizacion_registros WHERE id_registro_sincronizacion="+reg_data[0];
                    // The log row is deleted on the source in the same transaction that is
                    // committed below, so the entry is not replayed on a later pass once this
                    // commit succeeds.
                    String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
                    if(!"ok".equals(respuesta_actualizar[0])){
                        //Si la respuesta es diferente a 'ok' hacemos rollback
                        try{
                            conexion_extraer.rollback();
                            conexion_insertar.rollback();
                        }catch(Exception rb){return "Error al hacer rollback"+rb;}
                        return "Error al eliminar registro de sincronización para marcar como realizado\n"+respuesta_actualizar[0];
                    }//Fin if
                    try{
                        //Si todas las operaciones son correctas hacemos COMMIT de todas las sentencias
                        conexion_extraer.commit();
                        conexion_insertar.commit();
                    }catch(Exception cm){return "Error al hacer commit"+cm;}
                    //Calculamos la fracción que representa cada registro y lo agregamos el la variable avance_barra de acuerdo a la posición e iteración que estemos corriendo
                    int avance_barra=Math.round(fraccion*i);
                    //Finalmente agregamos el avance del registro a la barra de progreso
                    if("linea".equals(flag)) {
                        info.reg_sinc_li_barra.setValue(avance_barra);
                    }else if("local".equals(flag)){
                        info.reg_sinc_lo_barra.setValue(avance_barra);
                    }//Fin else
                }//Fin for de registros
            }//Fin if
            //Colocamos en el valor de la barra de avance 100 al salir del ciclo
            if("linea".equals(flag)){
                // Also reaches 100 when there were no pending entries.
                info.reg_sinc_li_barra.setValue(100);
            }else if("local".equals(flag)){
                info.reg_sinc_lo_barra.setValue(100);
            }//Fin else
        return "ok";
    }//Fin sincroniza_registros
    
    /**
     * Builds the pending-log query for one side: only entries with id_equivalente 0, with the
     * branch id selected as a constant third column. The REPLACE turns double quotes in the stored
     * SQL into single quotes, and the two IF columns arrive as '1' or '0' so the caller's parseInt
     * calls get digits.
     */
    public String busca_r_s(Connection conexion,String flag){
        String respuesta="",sql="";
        //Convertimos a 1 o a 0 los campos id_unico y regresa_id_equivalente
        sql="SELECT id_registro_sincronizacion,sucursal_de_cambio,"+id_sucursal+",tabla,id_registro,tipo,id_modulo_sincronizacion,"+
            "REPLACE(instruccion_sql,'\"','\\''),IF(id_unico=1,'1','0'),IF(regresa_id_equivalente=1,'1','0'),descripcion,fecha,campo_llave FROM ec_sincronizacion_registros "+
            "WHERE id_equivalente=0 AND id_sucursal=";
        // Entries read from the local side are those addressed to id_sucursal -1; entries read
        // online are those for this branch.
        if(flag=="local"){
            sql+="-1";
        }else if(flag=="linea"){
            sql+=id_sucursal;//Sucursal a la que se encuentra conectada
        }//Fin else
        // The reply is returned unparsed; the caller splits it and checks for "error" and "0".
        respuesta=conecta.consultar(sql,conexion,"registros de sincronizacion");
        return respuesta;
    }//Fin busca_r_s
    
    
    /**
     * Copies warehouse movement headers and their detail lines to the other database, at most 100
     * headers per call because of the LIMIT in busca_m_a, so a larger backlog drains over several
     * passes. Each header is inserted with id_equivalente set to its source id, its lines follow
     * under the new header id, and the source header then stores that new id, which keeps it out
     * of the next query.
     */
    public String sincroniza_m_a(String flag)throws SQLException{
        float fraccion=100;
        String respuesta="ok",temp="",sql="",temp_1="";
        if("linea".equals(flag)){
            conexion_extraer=conexion_linea;
            conexion_insertar=conexion_local;
        }else if("local".equals(flag)){
            conexion_extraer=conexion_local;
            conexion_insertar=conexion_linea;
        }//Fin else
        //Buscamos los movimientos de almacén pendientes de sincronizar
        String[] datos_ma=busca_m_a(conexion_extraer).split("°");
        // No pending headers: the bar goes to 100 and the step ends.
        if("0".equals(datos_ma[0])){
            if("linea".equals(flag)){
                info.reg_sinc_li_barra_inv.setValue(100);
            }else if("local".equals(flag)){
                info.reg_sinc_lo_barra_inv.setValue(100);
            }//Fin else
            return "ok";
        }//Fin if
        // Integer division: with 7 headers this is 14, so the bar reads 0, 14, 28 and so on up to
        // 84.
        fraccion=100/datos_ma.length;
        for(int i=0;i<datos_ma.length;i++){
            temp=datos_ma[i];
            String[] r=temp.split("~");
            // An "error" reply from busca_m_a arrives as a one-row, one-column array and is
            // returned here before any write.
            if("error".equals(r[0])){
                return "error";
            }//fin if
            // Fixed values: id_usuario 2 and -1 for order, purchase order, lot, maquila and
            // transfer; the source id goes into id_equivalente, and columns 13 and 14 are the
            // source's now() values.
            sql="INSERT INTO ec_movimiento_almacen SET id_movimiento_almacen=null,id_tipo_movimiento='"+escapa_texto(r[1])+"',"+
                "id_usuario='2',id_sucursal='"+escapa_texto(r[3])+"',fecha='"+escapa_texto(r[4])+"',hora='"+escapa_texto(r[5])+"',observaciones='"+escapa_texto(r[6])+"',"+
                "id_pedido='-1',id_orden_compra='-1',lote='-1',id_maquila='-1',id_transferencia='-1',"+
                "id_almacen='"+escapa_texto(r[12])+"',status_agrupacion='"+escapa_texto(r[15])+"',id_equivalente='"+escapa_texto(r[0])+"',ultima_sincronizacion='"+escapa_texto(r[13])+"',ultima_actualizacion='"+escapa_texto(r[14])+"'";
            System.out.println(sql);
            String[] respuesta_insertar=conecta.inserta(sql,conexion_insertar).split("~");
            if(!"ok".equals(respuesta_insertar[0])){
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception rb){return "Error al hacer rollback"+rb;}
                return "Error al insertar cabecera de movimiento de almacen!!!"+respuesta_insertar[0];

            }//fin if
            // inserta's second column is the generated key of the new destination header.
            int id_equivalente=Integer.parseInt(respuesta_insertar[1]);
            // busca_m_d selects this new id as its second column, so the detail lines are inserted
            // already pointing at the destination header.
            temp_1=busca_m_d(Integer.parseInt(r[0]),id_equivalente,conexion_extraer);
            if("error".equals(temp_1)){
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                    return "Error al consultar detalle de movimiento de almacen!!!";
                }catch(Exception rb){return "Error al hacer rollback"+rb;}
            }else{
                System.out.println(temp);
                String[] r_d="0".equals(temp_1)?new String[0]:temp_1.split("°");//"0": el movimiento no tiene detalle
                for(int j=0;j<r_d.length;j++){
                    String[] r_d_1=r_d[j].split("~");
                    if(r_d_1[0]=="error"){
                        return r_d_1[0];
                    }//Fin if.
                    // Each line copies product and quantities; the order and purchase-order line
                    // ids are the -1 values selected by busca_m_d.
                    sql="INSERT INTO ec_movimiento_detalle SET /*0*/id_movimiento_almacen_detalle=null,/*1*/id_movimiento='"+escapa_texto(r_d_1[1])+"',"+
                        "/*2*/id_producto='"+escapa_texto(r_d_1[2])+"',/*3*/cantidad='"+escapa_texto(r_d_1[3])+"',/*4*/cantidad_surtida='"+escapa_texto(r_d_1[4])+"',"+
                        "/*5*/id_pedido_detalle='"+escapa_texto(r_d_1[5])+"',/*6*/id_oc_detalle='"+escapa_texto(r_d_1[6])+"'";
                    System.out.println(sql);
                    respuesta_insertar=conecta.inserta(sql,conexion_insertar).split("~");
                    if(!"ok".equals(respuesta_insertar[0])){
                        try{
                            conexion_extraer.rollback();
                            conexion_insertar.rollback();
                        }catch(Exception rb){return "Error al hacer rollback"+rb;}
                        return "Error al insertar detalle de movimiento de almacen!!!\n"+respuesta_insertar[0];
                    }//Fin if
                }//Fin for
            }//fin if
            // Once committed, the new id in the source header takes it out of the id_equivalente=0
            // filter in busca_m_a.
            sql="UPDATE ec_movimiento_almacen SET id_equivalente='"+id_equivalente+"' WHERE id_movimiento_almacen="+valida_numero(r[0]);
            System.out.println(sql);
            String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
            if(!"ok".equals(respuesta_actualizar[0])){
                try{
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }catch(Exception rb){return "Error al hacer rollback"+rb;}
                return "Error al actualizar el id equivalente de la cabecera de movimiento de almacen\n!!!"+respuesta_actualizar[0];
            }//fin if
            //Finalmente aprobamos todos los cambios
            try{
                // Header, lines and source mark are committed together for each header before the
                // next one starts.
                conexion_extraer.commit();
                conexion_insertar.commit();
            }catch(Exception fr){return "Error al hacer rollback"+fr;}
            int avance_barra=Math.round(fraccion*i);
            if("linea".equals(flag)){
                info.reg_sinc_li_barra_inv.setValue(avance_barra);
            }else if("local".equals(flag)){
                info.reg_sinc_lo_barra_inv.setValue(avance_barra);
            }//Fin else
        }//fin for datos_ma
        return respuesta;
    }//Fin sincroniza_m_a
    
    public String busca_m_a(Connection conexion){
        String respuesta="ok",sql="";
        // Null or empty observaciones and lote come back as empty text, and the two now() columns
        // become ultima_sincronizacion and ultima_actualizacion on insert. Only this branch's
        // headers with a positive id and id_equivalente 0 qualify, at most 100 per call.
        sql="SELECT id_movimiento_almacen,id_tipo_movimiento,id_usuario,id_sucursal,fecha,hora,IF(observaciones is null OR observaciones='','',observaciones) as observaciones,"+
             "id_pedido,id_orden_compra,IF(lote is null OR lote='','',lote) as lote,id_maquila,id_transferencia,id_almacen,now(),now(),status_agrupacion "+
             "FROM ec_movimiento_almacen WHERE id_equivalente=0  AND id_movimiento_almacen>0  AND id_sucursal='"+ id_sucursal +"' LIMIT 100";
        System.out.println(sql);
        respuesta=conecta.consultar(sql, conexion, "movimientos de almacen");
        return respuesta;
    }//Fin busca_m_a
    public String busca_m_d(int id_movimiento,int id_equivalente,Connection conexion){
        String respuesta="",sql="";
        // Returns the lines of one source movement with the caller's id_equivalente in place of
        // the header id and -1 for the order and purchase-order line ids, in the column order
        // sincroniza_m_a reads.
        sql="SELECT id_movimiento_almacen_detalle,"+id_equivalente+",id_producto,cantidad,cantidad_surtida,-1,-1 FROM ec_movimiento_detalle WHERE id_movimiento="+id_movimiento;
        respuesta=conecta.consultar(sql,conexion,"detalle de movimientos");
        System.out.println("Respuesta 2:"+respuesta);
        return respuesta;
    }//Fin busca_m_d
    
    /**
     * Copies this branch's clients with id_equivalente 0 to the other database, stamping
     * id_equivalente with the source client id and id_sucursal with this branch, then writes the
     * new id back into the source client. That links the two rows, keeps the client out of the
     * next query and lets the sales step map orders to the destination client. Changes are
     * committed per client.
     */
    public String sincroniza_clientes(String flag)throws SQLException{
        int id_equivalente=0,avance_barra=0;
        float fraccion=100;
        String sql="",datos_consulta="";
        if("linea".equals(flag)){
            conexion_extraer=conexion_linea;
            conexion_insertar=conexion_local;
        }else if("local".equals(flag)){
            conexion_extraer=conexion_local;
            conexion_insertar=conexion_linea;
        }//Fin else
        // es_cliente is normalised to '1' or '0' in SQL before it is copied.
        sql="SELECT id_cliente,nombre,telefono,telefono_2,movil,contacto,email,dias_credito,maximo_adeudo,IF(es_cliente=1,'1','0') as es_cliente,monto_desc,porc_desc,min_compra_desc,fecha_alta "+
             "FROM ec_clientes WHERE id_equivalente=0 AND id_sucursal="+id_sucursal;
        datos_consulta=conecta.consultar(sql,conexion_extraer,"ventas");
        if("error".equals(datos_consulta)){
            return "Error al consultar los clientes pendientes de sincronizar!!!\n"+sql;
        }else{
            //Insertamos al cliente
            String[] reg=datos_consulta.split("°");
            if("0".equals(reg[0])){
                if("linea".equals(flag)){
                    info.reg_sinc_li_barra_cli.setValue(100);
                }else if("local".equals(flag)){
                    info.reg_sinc_lo_barra_cli.setValue(100);
                }//Fin else
                return "ok";
            }//Fin if
            fraccion=100/reg.length;
            for(int i=0;i<reg.length;i++){
                String[] reg_data=reg[i].split("~");
                sql="INSERT INTO ec_clientes SET id_cliente=null,id_equivalente='"+escapa_texto(reg_data[0])+"',nombre='"+escapa_texto(reg_data[1])+"',telefono='"+escapa_texto(reg_data[2])+"',"+
                    "telefono_2='"+escapa_texto(reg_data[3])+"',movil='"+escapa_texto(reg_data[4])+"',contacto='"+escapa_texto(reg_data[5])+"',email='"+escapa_texto(reg_data[6])+"',"+
                    "dias_credito='"+escapa_texto(reg_data[7])+"',maximo_adeudo='"+escapa_texto(reg_data[8])+"',es_cliente='"+escapa_texto(reg_data[9])+"',id_sucursal='"+id_sucursal+"',"+
                    "monto_desc='"+escapa_texto(reg_data[10])+"',porc_desc='"+escapa_texto(reg_data[11])+"',min_compra_desc='"+escapa_texto(reg_data[12])+"',fecha_alta='"+escapa_texto(reg_data[13])+"'";
                String[] respuesta_insertar=conecta.inserta(sql, conexion_insertar).split("~");
                if(!"ok".equals(respuesta_insertar[0])){
                    return "Error al insertar al cliente!!!\n"+respuesta_insertar[0]+"\n";
                }else{id_equivalente=Integer.parseInt(respuesta_insertar[1]);}
                // Both id_cliente and id_sucursal must match, so only this branch's source row is
                // updated.
                sql="UPDATE ec_clientes SET id_equivalente="+id_equivalente+" WHERE id_cliente="+valida_numero(reg_data[0])+" AND id_sucursal="+id_sucursal;
                String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
                if(!"ok".equals(respuesta_actualizar[0])){
                    try{
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }catch(Exception rb){return "Error al hacer rollback"+rb;}
                    return "Error al actualizar el id_equivalente del cliente en el destino!!!\n"+respuesta_actualizar[0]+"\n";
                }//Fin if
                try{
                    conexion_extraer.commit();
                    conexion_insertar.commit();
                }catch(Exception rb){return "Error al hacer rollback"+rb;}
                avance_barra=Math.round(fraccion*i);
                if("linea".equals(flag)){
                    info.reg_sinc_li_barra_cli.setValue(avance_barra);
                }else if("local".equals(flag)){
                    info.reg_sinc_lo_barra_cli.setValue(avance_barra);
                }//Fin else
            }//Fin for
            return "ok";
        }//FIn else
    }//Teminamos sincronización de clientes

    /**
     * Copies sales headers and lines in one direction. Orders qualify when never synced
     * (id_equivalente 0) or flagged modificado=1. A destination copy is found by id_equivalente
     * equal to the source id: if one exists it is updated and its lines replaced, otherwise a new
     * one is inserted. The source order then stores the destination id with modificado=0, and both
     * sides commit per order.
     */
    public String sincroniza_ventas(String flag)throws SQLException{
        int id_venta_en_insertar=0,avance_barra=0;
        float fraccion=100;
        String respuesta="ok",sql="",datos_consulta="",consulta_detalle="";
        if("linea".equals(flag)){
            conexion_extraer=conexion_linea;
            conexion_insertar=conexion_local;
        }else if("local".equals(flag)){
            conexion_extraer=conexion_local;
            conexion_insertar=conexion_linea;
        }//Fin else
        // The 37 columns, index 0 to 36, are read by position below. Client, user and cashier come
        // from the joined rows' id_equivalente, their ids on the other database; cashier 0 stays
        // 0, an empty, null or 'undefined' id_devoluciones becomes 0, and the flags become '1' or
        // '0'.
        sql="SELECT id_pedido,p.folio_pedido,p.folio_nv,p.folio_factura,p.folio_cotizacion,c.id_equivalente as cliente,p.id_estatus,p.id_moneda,p.fecha_alta,p.fecha_factura,p.id_direccion,p.direccion,p.id_razon_social,p.subtotal,p.iva,p.ieps,p.total,p.dias_proximo,"+
             "IF(p.pagado=1,'1','0')as pagado,IF(p.surtido=1,'1','0')as surtido,IF(p.enviado=1,'1','0')as enviado,p.id_sucursal,u.id_equivalente as usuario,IF(p.fue_cot=1,'1','0')as fue_cot,"+
             "IF(p.facturado=1,'1','0')as facturado,p.id_tipo_envio,p.descuento,p.id_razon_factura,p.folio_abono,p.correo,p.facebook,IF(p.modificado=1,'1','0')as modificado,p.id_equivalente,p.tipo_pedido,p.id_status_agrupacion,IF(p.id_cajero=0,0,u2.id_equivalente) as cajero,IF(p.id_devoluciones IS NULL"
             +" or p.id_devoluciones='' or p.id_devoluciones='undefined',0,p.id_devoluciones) "+
             "FROM ec_pedidos p LEFT JOIN ec_clientes c ON p.id_cliente=c.id_cliente LEFT JOIN sys_users u ON p.id_usuario=u.id_usuario LEFT JOIN sys_users u2 ON p.id_cajero=u2.id_usuario WHERE (p.id_equivalente=0 OR p.modificado=1) AND p.id_sucursal='"+id_sucursal+"'";
        datos_consulta=conecta.consultar(sql,conexion_extraer,"ventas");
        if("error".equals(datos_consulta)){
            return "Error al consultar las ventas pendientes de sincronizar!!!\n"+sql;
        }else{
            String[] reg=datos_consulta.split("°");
            if(!"0".equals(reg[0])){
                // Integer division again: 4 orders give 25 per order, so the bar reads 0, 25, 50,
                // 75 and then 100 after the loop.
                fraccion=100/reg.length;
                for(int i=0;i<reg.length;i++){
                    String[] reg_data=reg[i].split("~");
                    // Looks for a destination order already linked to this source id within this
                    // branch.
                    sql="SELECT COUNT(*) FROM ec_pedidos WHERE id_equivalente='"+escapa_texto(reg_data[0])+"' AND id_sucursal='"+id_sucursal+"'";
                    String[] respuesta_conteo=conecta.cuenta_registros(sql, conexion_insertar).split("~");
                    if(!"ok".equals(respuesta_conteo[0])){
                        try{
                            conexion_extraer.rollback();
                            conexion_insertar.rollback();
                        }catch(Exception rb){return "Error al hacer rollback"+rb;}
                        return "Error al verificar si la venta ya existe en el destino\n"+respuesta_conteo[0];
                    }//FIn if
                    System.out.println("resp_cont: \n"+respuesta_conteo[1]+"\n");
                    // Count 0 starts an INSERT; count 1 starts an UPDATE of the linked order,
                    // which covers orders modified after their first sync.
                    if("0".equals(respuesta_conteo[1])){
                        sql="INSERT INTO ec_pedidos SET id_pedido=null,";
                    }//Fin if
                    System.out.println("Respuesta_conteo:"+respuesta_conteo[1]+"\n"+reg_data[31]);
                    if("1".equals(respuesta_conteo[1])){//Modificada o que llegó sin marcarse en el origen
                        sql="UPDATE ec_pedidos SET ";
                    }//Fin if
                    // Text goes through escapa_texto inside quotes; columns whose source value is
                    // the text "null" are left out below, so the destination keeps its default on
                    // insert or its current value on update.
                    sql+="folio_pedido='"+escapa_texto(reg_data[1])+"',folio_nv='"+escapa_texto(reg_data[2])+"',folio_factura='"+escapa_texto(reg_data[3])+"',folio_cotizacion='"+escapa_texto(reg_data[4])+"',id_cliente='"+escapa_texto(reg_data[5])+"',"+
                        "id_estatus='"+escapa_texto(reg_data[6])+"',id_moneda='"+escapa_texto(reg_data[7])+"',fecha_alta='"+escapa_texto(reg_data[8])+"',";
                    if(!"null".equals(reg_data[9])){
                        sql+="fecha_factura='"+escapa_texto(reg_data[9])+"',";
                    }//FIn if
                    sql+="id_direccion='"+escapa_texto(reg_data[10])+"',direccion='"+escapa_texto(reg_data[11])+"',id_razon_social='"+escapa_texto(reg_data[12])+"',subtotal='"+escapa_texto(reg_data[13])+"',"+
                        "iva='"+escapa_texto(reg_data[14])+"',ieps='"+escapa_texto(reg_data[15])+"',total='"+escapa_texto(reg_data[16])+"',";
                    if(!"null".equals(reg_data[17])){
                        sql+="dias_proximo='"+escapa_texto(reg_data[17])+"',";
                    }//Fin if
                    sql+="pagado='"+Integer.parseInt(reg_data[18])+"',surtido='"+escapa_texto(reg_data[19])+"',enviado='"+escapa_texto(reg_data[20])+"',id_sucursal='"+escapa_texto(reg_data[21])+"',"+
                        "id_usuario='"+escapa_texto(reg_data[22])+"',fue_cot='"+escapa_texto(reg_data[23])+"',facturado='"+escapa_texto(reg_data[24])+"',id_tipo_envio='"+escapa_texto(reg_data[25])+"',descuento='"+escapa_texto(reg_data[26])+"',";
                    if(!"null".equals(reg_data[27])){
                        sql+="id_razon_factura='"+escapa_texto(reg_data[27])+"',";
                    }//Fin if
                    if(!"null".equals(reg_data[28])){
                        sql+="folio_abono='"+escapa_texto(reg_data[28])+"',";
                    }//Fin if
                    // In the destination, id_equivalente holds the source order id and modificado
                    // is cleared; the last four columns are numeric and go unquoted through
                    // valida_numero.
                    sql+="correo='"+escapa_texto(reg_data[29])+"',facebook='"+escapa_texto(reg_data[30])+"',id_equivalente='"+escapa_texto(reg_data[0])+"',modificado=0,tipo_pedido="+valida_numero(reg_data[33])+",id_status_agrupacion="+
                        valida_numero(reg_data[34])+",id_cajero="+valida_numero(reg_data[35])+",id_devoluciones="+valida_numero(reg_data[36]);
                    if("1".equals(respuesta_conteo[1])){
                        // Update path: the order is matched by its link to the source id within
                        // this branch.
                        sql+=" WHERE id_equivalente='"+escapa_texto(reg_data[0])+"' AND id_sucursal='"+id_sucursal+"'";
                        String[] respuesta_actualizar=conecta.actualiza(sql, conexion_insertar).split("~");
                        if(!"ok".equals(respuesta_actualizar[0])){
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception rb){return "Error al hacer rollback"+rb;}
                            JOptionPane.showMessageDialog(null,sql);
                            return "Error al actualizar la cabecera de venta\n"+sql+"\n";
                        }//Fin if
                        // The destination's old lines are deleted so the full current set of
                        // source lines can be inserted again below.
                        sql="DELETE FROM ec_pedidos_detalle WHERE id_pedido IN(SELECT id_pedido FROM ec_pedidos WHERE id_equivalente='"+escapa_texto(reg_data[0])+"' AND id_sucursal='"+id_sucursal+"')";
                        respuesta_actualizar=conecta.actualiza(sql,conexion_insertar).split("~");
                        if(!"ok".equals(respuesta_actualizar[0])){
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception rb){return "Error al hacer rollback"+rb;}
                            return "Error al eliminar el detalle de venta!!!\n"+respuesta_actualizar[0];
                        }//Fin if
                        System.out.println("Entra en eliminar:\n"+sql);
                        // An UPDATE returns no generated key, so the destination order id is read
                        // back with a query that takes the two values as ? parameters.
                        id_venta_en_insertar=Integer.parseInt(conecta.consultar("SELECT id_pedido FROM ec_pedidos WHERE id_equivalente=? AND id_sucursal=?",
                                conexion_insertar,"venta en el destino",reg_data[0],id_sucursal));//El id Nuevo es el id de la venta en el destino
                    }else{
                        
                        // Insert path: inserta's second column is the new destination order id.
                        String[] respuesta_insertar=conecta.inserta(sql, conexion_insertar).split("~");
                        if(!"ok".equals(respuesta_insertar[0])){
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception rb){return "Error al hacer rollback"+rb;}
                            return respuesta_insertar[0];
                        }//Fin if
                        id_venta_en_insertar=Integer.parseInt(respuesta_insertar[1]);
                    }//FIn if que determina si ya existe la venta o no
                    //Una vez que insertamos la venta obtenemos el detalle
                    sql="SELECT id_producto,cantidad,precio,monto,iva,ieps,cantidad_surtida,descuento,IF(es_externo=1,'1','0') as es_externo,id_precio FROM ec_pedidos_detalle "+
                        "WHERE id_pedido='"+escapa_texto(reg_data[0])+"'";
                    // Lines are read from the source by the source order id and each one is
                    // inserted under the destination order id.
                    consulta_detalle=conecta.consultar(sql,conexion_extraer,"Detalle de Ventas");
                    if("error".equals(consulta_detalle)){
                        try{
                            conexion_extraer.rollback();
                            conexion_insertar.rollback();
                        }catch(Exception rb){return "Error al hacer rollback"+rb;}
                        return "Error al consutar el detalle de ventas!!!\n"+sql;
                    }else{
                        //Recorremos el detalle y lo insertamos en orden
                        String[] reg_detalle=consulta_detalle.split("°");
                        for(int j=0;j<reg_detalle.length;j++){//Iniciamos el ciclo
                            String[] reg_detalle_desc=reg_detalle[j].split("~");
                            System.out.println("El error es: "+reg_detalle_desc[0]);
                            if(reg_detalle_desc[0]=="0"){
                                return "Error";
                            }//Cerramos el if
                            // Numbers are normalised by valida_numero and inserted unquoted, and
                            // every copied line gets modificado=0.
                            sql="INSERT INTO ec_pedidos_detalle SET id_pedido_detalle=null,id_pedido="+id_venta_en_insertar+",id_producto="+valida_numero(reg_detalle_desc[0])+","+
                                "cantidad="+valida_numero(reg_detalle_desc[1])+",precio="+valida_numero(reg_detalle_desc[2])+",monto="+valida_numero(reg_detalle_desc[3])+",iva="+valida_numero(reg_detalle_desc[4])+","+
                                "ieps="+valida_numero(reg_detalle_desc[5])+",cantidad_surtida="+valida_numero(reg_detalle_desc[6])+",descuento="+valida_numero(reg_detalle_desc[7])+",modificado=0,es_externo='"+escapa_texto(reg_detalle_desc[8])+
                                "',id_precio='"+escapa_texto(reg_detalle_desc[9])+"'";
                            String[] respuesta_insertar=conecta.inserta(sql,conexion_insertar).split("~");
                            if(!"ok".equals(respuesta_insertar[0])){
                                try{
                                    conexion_extraer.rollback();
                                    conexion_insertar.rollback();
                                }catch(Exception rb){return "Error al hacer rollback"+rb;}
                                return "Error al insertar el detalle de la venta\n"+respuesta_insertar[0];
                            }//Fin if
                        }//Fin for
                    }//Fin else
                    // Storing the destination id and clearing modificado on the source takes the
                    // order out of the pending query until it is modified again.
                    sql="UPDATE ec_pedidos SET id_equivalente="+id_venta_en_insertar+",modificado=0 WHERE id_pedido="+valida_numero(reg_data[0])+" AND id_sucursal="+id_sucursal;
                    String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
                    if(!"ok".equals(respuesta_actualizar[0])){
                        try{
                            conexion_extraer.rollback();
                            conexion_insertar.rollback();
                        }catch(Exception rb){return "Error al hacer rollback"+rb;}
                        return "Error al actualizar el id equivalente/marcar cambio el pedido!!"+respuesta_actualizar[0];
                    }//Fin if
                    try{
                        // Each order with its lines is committed on both sides before the next
                        // order.
                        conexion_extraer.commit();
                        conexion_insertar.commit();
                    }catch(Exception fr){return "Error";}
                    avance_barra=Math.round(fraccion*i);
                    if("linea".equals(flag)){
                        info.reg_sinc_li_barra_vta.setValue(avance_barra);
                    }else if("local".equals(flag)){
                        info.reg_sinc_lo_barra_vta.setValue(avance_barra);
                    }//Fin else
                }//fin for de ventas
            }//fin if de ventas distintas de 0
        }//
        // The bar is set to 100 whether or not any orders were pending.
        if("linea".equals(flag)){
            info.reg_sinc_li_barra_vta.setValue(100);
        }else if("local".equals(flag)){
            info.reg_sinc_lo_barra_vta.setValue(100);
        }//Fin else
        return respuesta;
    }//Fin sincroniza_ventas
    
    /**
     * Copies order payments not yet linked, for orders of this branch. Each payment is inserted on
     * the destination under the order's id_equivalente, the source payment then stores the
     * destination id, and the destination order's pagado flag is recomputed; all three are
     * committed per payment.
     */
    public String sincroniza_pagos(String flag)throws SQLException{
        String respuesta="ok", sql="";
        int avance_barra=0;
        float fraccion=100;
        if("linea".equals(flag)){
            conexion_extraer=conexion_linea;
            conexion_insertar=conexion_local;
        }else if("local".equals(flag)){
            conexion_extraer=conexion_local;
            conexion_insertar=conexion_linea;
        }//Fin else
        // p.id_equivalente is the order's id on the other database, so the new payment points at
        // the destination order; cashier 0 stays 0 and any other cashier is mapped through the
        // user's id_equivalente.
        sql="SELECT pp.id_pedido_pago,p.id_equivalente as id_pedido,pp.id_tipo_pago,pp.fecha,pp.hora,pp.monto,pp.referencia,pp.id_moneda,pp.tipo_cambio,"+
            "pp.id_nota_credito,pp.id_cxc,if(pp.exportado=1,'1','0') as exportado,if(pp.es_externo=1,'1','0') as es_externo,IF(pp.id_cajero=0,0,u.id_equivalente)as id_cajero "+
            "FROM ec_pedido_pagos pp  LEFT JOIN ec_pedidos p ON pp.id_pedido=p.id_pedido LEFT JOIN sys_users u ON u.id_usuario=pp.id_cajero WHERE pp.id_equivalente=0 AND p.id_sucursal="+id_sucursal;
        String datos_consulta=conecta.consultar(sql,conexion_extraer,"Pagos");
        if("error".equals(datos_consulta)){
            return "Error al consultar pagos pendientes de sincronizar!!!\n"+sql;
        }else{
            String[] reg=datos_consulta.split("°");
            if("0".equals(reg[0])){
                if("linea".equals(flag)){
                    info.reg_sinc_li_barra_pag.setValue(100);
                }else if("local".equals(flag)){
                    info.reg_sinc_lo_barra_pag.setValue(100);
                }//Fin else
                return "ok";
            }//fin if
            fraccion=100/reg.length;
            for(int i=0;i<reg.length;i++){
                String[] reg_data=reg[i].split("~");
                // On the destination, id_equivalente holds the source payment id.
                sql="INSERT INTO ec_pedido_pagos SET id_pedido_pago=null,id_pedido="+valida_numero(reg_data[1])+",id_equivalente="+valida_numero(reg_data[0])+",id_tipo_pago="+valida_numero(reg_data[2])+","+
                    "fecha='"+escapa_texto(reg_data[3])+"',hora='"+escapa_texto(reg_data[4])+"',monto="+valida_numero(reg_data[5])+",referencia='"+escapa_texto(reg_data[6])+"',id_moneda="+valida_numero(reg_data[7])+","+
                    "tipo_cambio="+valida_numero(reg_data[8])+",id_nota_credito="+valida_numero(reg_data[9])+",id_cxc="+valida_numero(reg_data[10])+",exportado='"+escapa_texto(reg_data[11])+"',es_externo='"+escapa_texto(reg_data[12])+"',id_cajero='"+escapa_texto(reg_data[13])+"'";
                String[] respuesta_insertar=conecta.inserta(sql,conexion_insertar).split("~");
                if(!"ok".equals(respuesta_insertar[0])){
                    try{
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }catch(Exception rb){return "Error al hacer rollback"+rb;}
                    // After the rollback, showMessageDialog blocks the timer thread until the
                    // dialog is dismissed.
                    JOptionPane.showMessageDialog(null,respuesta_insertar[0]);
                    return respuesta_insertar[0];
                }//Fin if
                // The join limits the update to payments whose order belongs to this branch.
                sql="UPDATE ec_pedido_pagos pp LEFT JOIN ec_pedidos p ON p.id_pedido=pp.id_pedido SET pp.id_equivalente="+respuesta_insertar[1]+" WHERE pp.id_pedido_pago="+valida_numero(reg_data[0])+" AND p.id_sucursal="+id_sucursal;
                String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
                if(!"ok".equals(respuesta_actualizar[0])){
                    try{
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }catch(Exception rb){return "Error al hacer rollback"+rb;}
                    return "Error al actualizar el id equivalente del pago!!!"+respuesta_actualizar[0];
                }//Fin if
                //Actualizamos estatus de la venta si ya fue pagada
                sql="UPDATE ec_pedidos SET pagado=IF((SELECT ROUND(SUM(monto)) FROM ec_pedido_pagos WHERE id_pedido='"+escapa_texto(reg_data[1])+"' AND (referencia='' OR referencia is null))>=total,'1','0') "+
                    "WHERE id_pedido='"+escapa_texto(reg_data[1])+"'";
                // Sums payments with empty or null referencia, rounds, and compares with the order
                // total: 50.40 and 49.70 sum to 100.10, round to 100 and mark a 100 total as paid
                // ('1'); with no such payments the sum is NULL and the flag is '0'. It runs on the
                // destination with column 1, the destination order id.
                respuesta_actualizar=conecta.actualiza(sql,conexion_insertar).split("~");
                if(!"ok".equals(respuesta_actualizar[0])){
                    try{
                        conexion_extraer.rollback();
                        conexion_insertar.rollback();
                    }catch(Exception rb){return "Error al hacer rollback"+rb;}
                    return "Error al actualizar el estatus de la venta de acuerdo a los pagos!!!"+respuesta_actualizar[0];
                }//fin if
                try{
                    // Each payment, its source mark and the order's flag are committed on both
                    // sides before the next payment.
                    conexion_extraer.commit();
                    conexion_insertar.commit();
                }catch(Exception cm){return "Error al hacer commit "+cm;}
                avance_barra=Math.round(fraccion*i);
                if("linea".equals(flag)){
                    info.reg_sinc_li_barra_pag.setValue(avance_barra);
                }else if("local".equals(flag)){
                    info.reg_sinc_lo_barra_pag.setValue(avance_barra);
                }//Fin if
            }//Fin for
        }//Fin
        return respuesta;
    }//Fin sincroniza_pagos(String flag)
    
    /**
     * Copies returns with their lines and refund payments. Each header is inserted with
     * id_equivalente set to the source id and the order mapped through the order's id_equivalente.
     * Its lines and payments follow under the new destination id, then the source header stores
     * that id and both sides commit per return.
     */
    public String sincroniza_devoluciones(String flag)throws SQLException{
        int id_equivalente=0,id_origen=0,avance_barra=0;
        float fraccion=100;
        String respuesta="ok",sql="",datos_consulta="",consulta_detalle="",consulta_aux="";
        if("linea".equals(flag)){
            conexion_extraer=conexion_linea;
            conexion_insertar=conexion_local;
        }else if("local".equals(flag)){
            conexion_extraer=conexion_local;
            conexion_insertar=conexion_linea;
        }//Fin else
        // Empty or null observaciones become '-', and the user is mapped to its id on the other
        // database through id_equivalente.
        sql="SELECT d.id_devolucion,u.id_equivalente as usuario,d.fecha,d.hora,p.id_equivalente,d.folio,IF(d.es_externo=1,'1','0')as es_externo,d.status,"+
            "IF(d.observaciones IS NULL OR d.observaciones='','-',d.observaciones) as observaciones,d.tipo_sistema,d.id_status_agrupacion "+
            "FROM ec_devolucion d LEFT JOIN ec_pedidos p ON d.id_pedido=p.id_pedido LEFT JOIN sys_users u ON d.id_usuario=u.id_usuario WHERE d.id_equivalente=0  "+
            "AND d.id_sucursal="+id_sucursal;
        datos_consulta=conecta.consultar(sql,conexion_extraer,"Devoluciones");
        if("error".equals(datos_consulta)){
            return "Error al consultar las devoluciones sin sincronizar:\n"+sql;
        }//Fin if
        String[] reg=datos_consulta.split("°");
        if("0".equals(reg[0])){
            if("linea".equals(flag)){
                info.reg_sinc_li_barra_dev.setValue(100);
            }else if("local".equals(flag)){
                info.reg_sinc_lo_barra_dev.setValue(100);
            }//Fin else
            return "ok";
        }//Fin if
        fraccion=100/reg.length;
        for(int i=0;i<reg.length;i++){
            String[] reg_data=reg[i].split("~");
            // The source id is kept here because reg_data is reused for the detail rows below,
            // after which the header columns are gone.
            id_origen=Integer.parseInt(reg_data[0]);
            sql="INSERT INTO ec_devolucion SET id_devolucion=null,id_equivalente="+valida_numero(reg_data[0])+",id_usuario="+valida_numero(reg_data[1])+",id_sucursal="+id_sucursal+","+
                "fecha='"+escapa_texto(reg_data[2])+"',hora='"+escapa_texto(reg_data[3])+"',id_pedido="+valida_numero(reg_data[4])+",folio='"+escapa_texto(reg_data[5])+"',es_externo='"+escapa_texto(reg_data[6])+"',"+
                "status='"+escapa_texto(reg_data[7])+"',observaciones='"+escapa_texto(reg_data[8])+"',tipo_sistema="+valida_numero(reg_data[9])+",id_status_agrupacion="+valida_numero(reg_data[10]);
            String[] respuesta_insertar=conecta.inserta(sql,conexion_insertar).split("~");
            if(!"ok".equals(respuesta_insertar[0])){
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception rb){return "Error al hacer rollback"+rb;}
                return "Error al insertar la cabecera de la devolución!!!"+respuesta_insertar[0];
            }else{id_equivalente=Integer.parseInt(respuesta_insertar[1]);}
            sql="SELECT id_producto,cantidad FROM ec_devolucion_detalle WHERE id_devolucion="+valida_numero(reg_data[0]);
            consulta_detalle=conecta.consultar(sql,conexion_extraer,"Detalle de Devolución");
            if("error".equals(consulta_detalle)){
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception rb){return "Error al hacer rollback"+rb;}
                return "Error al consultar el detalle de la devolución :\n"+sql;
            }else{
                // From here on reg_data holds detail rows, not the header.
                reg_data=consulta_detalle.split("°");
                if(!"0".equals(reg_data[0])){
                    for(int j=0;j<reg_data.length;j++){
                        String[] reg_data_detalle=reg_data[j].split("~");
                        // Lines go under the destination header id.
                        sql="INSERT INTO ec_devolucion_detalle SET id_devolucion_detalle=null,id_devolucion="+id_equivalente+",id_producto="+valida_numero(reg_data_detalle[0])+","+
                            "cantidad="+valida_numero(reg_data_detalle[1]);
                        respuesta_insertar=conecta.inserta(sql,conexion_insertar).split("~");
                        if(!"ok".equals(respuesta_insertar[0])){
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception rb){return "Error al hacer rollback"+rb;}
                            return "Error al insertar el detalle de la devolución!!!"+respuesta_insertar[0];
                        }//fin if
                    }//fin for detalle de devoluciones
                }//Fin if 0 devolucion
            }//Fin else
            //Consultamos los pagos de la devolución para insertarlos en el destino
            sql="SELECT dp.id_tipo_pago,dp.monto,dp.referencia,IF(dp.es_externo=1,'1','0') as es_externo,dp.fecha,dp.hora,IF(dp.id_cajero=0,0,"
                    + "(SELECT u.id_equivalente FROM sys_users u WHERE u.id_usuario=dp.id_cajero)) FROM ec_devolucion_pagos dp WHERE dp.id_devolucion="+id_origen;
            // Payments are read by id_origen, the saved source id; a cashier of 0 stays 0, and any
            // other is mapped through a subquery on the user's id_equivalente.
            consulta_aux=conecta.consultar(sql,conexion_extraer,"Pagos de Devolución");
            if("error".equals(consulta_aux)){
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                    return "Error al consultar el pago de la Devolución!!!";
                }catch(Exception rb){return "Error al hacer rollback"+rb;}
            }else{
                String[] reg_aux=consulta_aux.split("°");
                if(!"0".equals(reg_aux[0])){
                    for(int k=0;k<reg_aux.length;k++){
                        String[] reg_data_aux=reg_aux[k].split("~");
                        // Payments also go under the destination header id.
                        sql="INSERT INTO ec_devolucion_pagos SET id_devolucion_pago=null,id_devolucion="+id_equivalente+",id_tipo_pago="+valida_numero(reg_data_aux[0])+","+
                            "monto="+valida_numero(reg_data_aux[1])+",referencia='"+escapa_texto(reg_data_aux[2])+"',es_externo='"+escapa_texto(reg_data_aux[3])+"',fecha='"+escapa_texto(reg_data_aux[4])+"',hora='"+escapa_texto(reg_data_aux[5])+"',id_cajero='"+escapa_texto(reg_data_aux[6])+"'";
                        respuesta_insertar=conecta.inserta(sql,conexion_insertar).split("~");
                        if(!"ok".equals(respuesta_insertar[0])){
                            try{
                                conexion_extraer.rollback();
                                conexion_insertar.rollback();
                            }catch(Exception rb){return "Error al hacer rollback"+rb;}
                            return "Error al insertar pagos de Devolución!!!\n"+sql+"\n";
                        }//FIn if
                    }//Fin for
                }//Fin if
            }//Fin else del pago de la devolución
            // With the destination id stored, the source return drops out of the id_equivalente=0
            // query once committed.
            sql="UPDATE ec_devolucion set id_equivalente="+id_equivalente+" WHERE id_devolucion="+id_origen+" AND id_sucursal="+id_sucursal;
            String[] respuesta_actualizar=conecta.actualiza(sql,conexion_extraer).split("~");
            if(!"ok".equals(respuesta_actualizar[0])){
                try{
                    conexion_extraer.rollback();
                    conexion_insertar.rollback();
                }catch(Exception rb){return "Error al hacer rollback"+rb;}
                return "Error al actualizar el id equivalente de la devolución!!"+respuesta_actualizar[0];
            }//fin if
            //Si todo resulto correctamente en esta devolucion hacemos el commit
            try{
                // Header, lines, payments and source mark are committed together for each return.
                conexion_extraer.commit();
                conexion_insertar.commit();
            }catch(Exception cm){return "Error al hacer commit"+cm;}
            avance_barra=Math.round(fraccion*i);
            if("linea".equals(flag)){
                info.reg_sinc_li_barra_dev.setValue(avance_barra);
            }else if("local".equals(flag)){
                info.reg_sinc_lo_barra_dev.setValue(avance_barra);
            }//Fin else
        }//fin for de recorrido de devoluciones
        return respuesta;
    }//Fin devoluciones
    
    /**
     * Processes this branch's rows in the online sys_archivos_descarga with descargado=0, handing
     * each row's origin path, destination path and file name, in that order, to descarga_archivos.
     * A row whose call does not throw is marked descargado=1 and committed online; a row whose
     * call throws is printed and left unmarked, so it is tried again on the next pass.
     */
    public String proceso_archivos()throws IOException, SQLException{
        String respuesta="ok";
        tickets tk=new tickets();
        // Uses only the online connection, so the result does not depend on the direction the last
        // sync step left in the aliases.
        conexion_extraer=conexion_linea;
        String sql="SELECT id_archivo,nombre_archivo,ruta_origen,ruta_destino FROM sys_archivos_descarga WHERE descargado=0 AND id_sucursal="+id_sucursal;
        String[] resp=conecta.consultar(sql,conexion_extraer,"sincronizacion de archivos").split("°");
        // "0" means no files are pending.
        if("0".equals(resp[0])){return "ok";}else{
            System.out.println("si pasa!!!");
            for(int i=0;i<resp.length;i++){
                String[] resp_2=resp[i].split("~");
                System.out.println("");
                try{
                    tk.descarga_archivos(resp_2[2],resp_2[3],resp_2[1]);
                }catch(Exception e){System.out.println("Catch descarga archivos: "+e);continue;}//No se marca como descargado: se intenta en la siguiente vuelta
                // Reached only when descarga_archivos returned without throwing.
                sql="UPDATE sys_archivos_descarga SET descargado=1 WHERE id_archivo="+valida_numero(resp_2[0]);
                conecta.actualiza(sql,conexion_extraer);
                try{
                    // Each file's mark is committed on its own, so a later failure does not undo
                    // earlier marks.
                    conexion_extraer.commit();
                }catch(Exception cm){return "Error al hacer commit "+cm;
                }//Fin catch
            }//Fin for
        }//Fin else
        return respuesta;
    }//Fin proceso_archivos
}//Fin_classs
