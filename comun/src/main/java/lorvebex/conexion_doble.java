package lorvebex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/*Conexiones a la base local y a la de línea; las respuestas siguen la convención de procesos:
 "ok~id", columnas unidas por "~" y filas por "°". No hace commit ni rollback: eso lo decide procesos*/
public class conexion_doble {
    private final String ruta_conexion;

    public conexion_doble(){
        this("conexion.properties");
    }//Fin constructor

    public conexion_doble(String ruta_conexion){
        this.ruta_conexion=ruta_conexion;
    }//Fin constructor

    public Connection conecta_local() throws SQLException, IOException{
        return conecta("local");
    }//Fin conecta_local

    public Connection conecta_linea() throws SQLException, IOException{
        return conecta("linea");
    }//Fin conecta_linea

    //Lee los ajustes cada vez; regresa null cuando la base no se alcanza
    private Connection conecta(String base) throws IOException{
        Properties ajustes=new Properties();
        try(InputStream archivo=new FileInputStream(ruta_conexion)){
            ajustes.load(archivo);
        }
        try{
            return DriverManager.getConnection(ajustes.getProperty(base+".url"),
                    ajustes.getProperty(base+".usuario"),ajustes.getProperty(base+".password"));
        }catch(SQLException e){
            Logger.getLogger(conexion_doble.class.getName()).log(Level.WARNING,"Sin conexion a la base "+base+": "+e.getMessage());
            return null;
        }
    }//Fin conecta

    //Regresa "0" sin filas, "error" si falla la consulta o no hay conexión; los valores van a los "?" del sql
    public String consultar(String sql,Connection conexion,String descripcion,Object... valores){
        if(conexion==null){
            Logger.getLogger(conexion_doble.class.getName()).log(Level.WARNING,"Sin conexion al consultar "+descripcion);
            return "error";
        }
        try(PreparedStatement st=conexion.prepareStatement(sql)){
            for(int i=0;i<valores.length;i++){st.setObject(i+1,valores[i]);}
            ResultSet rs=st.executeQuery();
            int columnas=rs.getMetaData().getColumnCount();
            StringBuilder respuesta=new StringBuilder();
            boolean hay_filas=false;
            while(rs.next()){
                if(hay_filas){respuesta.append("°");}
                hay_filas=true;
                for(int i=1;i<=columnas;i++){
                    if(i>1){respuesta.append("~");}
                    respuesta.append(rs.getString(i));
                }
            }
            return hay_filas?respuesta.toString():"0";
        }catch(SQLException e){
            Logger.getLogger(conexion_doble.class.getName()).log(Level.WARNING,"Error al consultar "+descripcion+": "+e.getMessage());
            return "error";
        }
    }//Fin consultar

    public String inserta(String sql,Connection conexion){
        try(Statement st=conexion.createStatement()){
            st.executeUpdate(sql,Statement.RETURN_GENERATED_KEYS);
            try(ResultSet rs=st.getGeneratedKeys()){
                return "ok~"+(rs.next()?rs.getLong(1):0);
            }
        }catch(SQLException e){
            return e.getMessage();
        }
    }//Fin inserta

    public String actualiza(String sql,Connection conexion){
        try(Statement st=conexion.createStatement()){
            return "ok~"+st.executeUpdate(sql);
        }catch(SQLException e){
            return e.getMessage();
        }
    }//Fin actualiza

    public String cuenta_registros(String sql,Connection conexion){
        try(Statement st=conexion.createStatement();ResultSet rs=st.executeQuery(sql)){
            return "ok~"+(rs.next()?rs.getLong(1):0);
        }catch(SQLException e){
            return e.getMessage();
        }
    }//Fin cuenta_registros
}//Fin clase
