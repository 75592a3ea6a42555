/*
 * Runs the shared cases against this module's procesos, which takes no path and so reads
 * conexion.properties from the working directory, the same relative file AJUSTES names. The extra
 * test starts rounds while the line database rejects the login and checks the client arrives once,
 * without piling up connections.
 */
package lorvebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

//Los casos de sincronizacion_comun sobre el procesos de 002, que lee conexion.properties de la carpeta de trabajo
class procesosTest extends sincronizacion_comun {
    procesos p;

    @Override
    Object crea_proceso() throws Exception{
        p=new procesos();
        p.id_sucursal=1;
        return p;
    }

    @Test
    void sin_conexion_reintenta_y_el_cliente_pasa_una_vez() throws Exception{
        // Counts the server's open connections for user lorvebex through
        // information_schema.PROCESSLIST, before the rounds and again after the client has passed.
        String conexiones="SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER='lorvebex'";
        int abiertas=Integer.parseInt(consulta("",conexiones));
        p.tiempo_buscar=300;
        ajustes(AJUSTES,"lorvebex","mala");
        p.ejecutaIntervalo();
        try{
            Thread.sleep(1000);
            ejecuta(LOCAL,cliente("Ana",1));
            Thread.sleep(1000);
            ajustes(AJUSTES,"lorvebex","lorvebex");
            assertTrue(espera(()->"Ana".equals(consulta(LINEA,"SELECT nombre FROM ec_clientes"))));
            Thread.sleep(1000);
            // A second later the line table must still hold exactly one matching row, so later
            // rounds don't insert the client again.
            assertEquals("Ana",consulta(LINEA,"SELECT nombre FROM ec_clientes"));
            assertTrue(Integer.parseInt(consulta("",conexiones))<=abiertas+2);
        }finally{
            p.tiempo.cancel();
            espera(()->p.sincronizando==0);
        }
    }
}//Fin clase
