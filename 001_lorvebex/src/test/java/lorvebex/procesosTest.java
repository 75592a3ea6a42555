/*
 * Runs the shared cases of sincronizacion_comun against this module's procesos, built from the
 * AJUSTES path, and adds checks for what only this module carries over: equivalent ids on sale and
 * movement details, sale validations, per provider product movements, and the timer round that
 * retries when a database can't be reached. Most tests seed rows straight into the two test
 * databases, call one sync method with the "local" flag and read both databases back, rows joined
 * by "|" and columns by ",". The field p holds the same object the base keeps in proceso, typed so
 * the methods here are called directly.
 */
package lorvebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.function.LongSupplier;
import javax.swing.JDialog;
import org.junit.jupiter.api.Test;

//Los casos de sincronizacion_comun sobre el procesos de 001, más lo que solo 001 sincroniza
class procesosTest extends sincronizacion_comun {
    /**
     * Same instance crea_proceso returns; cierra in the base closes its Connection fields and
     * disposes its windows after each test.
     */
    procesos p;

    @Override
    Object crea_proceso() throws Exception{
        // The path makes procesos read the settings file prepara just wrote; branch 1 matches the
        // id_sucursal the seeded rows use, so rows of other branches are expected to stay behind.
        p=new procesos(AJUSTES.toString());
        p.id_sucursal=1;
        return p;
    }

    @Override
    @Test
    void venta_nueva_pasa_con_su_detalle() throws Exception{
        // After the inherited checks, each side points to the other's keys: line details get the
        // local ids 5 and 6, and local details get the line ids 1 and 2.
        super.venta_nueva_pasa_con_su_detalle();
        assertEquals("5|6",consulta(LINEA,"SELECT id_equivalente FROM ec_pedidos_detalle"));
        assertEquals("1|2",consulta(LOCAL,"SELECT id_equivalente FROM ec_pedidos_detalle"));
    }

    @Override
    @Test
    void devolucion_pasa_con_su_detalle_y_pagos() throws Exception{
        super.devolucion_pasa_con_su_detalle_y_pagos();
        // The line detail carries 11, the id_equivalente of local sale detail 5, not the local id
        // itself, plus provider product 3.
        assertEquals("11,3",consulta(LINEA,"SELECT id_pedido_detalle,id_proveedor_producto FROM ec_devolucion_detalle"));
    }

    @Override
    @Test
    void movimiento_de_almacen_pasa_con_su_detalle() throws Exception{
        super.movimiento_de_almacen_pasa_con_su_detalle();
        // The first detail had no provider product, so null is expected in line; the second keeps
        // 9, and the local details receive line ids 1 and 2.
        assertEquals("3,null|4,9",consulta(LINEA,"SELECT id_equivalente,id_proveedor_producto FROM ec_movimiento_detalle"));
        assertEquals("1|2",consulta(LOCAL,"SELECT id_equivalente FROM ec_movimiento_detalle"));
    }

    @Test
    void pago_sin_conteo_de_su_venta_regresa_mensaje() throws Exception{
        ejecuta(LOCAL,"INSERT INTO ec_pedidos SET id_pedido=3,total=100,id_sucursal=1,id_equivalente=1",
                "INSERT INTO ec_pedido_pagos SET id_pedido=3,monto=100");
        // Without id_sucursal in the line ec_pedidos the lookup of the payment's sale header
        // fails, and the message is expected as the return value, not as an exception.
        ejecuta(LINEA,"ALTER TABLE ec_pedidos DROP COLUMN id_sucursal");
        assertTrue(p.sincroniza_pagos("local").startsWith("Error al consultar si existe la cabecera de venta"));
    }

    @Test
    void validacion_de_venta_pasa_cuando_su_detalle_ya_paso() throws Exception{
        // Validation 2 points to detail 5 (equivalent 11) and user 4 (equivalent 40); validation 3
        // points to detail 6, which has no equivalent yet.
        ejecuta(LOCAL,"INSERT INTO sys_users SET id_usuario=4,id_equivalente=40",
                "INSERT INTO ec_pedidos_detalle SET id_pedido_detalle=5,id_equivalente=11",
                "INSERT INTO ec_pedidos_detalle SET id_pedido_detalle=6",
                "INSERT INTO ec_pedidos_validacion_usuarios SET id_pedido_validacion=2,id_pedido_detalle=5,id_producto=7,id_proveedor_producto=3,"
                        +"piezas_validadas=2,piezas_devueltas=0,id_usuario=4,id_sucursal=1,fecha_alta='2026-12-01 10:00:00'",
                "INSERT INTO ec_pedidos_validacion_usuarios SET id_pedido_validacion=3,id_pedido_detalle=6,id_sucursal=1");
        assertEquals("ok",p.sincroniza_validaciones_ventas("local"));
        // Only validation 2 reaches line, as row 1 with 11, 40 and back reference 2; validation 3
        // is expected to keep id_equivalente 0 locally.
        assertEquals("1,11,7,3,2,40,2",consulta(LINEA,"SELECT id_pedido_validacion,id_pedido_detalle,id_producto,id_proveedor_producto,"
                +"piezas_validadas,id_usuario,id_equivalente FROM ec_pedidos_validacion_usuarios"));
        assertEquals("1|0",consulta(LOCAL,"SELECT id_equivalente FROM ec_pedidos_validacion_usuarios"));
    }

    @Test
    void movimiento_por_proveedor_producto_pasa() throws Exception{
        // Both rows hang from detail 3 (equivalent 30); only row 4 has validation 2 (equivalent
        // 20).
        ejecuta(LOCAL,"INSERT INTO ec_movimiento_detalle SET id_movimiento_almacen_detalle=3,id_equivalente=30",
                "INSERT INTO ec_pedidos_validacion_usuarios SET id_pedido_validacion=2,id_equivalente=20",
                "INSERT INTO ec_movimiento_detalle_proveedor_producto SET id_movimiento_detalle_proveedor_producto=4,id_movimiento_almacen_detalle=3,"
                        +"id_proveedor_producto=9,cantidad=5,fecha_registro='2026-12-01 10:00:00',id_sucursal=1,status_agrupacion=1,"
                        +"id_tipo_movimiento=1,id_almacen=1,id_pedido_validacion=2",
                "INSERT INTO ec_movimiento_detalle_proveedor_producto SET id_movimiento_detalle_proveedor_producto=5,id_movimiento_almacen_detalle=3,"
                        +"id_proveedor_producto=9,cantidad=1,fecha_registro='2026-12-01 11:00:00',id_sucursal=1,status_agrupacion=1,"
                        +"id_tipo_movimiento=1,id_almacen=1");//sin validación de venta
        assertEquals("ok",p.sincroniza_movimientos_proveedor_producto("local"));
        // The row without a validation is expected with null, not 0, in line; line rows keep the
        // local ids 4 and 5 and the local rows get 1 and 2.
        assertEquals("1,30,9,5.00,20,4|2,30,9,1.00,null,5",consulta(LINEA,"SELECT id_movimiento_detalle_proveedor_producto,id_movimiento_almacen_detalle,"
                +"id_proveedor_producto,cantidad,id_pedido_validacion,id_equivalente FROM ec_movimiento_detalle_proveedor_producto"));
        assertEquals("1|2",consulta(LOCAL,"SELECT id_equivalente FROM ec_movimiento_detalle_proveedor_producto"));
    }

    @Test
    void id_equivalente_de_detalle_fallido_revierte_venta_y_movimiento() throws Exception{
        // Triggers with this body raise SQLSTATE 45000 on every update of the local detail tables,
        // so writing id_equivalente back fails after the line inserts were already done.
        String falla=" FOR EACH ROW SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT='sin cambios'";
        ejecuta(LOCAL,"INSERT INTO ec_pedidos SET id_pedido=3,total=150,id_sucursal=1",
                "INSERT INTO ec_pedidos_detalle SET id_pedido=3,id_producto=7,cantidad=1",
                "INSERT INTO ec_movimiento_almacen SET id_movimiento_almacen=2,id_tipo_movimiento=1,id_sucursal=1,"
                        +"fecha='2026-12-01',hora='10:00:00',id_almacen=1,status_agrupacion=1",
                "INSERT INTO ec_movimiento_detalle SET id_movimiento=2,id_producto=7,cantidad=5",
                "CREATE TRIGGER falla_pd BEFORE UPDATE ON ec_pedidos_detalle"+falla,
                "CREATE TRIGGER falla_md BEFORE UPDATE ON ec_movimiento_detalle"+falla);
        assertTrue(p.sincroniza_ventas("local").startsWith("Error al actualizar el id equivalente del detalle de la venta"));
        assertTrue(p.sincroniza_m_a("local").startsWith("Error al actualizar el id equivalente del detalle de movimiento"));
        // Because this call commits on the same connections, the checks below prove the two failed
        // calls were rolled back: local headers keep 0 and line has no headers.
        assertEquals("ok",p.sincroniza_clientes("local"));//hace commit en las mismas conexiones
        assertEquals("0,0",consulta(LOCAL,"SELECT (SELECT id_equivalente FROM ec_pedidos),(SELECT id_equivalente FROM ec_movimiento_almacen)"));
        assertEquals("0,0",consulta(LINEA,"SELECT (SELECT COUNT(*) FROM ec_pedidos),(SELECT COUNT(*) FROM ec_movimiento_almacen)"));
    }

    @Test
    void sin_conexion_muestra_el_aviso_reintenta_y_marca_la_hora() throws Exception{
        // Counts live threads named "Timer-", the default name of java.util.Timer threads, to
        // check later that only one timer stays alive.
        LongSupplier timers=()->Thread.getAllStackTraces().keySet().stream().filter(h->h.getName().startsWith("Timer-")).count();
        long timers_antes=timers.getAsLong();
        p.tiempo_buscar=300;
        // A local password other than lorvebex makes the first rounds fail to connect.
        ajustes(AJUSTES,"mala","lorvebex");
        p.ejecutaIntervalo(300);
        try{
            // espera polls up to 100 times every 200 ms, so each wait allows about 20 seconds.
            assertTrue(espera(()->p.info.notification_sync.isVisible()));
            Thread.sleep(700);
            ajustes(AJUSTES,"lorvebex","mala");//luego falta la línea
            Thread.sleep(700);
            ejecuta(LINEA,cliente("Ana",1));
            ajustes(AJUSTES,"lorvebex","lorvebex");
            assertTrue(espera(()->"Ana".equals(consulta(LOCAL,"SELECT nombre FROM ec_clientes"))
                    &&!p.info.notification_sync.isVisible()&&!p.info.last_sync.getText().isBlank()));
            //La vuelta que no se conectó canceló su Timer y no siguió sincronizando: ningún mensaje de error quedó abierto
            assertTrue(espera(()->timers.getAsLong()==timers_antes+1));
            assertTrue(Arrays.stream(Window.getWindows()).noneMatch(v->v instanceof JDialog&&v.isVisible()));
        }finally{
            // Cancelling the timer and waiting for sincronizando to reach 0 keeps a running round
            // from using connections that cierra is about to close.
            p.tiempo.cancel();
            espera(()->p.sincronizando==0);
        }
    }
}//Fin clase
