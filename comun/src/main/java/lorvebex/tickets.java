package lorvebex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class tickets {
    //Guarda en la carpeta local ruta_destino el archivo nombre_archivo de la carpeta (http: o file:) ruta_origen
    public void descarga_archivos(String ruta_origen,String ruta_destino,String nombre_archivo) throws IOException{
        URI carpeta=URI.create(ruta_origen.endsWith("/")?ruta_origen:ruta_origen+"/");
        Path destino=Paths.get(ruta_destino);
        Files.createDirectories(destino);
        try(InputStream archivo=carpeta.resolve(nombre_archivo).toURL().openStream()){
            Files.copy(archivo,destino.resolve(nombre_archivo),StandardCopyOption.REPLACE_EXISTING);
        }
    }//Fin descarga_archivos
}//Fin clase
