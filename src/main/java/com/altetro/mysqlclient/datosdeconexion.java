/*
 * Holds one MySQL connection and the latest result of each operation run on it, delegating the
 * work to conectarmysql. A connection comes either from conectarabd, using the server, port, user
 * and password given to the first constructor, or ready-made through the second constructor. Each
 * query method stores its result in a field read back through the matching getter. With no
 * connection held a query method does nothing, so its getter returns the previous or initial
 * value.
 */
package com.altetro.mysqlclient;

import android.content.Context;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

public class datosdeconexion {
	
	
		/**
		 * Static, so every instance shares the context of the most recently constructed one.
		 */
		static Context context;
		private String servidor = "",puerto = "",password = "",usuario ="";
		private conectarmysql mysql = null;
		private int exec;
		private Connection conn = null;
		private String[] dbs = null,tablas = null;
		/**
		 * Starts true and afterwards holds whatever conectarmysql.cerrar returns.
		 */
		private boolean conncerrada = true;
		private ResultSet consulta = null;
		public  datosdeconexion(Context context,String servidor, String puerto, String usuario, String password){
			datosdeconexion.context = context;
			this.servidor = servidor ;
			this.puerto = puerto;
			this.password = password;
			this.usuario = usuario;
			mysql = new conectarmysql(context);
		}
		public  datosdeconexion(Context context, Connection con){
			datosdeconexion.context = context;
			conn = con;
			mysql = new conectarmysql(context);
		}
		
		/*
		 * 
		 * ---------------------MYSQL metodos---------------------
		 * 
		 */
		
		
		/*
		 * Metodo que abre la conexion
		 * con mysql y la guarda en conn
		 */
		
		public void conectarabd() {
			this.conn = mysql.conectar(servidor,puerto,usuario, password);
		}
		
		/**
		 * El siguiente método obtiene las bases
		 * de datos disponibles para un usuario
		 * en el servidor
		 */
		
		public void obtenerdbs() {
			if(this.conn != null){
				this.dbs = mysql.consultarbd(conn);
			}
		}
		public void usardb(String db){
			if(this.conn != null){
				mysql.usar(db, conn);
			}
		}
		/**
		 * El siguiente método obtiene
		 * las tablas para una db en especifico
		 */
		
		public void consultarTablas(String db){
			if(this.conn != null){
				this.tablas = mysql.consultartables(db, conn);
			}
		}
		public void consultarquery(String query){
			if(this.conn != null){
				this.consulta = mysql.consultar(query, conn);
			}
		}
		public void ejecutarquery(String consulta){
			if(this.conn != null){
				this.exec = mysql.ejecutar(consulta, conn);
			}
		}
		public void ejecutarquery(String consulta, List<String> valores){
			if(this.conn != null){
				this.exec = mysql.ejecutar(consulta, valores, conn);
			}
		}
		public void cerrarConexion(){
			this.conncerrada = mysql.cerrar(conn);
			
		}
		public int getExec() {
			return exec;
		}
		public ResultSet getConsulta() {
			return consulta;
		}
		public String[] getTablas() {
			return tablas;
		}
		public Connection getConn() {
			return conn;
		}
		public boolean getCerrado(){
			return conncerrada;
		}
		public String[] getDbs() {
			return dbs;
		}
		
}
