package lorvebex;

//Los casos de sincronizacion_comun sobre el procesos de 002, que lee conexion.properties de la carpeta de trabajo
class procesosTest extends sincronizacion_comun {
    @Override
    Object crea_proceso() throws Exception{
        procesos p=new procesos();
        p.id_sucursal=1;
        return p;
    }
}//Fin clase
