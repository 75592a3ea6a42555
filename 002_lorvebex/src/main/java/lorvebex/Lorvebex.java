package lorvebex;

public class Lorvebex {
    //Inicio: los ajustes son conexion.properties en la carpeta de trabajo
    public static void main(String[] args) throws Exception{
        procesos proceso=new procesos();
        String[] sucursal=proceso.getDatosSucursal().split("~");//id~nombre~intervalo en ms
        if(sucursal.length<3){
            proceso.info.notification_sync.setVisible(true);
            proceso.info.setVisible(true);
            return;
        }
        proceso.id_sucursal=Integer.parseInt(sucursal[0]);
        proceso.tiempo_buscar=Integer.parseInt(sucursal[2]);
        proceso.info.setTitle(sucursal[1]);
        proceso.ejecutaIntervalo();
    }//Fin main
}//Fin clase
