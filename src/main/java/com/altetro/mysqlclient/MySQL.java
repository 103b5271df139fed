/*
 * Holds one JDBC connection to a MariaDB server. conectar opens it, usar selects a database,
 * consultar and ejecutar run SQL on it, and cerrar closes it. Every other method needs connect set
 * by a successful conectar first. Failures are rethrown as IllegalArgumentException carrying only
 * the original message.
 */
package com.altetro.mysqlclient;

import android.content.Context;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

class MySQL {
	public Connection connect = null;
	private Mensajes msg;
	@SuppressWarnings("unused")
	private Context _context;
	
	public MySQL(Context context){
		  _context=context;
		  msg=new Mensajes(_context);
	  }
	
	public boolean conectar(String servidor, String puerto, String usuario, String password){
		String url = "jdbc:mariadb://" + servidor + ":" + puerto + "/";
		try{
		Class.forName("org.mariadb.jdbc.Driver");
		Properties props = new Properties();
		props.setProperty("user", usuario);
		props.setProperty("password", password);
		// Both the connect and socket timeouts are 30000 ms, that is, 30 seconds each.
		connect = DriverManager.getConnection(url+"?characterEncoding=UTF-8&"+"connectTimeout=30000&"+"socketTimeout=30000&"+"autoReconnect=true",props); //limite de tiempo para conectarse de 30 segundos
		return true;
		}catch(Exception e){
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	public void usar(String bd){
		try{
		Statement statement = connect.createStatement();
		// Backticks let database names with spaces or reserved words be used.
		String consulta="use `"+bd+"`";
		statement.execute(consulta);
		statement.close();
		}catch(Exception e){
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	public ResultSet consultar(String consulta){
		try{
			// The statement is left open because closing it would also close the returned
			// ResultSet; the caller owns both.
			Statement statement = connect.createStatement();
			ResultSet respuesta = statement.executeQuery(consulta);
			return respuesta;
			}catch(Exception e){
				throw new IllegalArgumentException(e.getMessage());
			}
	}
	public int ejecutar(String consulta) {
		try{
		Statement statement = connect.createStatement();
		// Returns the number of rows affected by the update.
		int res = statement.executeUpdate(consulta);
		statement.close();
		return res;
		} catch (SQLException e) {
		throw new IllegalArgumentException(e.getMessage());
		}
		}
	public boolean cerrar(){
		try{
			// Returns false when the connection was already closed and true when this call closed
			// it.
			if (connect.isClosed()) {
				return false;
			}else {
				connect.close();
				return true;
			}
		}catch(Exception e){
			throw new IllegalArgumentException(e.getMessage());
		}
		
	}
}
