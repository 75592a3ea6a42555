/*
 * Shared JUnit 5 base for both modules' procesosTest classes. Before each test it drops and
 * recreates two MariaDB databases on localhost from the schema file named by the "esquema" system
 * property, writes conexion.properties pointing at them and asks the subclass for its procesos;
 * after each test it closes every Connection and disposes every Window held in that object's
 * declared fields. Helpers run SQL directly on either database, read results as text, poll
 * conditions and call sync methods by name through reflection, so the base works with either
 * module's procesos through Object. Most tests seed rows, call one method with the "linea" or
 * "local" flag and compare both databases.
 */
package lorvebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import formularios.infoSinccronizacion;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.StringJoiner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*Casos que comparten las dos partes: cada parte los corre sobre su propio procesos (su procesosTest),
 unido a conexion_doble como lo une el programa, sobre las bases de prueba rehechas desde db/esquema.sql*/
public abstract class sincronizacion_comun {
    /**
     * LOCAL stands for the branch database and LINEA for the online one; ajustes writes them as
     * local.url and linea.url.
     */
    static final String LOCAL="lorvebex_prueba_local",LINEA="lorvebex_prueba_linea";
    /**
     * Relative, so the file lands in the working directory, which is where the 002 procesos looks
     * for it.
     */
    static final Path AJUSTES=Paths.get("conexion.properties");
    Object proceso;

    //Crea el procesos de la parte con AJUSTES y la sucursal 1
    abstract Object crea_proceso() throws Exception;

    @BeforeEach
    void prepara() throws Exception{
        // The schema is split at every ";", so no statement in it may contain a semicolon; blank
        // pieces, such as the text after the last ";", are skipped.
        String esquema=Files.readString(Paths.get(System.getProperty("esquema")));
        // An empty database name gives a server connection without a default schema, needed to
        // drop and create both databases.
        try(Connection c=conecta("");Statement st=c.createStatement()){
            for(String base:new String[]{LOCAL,LINEA}){
                st.execute("DROP DATABASE IF EXISTS "+base);
                st.execute("CREATE DATABASE "+base);
                st.execute("USE "+base);
                for(String tabla:esquema.split(";")){
                    if(!tabla.isBlank()){st.execute(tabla);}
                }
            }
        }
        ajustes(AJUSTES,"lorvebex","lorvebex");
        proceso=crea_proceso();
    }//Fin prepara

    @AfterEach
    void cierra() throws Exception{
        // Only fields declared by the concrete procesos class are visited; null fields fail both
        // instanceof checks and are skipped.
        for(Field campo:proceso.getClass().getDeclaredFields()){
            campo.setAccessible(true);
            Object valor=campo.get(proceso);
            if(valor instanceof Connection){((Connection)valor).close();}
            if(valor instanceof Window){((Window)valor).dispose();}
        }
    }//Fin cierra

    static Connection conecta(String base) throws SQLException{
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/"+base+"?sessionVariables=sql_mode=''","lorvebex","lorvebex");
    }

    /**
     * Keys follow what conexion_doble reads as base+".url", ".usuario" and ".password"; a password
     * other than lorvebex makes that side's conecta return null instead of a connection.
     */
    static Path ajustes(Path archivo,String password_local,String password_linea) throws Exception{
        return Files.writeString(archivo,"local.url=jdbc:mariadb://localhost:3306/"+LOCAL+"?sessionVariables=sql_mode=''\n"
                +"local.usuario=lorvebex\nlocal.password="+password_local+"\n"
                +"linea.url=jdbc:mariadb://localhost:3306/"+LINEA+"?sessionVariables=sql_mode=''\n"
                +"linea.usuario=lorvebex\nlinea.password="+password_linea+"\n");
    }

    static void ejecuta(String base,String... sqls) throws SQLException{
        // Each call opens and closes its own autocommit connection, so seeded rows are committed
        // before procesos reads them.
        try(Connection c=conecta(base);Statement st=c.createStatement()){
            for(String sql:sqls){st.execute(sql);}
        }
    }

    //Filas unidas por "|" y columnas por ","
    static String consulta(String base,String sql) throws SQLException{
        // No rows gives "" and SQL NULL appears as "null"; two rows with one column each, 1 and 2,
        // give "1|2".
        try(Connection c=conecta(base);ResultSet rs=c.createStatement().executeQuery(sql)){
            StringJoiner filas=new StringJoiner("|");
            while(rs.next()){
                StringJoiner columnas=new StringJoiner(",");
                for(int i=1;i<=rs.getMetaData().getColumnCount();i++){columnas.add(rs.getString(i));}
                filas.add(columnas.toString());
            }
            return filas.toString();
        }
    }

    interface condicion{boolean cumple() throws Exception;}

    /**
     * Returns false after 100 tries 200 ms apart, about 20 seconds, so assertTrue reports the
     * timeout; an exception in the condition ends the wait at once.
     */
    static boolean espera(condicion c) throws Exception{
        for(int i=0;i<100;i++){
            if(c.cumple()){return true;}
            Thread.sleep(200);
        }
        return false;
    }

    static String cliente(String nombre,int sucursal){
        return "INSERT INTO ec_clientes SET nombre='"+nombre+"',id_sucursal="+sucursal;
    }

    /**
     * Builds a pending entry for ec_pedidos_validacion_usuarios keyed by id_pedido_validacion; the
     * tests pair tipo 1, 2 and 3 with INSERT, UPDATE and DELETE and join several statements with
     * "___". The text goes inside single quotes, so it can't contain one.
     */
    static String registro(int sucursal,int id_registro,int tipo,int id_unico,int regresa_id,String instruccion){
        return "INSERT INTO ec_sincronizacion_registros SET id_sucursal="+sucursal+",tabla='ec_pedidos_validacion_usuarios',id_registro="+id_registro
                +",tipo="+tipo+",id_unico="+id_unico+",regresa_id_equivalente="+regresa_id+",campo_llave='id_pedido_validacion',instruccion_sql='"+instruccion+"'";
    }

    //Llama al método de sincronización de procesos con el flag, si lo lleva
    String sincroniza(String metodo,String... flag) throws Exception{
        // getMethod finds only public methods; unwrapping InvocationTargetException lets the test
        // see procesos's own exception instead of the reflective wrapper.
        try{
            if(flag.length==0){return (String)proceso.getClass().getMethod(metodo).invoke(proceso);}
            return (String)proceso.getClass().getMethod(metodo,String.class).invoke(proceso,flag[0]);
        }catch(InvocationTargetException e){
            throw (Exception)e.getCause();
        }
    }

    @Test
    void inicio_sincroniza_al_momento_y_cada_intervalo(@TempDir Path carpeta) throws Exception{
        // intervalo_sinc 1 gives a very short interval, so a second round follows soon after the
        // first.
        ejecuta(LOCAL,"INSERT INTO sys_sucursales SET id_sucursal=1,nombre='Centro',intervalo_sinc=1,acceso=1");
        ejecuta(LINEA,cliente("Ana",1));
        Path ruta=ajustes(carpeta.resolve("conexion.properties"),"lorvebex","lorvebex");
        // Runs the real main in a separate JVM with the same classpath, the temp folder as working
        // directory and the settings path as argument, which covers both mains: 001 takes the
        // argument and 002 finds conexion.properties in that folder.
        Process programa=new ProcessBuilder(Paths.get(System.getProperty("java.home"),"bin","java").toString(),
                "-cp",System.getProperty("java.class.path"),"lorvebex.Lorvebex",ruta.toString())
                .directory(carpeta.toFile()).redirectErrorStream(true).redirectOutput(carpeta.resolve("salida.log").toFile()).start();
        try{
            assertTrue(espera(()->"Ana".equals(consulta(LOCAL,"SELECT nombre FROM ec_clientes"))));
            ejecuta(LINEA,cliente("Beto",1));
            // The second client, added after start, only arrives through a later timed round.
            assertTrue(espera(()->"Ana|Beto".equals(consulta(LOCAL,"SELECT nombre FROM ec_clientes"))));
        }finally{
            // Destroying and waiting keeps the child process from touching the databases during
            // the next test.
            programa.destroy();
            programa.waitFor();
        }
    }

    @Test
    void inicio_sin_conexion_muestra_el_aviso() throws Exception{
        ajustes(AJUSTES,"mala","mala");
        // Calls main in this JVM with both passwords wrong; main returns after showing the window
        // with the warning.
        Class.forName("lorvebex.Lorvebex").getMethod("main",String[].class).invoke(null,(Object)new String[]{AJUSTES.toString()});
        infoSinccronizacion ventana=(infoSinccronizacion)Arrays.stream(Frame.getFrames())
                .filter(f->f instanceof infoSinccronizacion&&f.isVisible()).findFirst().orElseThrow();
        assertTrue(ventana.notification_sync.isVisible());
        ventana.dispose();
    }

    @Test
    void registros_de_linea_aplican_cada_tipo_solo_de_la_sucursal() throws Exception{
        ejecuta(LOCAL,"INSERT INTO ec_pedidos_validacion_usuarios(id_pedido_validacion,piezas_validadas) VALUES(8,1),(9,1),(10,1)");
        ejecuta(LINEA,
                registro(1,7,1,1,0,"INSERT INTO ec_pedidos_validacion_usuarios SET id_pedido_validacion=7,piezas_validadas=5"
                        +"___UPDATE ec_pedidos_validacion_usuarios SET sincronizar=0 WHERE id_pedido_validacion=7"),
                registro(1,8,1,1,0,"INSERT INTO ec_pedidos_validacion_usuarios SET id_pedido_validacion=8,piezas_validadas=6"
                        +"___UPDATE ec_pedidos_validacion_usuarios SET sincronizar=0 WHERE id_pedido_validacion=8"),
                registro(1,9,2,0,0,"UPDATE ec_pedidos_validacion_usuarios SET piezas_validadas=3 WHERE id_pedido_validacion=9"),
                registro(1,10,3,0,0,"DELETE FROM ec_pedidos_validacion_usuarios WHERE id_pedido_validacion=10"),
                registro(2,9,3,0,0,"DELETE FROM ec_pedidos_validacion_usuarios WHERE id_pedido_validacion=9"));
        assertEquals("ok",sincroniza("sincroniza_registros","linea"));
        // Expected: 7 and 8 end with 5 and 6 and sincronizar 0, 9 updated to 3 keeps its
        // sincronizar 1, and 10 is deleted.
        assertEquals("7,5,0|8,6,0|9,3,1",consulta(LOCAL,"SELECT id_pedido_validacion,piezas_validadas,sincronizar FROM ec_pedidos_validacion_usuarios"));
        // Only branch 2's entry is left in line, so the applied branch 1 entries were removed and
        // branch 2's was not run.
        assertEquals("2",consulta(LINEA,"SELECT id_sucursal FROM ec_sincronizacion_registros"));
    }

    @Test
    void registros_locales_regresan_su_id_equivalente() throws Exception{
        ejecuta(LINEA,"INSERT INTO ec_pedidos_validacion_usuarios SET piezas_validadas=0");
        ejecuta(LOCAL,"INSERT INTO ec_pedidos_validacion_usuarios SET id_pedido_validacion=5,piezas_validadas=2",
                registro(-1,5,1,0,1,"INSERT INTO ec_pedidos_validacion_usuarios SET piezas_validadas=2"
                        +"___UPDATE ec_pedidos_validacion_usuarios SET sincronizar=0 WHERE piezas_validadas=2"),
                registro(1,5,3,0,0,"DELETE FROM ec_pedidos_validacion_usuarios"));
        assertEquals("ok",sincroniza("sincroniza_registros","local"));
        // Line already had row 1, so the insert becomes row 2, and that id is expected in local
        // row 5's id_equivalente.
        assertEquals("1,0,1|2,2,0",consulta(LINEA,"SELECT id_pedido_validacion,piezas_validadas,sincronizar FROM ec_pedidos_validacion_usuarios"));
        assertEquals("5,2,0",consulta(LOCAL,"SELECT id_pedido_validacion,id_equivalente,sincronizar FROM ec_pedidos_validacion_usuarios"));
        assertEquals("1",consulta(LOCAL,"SELECT id_sucursal FROM ec_sincronizacion_registros"));
    }

    @Test
    void clientes_de_la_sucursal_pasan_a_local() throws Exception{
        ejecuta(LINEA,cliente("Ana",1),cliente("Otra",2),cliente("Beto",1));
        assertEquals("ok",sincroniza("sincroniza_clientes","linea"));
        // Branch 1 clients arrive with their line ids 1 and 3 as id_equivalente; line gets local
        // ids 1 and 2 back, and the branch 2 client keeps 0.
        assertEquals("1,Ana,1,1|2,Beto,3,1",consulta(LOCAL,"SELECT id_cliente,nombre,id_equivalente,id_sucursal FROM ec_clientes"));
        assertEquals("1|0|2",consulta(LINEA,"SELECT id_equivalente FROM ec_clientes"));
    }

    @Test
    void consulta_fallida_regresa_su_mensaje() throws Exception{
        // Dropping these line columns makes the pending client query and the pending record query
        // fail.
        ejecuta(LINEA,cliente("Ana",1),"ALTER TABLE ec_clientes DROP COLUMN telefono_2","ALTER TABLE ec_sincronizacion_registros DROP COLUMN descripcion");
        assertTrue(sincroniza("sincroniza_clientes","linea").startsWith("Error al consultar los clientes pendientes de sincronizar"));
        // Empty because nothing reached local after the failed query.
        assertEquals("",consulta(LOCAL,"SELECT nombre FROM ec_clientes"));
        assertTrue(sincroniza("sincroniza_registros","linea").startsWith("Error al consultar los registros de sincronización pendientes"));
    }

    @Test
    void venta_nueva_pasa_con_su_detalle() throws Exception{
        // Sale 3 uses client 2 and user 4, whose line ids are their id_equivalente values 20 and
        // 40.
        ejecuta(LOCAL,"INSERT INTO sys_users SET id_usuario=4,id_equivalente=40",
                "INSERT INTO ec_clientes SET id_cliente=2,id_equivalente=20,id_sucursal=1",
                "INSERT INTO ec_pedidos SET id_pedido=3,folio_nv='A3',id_cliente=2,id_usuario=4,total=150,id_sucursal=1",
                "INSERT INTO ec_pedidos_detalle SET id_pedido_detalle=5,id_pedido=3,id_producto=7,cantidad=1",
                "INSERT INTO ec_pedidos_detalle SET id_pedido_detalle=6,id_pedido=3,id_producto=8,cantidad=2",
                "INSERT INTO ec_pedidos SET id_pedido=4,folio_nv='B4',total=90,id_sucursal=2");//de otra sucursal: no pasa
        assertEquals("ok",sincroniza("sincroniza_ventas","local"));
        // The header arrives as line sale 1 with the mapped client and user and id_equivalente 3;
        // both details point to line sale 1.
        assertEquals("1,A3,20,40,150.00,3",consulta(LINEA,"SELECT id_pedido,folio_nv,id_cliente,id_usuario,total,id_equivalente FROM ec_pedidos"));
        assertEquals("1,7,1.00|1,8,2.00",consulta(LINEA,"SELECT id_pedido,id_producto,cantidad FROM ec_pedidos_detalle"));
        assertEquals("1|0",consulta(LOCAL,"SELECT id_equivalente FROM ec_pedidos"));
    }

    @Test
    void venta_modificada_se_actualiza_y_reemplaza_su_detalle() throws Exception{
        //La venta 4 ya llegó al destino pero el origen no quedó marcado ni modificado
        ejecuta(LOCAL,"INSERT INTO ec_pedidos SET id_pedido=3,total=200,id_sucursal=1,modificado=1,id_equivalente=1",
                "INSERT INTO ec_pedidos_detalle SET id_pedido=3,id_producto=9,cantidad=4",
                "INSERT INTO ec_pedidos SET id_pedido=4,total=80,id_sucursal=1",
                "INSERT INTO ec_pedidos_detalle SET id_pedido=4,id_producto=6,cantidad=2");
        ejecuta(LINEA,"INSERT INTO ec_pedidos SET id_pedido=1,total=150,id_sucursal=1,id_equivalente=3",
                "INSERT INTO ec_pedidos_detalle SET id_pedido=1,id_producto=7,cantidad=1",
                "INSERT INTO ec_pedidos SET id_pedido=2,total=50,id_sucursal=1,id_equivalente=4",
                "INSERT INTO ec_pedidos_detalle SET id_pedido=2,id_producto=5,cantidad=1");
        assertEquals("ok",sincroniza("sincroniza_ventas","local"));
        // Both line sales are expected updated, with no third row and modificado 0; each detail
        // list is replaced by the local one.
        assertEquals("1,200.00,0|2,80.00,0",consulta(LINEA,"SELECT id_pedido,total,modificado FROM ec_pedidos"));
        assertEquals("1,9|2,6",consulta(LINEA,"SELECT id_pedido,id_producto FROM ec_pedidos_detalle"));
        // Local sale 4 learns its line id 2 from the existing row, and both local sales end with
        // modificado 0.
        assertEquals("0,1|0,2",consulta(LOCAL,"SELECT modificado,id_equivalente FROM ec_pedidos"));
    }

    @Test
    void venta_con_detalle_fallido_regresa_mensaje_y_revierte_ambos_lados() throws Exception{
        ejecuta(LOCAL,"INSERT INTO ec_pedidos SET id_pedido=3,total=150,id_sucursal=1",
                "INSERT INTO ec_pedidos_detalle SET id_pedido=3,id_producto=7,cantidad=1",cliente("Ana",1));
        // Without es_externo in line the detail insert fails after the header insert already
        // succeeded.
        ejecuta(LINEA,"ALTER TABLE ec_pedidos_detalle DROP COLUMN es_externo");
        String respuesta=sincroniza("sincroniza_ventas","local");
        assertTrue(respuesta.startsWith("Error al insertar el detalle de la venta")&&respuesta.contains("es_externo"),respuesta);
        //El siguiente trabajo hace commit en las mismas conexiones
        assertEquals("ok",sincroniza("sincroniza_clientes","local"));
        // The committed state has no line header and local id_equivalente 0, so both sides were
        // rolled back.
        assertEquals("0",consulta(LINEA,"SELECT COUNT(*) FROM ec_pedidos"));
        assertEquals("0",consulta(LOCAL,"SELECT id_equivalente FROM ec_pedidos"));
    }

    @Test
    void pago_que_cubre_el_total_marca_la_venta_pagada() throws Exception{
        ejecuta(LOCAL,"INSERT INTO ec_pedidos SET id_pedido=3,total=100,id_sucursal=1,id_equivalente=1",
                "INSERT INTO ec_pedido_pagos SET id_pedido_pago=4,id_pedido=3,monto=100,referencia=''");
        ejecuta(LINEA,"INSERT INTO ec_pedidos SET id_pedido=1,total=100,id_sucursal=1,id_equivalente=3");
        assertEquals("ok",sincroniza("sincroniza_pagos","local"));
        assertEquals("1,100.00,4",consulta(LINEA,"SELECT id_pedido,monto,id_equivalente FROM ec_pedido_pagos"));
        // The line sale is flagged pagado 1, and the payment hangs from line sale 1 with local id
        // 4 as id_equivalente.
        assertEquals("1",consulta(LINEA,"SELECT pagado FROM ec_pedidos"));
        assertEquals("1",consulta(LOCAL,"SELECT id_equivalente FROM ec_pedido_pagos"));
    }

    @Test
    void devolucion_pasa_con_su_detalle_y_pagos() throws Exception{
        ejecuta(LOCAL,"INSERT INTO sys_users SET id_usuario=4,id_equivalente=40",
                "INSERT INTO ec_pedidos SET id_pedido=3,id_equivalente=1,id_sucursal=1",
                "INSERT INTO ec_pedidos_detalle SET id_pedido_detalle=5,id_pedido=3,id_equivalente=11",
                "INSERT INTO ec_devolucion SET id_devolucion=2,id_usuario=4,id_pedido=3,folio='D2',id_sucursal=1,tipo_sistema=1,id_status_agrupacion=1",
                "INSERT INTO ec_devolucion_detalle SET id_devolucion=2,id_producto=7,cantidad=1,id_pedido_detalle=5,id_proveedor_producto=3",
                "INSERT INTO ec_devolucion_pagos SET id_devolucion=2,monto=50,referencia='r'");
        assertEquals("ok",sincroniza("sincroniza_devoluciones","local"));
        // User 4 maps to 40 and sale 3 to its equivalent 1; the devolution becomes line row 1 with
        // back reference 2.
        assertEquals("1,40,1,D2,2",consulta(LINEA,"SELECT id_devolucion,id_usuario,id_pedido,folio,id_equivalente FROM ec_devolucion"));
        assertEquals("1,7,1.00",consulta(LINEA,"SELECT id_devolucion,id_producto,cantidad FROM ec_devolucion_detalle"));
        // Detail and payment both hang from line devolution 1.
        assertEquals("1,50.00",consulta(LINEA,"SELECT id_devolucion,monto FROM ec_devolucion_pagos"));
        assertEquals("1",consulta(LOCAL,"SELECT id_equivalente FROM ec_devolucion"));
    }

    @Test
    void movimiento_de_almacen_pasa_con_su_detalle() throws Exception{
        ejecuta(LOCAL,"INSERT INTO ec_movimiento_almacen SET id_movimiento_almacen=2,id_tipo_movimiento=1,id_sucursal=1,"
                        +"fecha='2026-12-01',hora='10:00:00',id_almacen=1,status_agrupacion=1",
                "INSERT INTO ec_movimiento_detalle SET id_movimiento_almacen_detalle=3,id_movimiento=2,id_producto=7,cantidad=5",
                "INSERT INTO ec_movimiento_detalle SET id_movimiento_almacen_detalle=4,id_movimiento=2,id_producto=8,cantidad=1,id_proveedor_producto=9",
                "INSERT INTO ec_movimiento_almacen SET id_movimiento_almacen=5,id_tipo_movimiento=1,id_sucursal=1,"//sin detalle
                        +"fecha='2026-12-02',hora='11:00:00',id_almacen=1,status_agrupacion=1");
        assertEquals("ok",sincroniza("sincroniza_m_a","local"));
        // Movement 5, which has no detail, still passes; both headers keep branch and date and
        // point back to local ids 2 and 5.
        assertEquals("1,1,2026-12-01,2|2,1,2026-12-02,5",consulta(LINEA,"SELECT id_movimiento_almacen,id_sucursal,fecha,id_equivalente FROM ec_movimiento_almacen"));
        assertEquals("1,7,5.00|1,8,1.00",consulta(LINEA,"SELECT id_movimiento,id_producto,cantidad FROM ec_movimiento_detalle"));
        assertEquals("1|2",consulta(LOCAL,"SELECT id_equivalente FROM ec_movimiento_almacen"));
    }

    @Test
    void archivo_pendiente_se_descarga(@TempDir Path carpeta) throws Exception{
        Path origen=Files.createDirectory(carpeta.resolve("origen"));
        Files.writeString(origen.resolve("ticket.txt"),"venta 3");
        Path destino=carpeta.resolve("destino");
        // Each name becomes a pending row for branch 1 with the same file URI folder as origin and
        // the temp destination.
        for(String nombre:new String[]{"falta.txt","ticket.txt"}){//falta.txt no está en el origen: queda pendiente
            ejecuta(LINEA,"INSERT INTO sys_archivos_descarga SET nombre_archivo='"+nombre+"',ruta_origen='"+origen.toUri()
                    +"',ruta_destino='"+destino+"',id_sucursal=1");
        }
        // Takes no flag; the result is expected "ok" even though one file can't be fetched.
        assertEquals("ok",sincroniza("proceso_archivos"));
        assertEquals("venta 3",Files.readString(destino.resolve("ticket.txt")));
        // The missing file keeps descargado 0 and stays pending, while the copied one is marked 1.
        assertEquals("0|1",consulta(LINEA,"SELECT descargado FROM sys_archivos_descarga"));
    }
}//Fin clase
