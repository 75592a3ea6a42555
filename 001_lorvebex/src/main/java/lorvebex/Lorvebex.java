package lorvebex;

public class Lorvebex {
    //Inicio: el primer argumento es la ruta de los ajustes (conexion.properties si no se da)
    public static void main(String[] args) throws Exception{
        procesos proceso=new procesos(args.length>0?args[0]:"conexion.properties");
        String[] sucursal=proceso.getDatosSucursal().split("~");//id~nombre~intervalo en ms
        if(sucursal.length<3){
            proceso.info.notification_sync.setVisible(true);
            proceso.info.setVisible(true);
            return;
        }
        proceso.id_sucursal=Integer.parseInt(sucursal[0]);
        proceso.tiempo_buscar=Integer.parseInt(sucursal[2]);
        proceso.info.setTitle(sucursal[1]);
        proceso.ejecutaIntervalo(proceso.tiempo_buscar);
    }//Fin main
}//Fin clase
