/*
 * JDBC helper over the MariaDB driver: it opens a connection, and it lists databases and tables,
 * switches database, queries and updates on a Connection the caller passes in. Each method catches
 * its exceptions, shows the message in a dialog through Mensajes, and returns null, 0 or false
 * instead of throwing. The two listing methods join results into one "@"-separated string, split
 * it, and both store the result in the datos field.
 */
package com.altetro.mysqlclient;

import android.content.Context;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public class conectarmysql
{
    private Context context;
    private Mensajes msg;
    private String datos[];

    conectarmysql(Context context)
    {
        this.context = context;
        msg=new Mensajes(context);
    }

    public Connection conectar(String servidor, String puerto, String usuario, String password)
    {
        Connection conn = null;
        String baseDeDatos="";
        String driver = "org.mariadb.jdbc.Driver";
        String url = "jdbc:mariadb://" + servidor + ":"+puerto+"/"+baseDeDatos;
        try
        {
            Class.forName(driver);    	
            Properties props = new Properties();
            props.setProperty("user", usuario);
            props.setProperty("password", password);
            url+="?characterEncoding=UTF-8&connectTimeout=30000&socketTimeout=30000&autoReconnect=true";
            conn = DriverManager.getConnection(url,props);                        
        }
        catch (Exception ex)
        {
            msg.DialogMsg(ex.getMessage(),"Error");
        }
        return conn;
    }
        
    public String[] consultarbd(Connection conn)    
    {
        try{                    
            Statement sta = conn.createStatement();
            String consulta = "show DATABASES";
            ResultSet resultset = sta.executeQuery(consulta);

            StringBuilder texto = new StringBuilder();

            while (resultset.next())
            {
                // Names are joined with "@", so a name that itself contains "@" comes back split
                // into pieces.
                if(!resultset.getString("Database").contains("schema"))
                    texto.append("@"+resultset.getString("Database"));    
            }
            sta.close();            
            if(texto.toString().length()>0)
                datos = texto.toString().substring(1).split("@");
            else
                return null;                

        }catch(Exception ex){
            msg.DialogMsg(ex.getMessage(),"Error");
            return null;
        }
        return datos;
    }
        
    /**
     * Returns entries of the form "name|TABLA" or "name|VISTA", or null when there are none or the
     * listing fails. The result column label is built from the raw database name, because MySQL
     * names it Tables_in_<database>.
     */
    public String[] consultartables(String database, Connection conn)
    {
        try{                    
            Statement sta = conn.createStatement();
            // backticks inside the identifier are doubled so the name stays quoted
            String nombre = database.replace("`", "``");
            String consulta = "show tables in `"+nombre+"`";
            String consulta2 = "show full tables in `"+nombre+"` WHERE TABLE_TYPE LIKE 'VIEW'";

            // The first pass adds every entry as a table, e.g. "@orders|TABLA".
            ResultSet resultset = sta.executeQuery(consulta);                

            StringBuilder texto = new StringBuilder();

            while (resultset.next())
            {
                // The column label uses the raw name, not the escaped one.
                texto.append("@"+resultset.getString("Tables_in_"+database)+"|TABLA");
            }
            
            // Reuses the statement; executing a new query closes the previous result set.
            resultset = sta.executeQuery(consulta2);

            while(resultset.next()){
                // show tables lists the views too: a view keeps only its VISTA entry
                texto = new StringBuilder(texto.toString().replace("@"+resultset.getString("Tables_in_"+database)+"|TABLA", ""));
                texto.append("@"+resultset.getString("Tables_in_"+database)+"|VISTA");
            }

            sta.close();            
            if(texto.toString().length()>0)
                datos = texto.toString().substring(1).split("@");
            else
                return null;                

        }catch(Exception ex){
            msg.DialogMsg(ex.getMessage(),"Error");
            return null;
        }
        return datos;
    }
        
    /**
     * USE sets the default database for the statements that follow on this connection.
     */
    public void usar(String bd,Connection conn)
    {
        try
        {
        	Statement sta = conn.createStatement();
                String schema="use `"+bd.replace("`", "``")+"`";
                sta.execute(schema);
                sta.close();
        }catch(Exception ex){
            msg.DialogMsg(ex.getMessage(),"Error");
        }
    }
	
    /**
     * The statement is not closed here, because closing it would also close the returned
     * ResultSet; the caller reads it. Returns null on failure.
     */
    public ResultSet consultar(String query,Connection conn)
    {	        
        ResultSet rs = null;
        try
        {
            Statement sta = conn.createStatement();			
            rs = sta.executeQuery(query);            
        }catch(Exception ex){
            msg.DialogMsg(ex.getMessage(),"Error");
        }
        return rs;
    }
	
    /**
     * Returns the affected row count. A failure also returns 0, the same value as a statement that
     * changed no rows.
     */
    public int ejecutar(String query,Connection conn)
    { 
        int status=0;
        try
        {
            Statement sta = conn.createStatement();
            status = sta.executeUpdate(query);
            sta.close();
        }catch(Exception ex){
            msg.DialogMsg(ex.getMessage(),"Error");
        }
        return status;
    }

    /**
     * As ejecutar, with each ? of the query bound in order to one of valores; null binds NULL.
     */
    public int ejecutar(String query,List<String> valores,Connection conn)
    {
        // Parameters are 1-based, so valores.get(i) binds the (i+1)th ?; e.g. "UPDATE t SET a=?
        // WHERE b=?" with ["x","y"] binds x and then y.
        int status=0;
        try
        {
            PreparedStatement sta = conn.prepareStatement(query);
            for(int i=0;i<valores.size();i++)
                sta.setString(i+1, valores.get(i));
            status = sta.executeUpdate();
            sta.close();
        }catch(Exception ex){
            msg.DialogMsg(ex.getMessage(),"Error");
        }
        return status;
    }
    
    /**
     * Returns true only when this call closed an open connection, and false when it was already
     * closed or closing failed.
     */
    public boolean cerrar(Connection conn)
    {
        try
        {
            if(conn.isClosed()==false)
            {
                conn.close();
                return true;
            }
        }catch(Exception ex){
            msg.DialogMsg(ex.getMessage(),"Error");
        }
        return false;
    }
   
}
