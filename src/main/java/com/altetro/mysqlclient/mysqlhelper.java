package com.altetro.mysqlclient;

import android.content.Context;

import java.sql.Connection;
import java.sql.ResultSet;

class mysqlhelper {

	
	static Context context;
	private String servidor="";
	private String puerto="";
	private String usuario="";
	private String password="";
	private MySQL mysql=null;
	private Connection conn=null;
	private boolean conncerrada=true;
	private int exec;
	private ResultSet consulta=null;
	
	public mysqlhelper(Context context,String servidor,String puerto,String usuario,String password) {
		mysqlhelper.context=context;
		this.servidor=servidor;
		this.puerto=puerto;
		this.password=password;
		this.usuario=usuario;
		mysql=new MySQL(context);
	}
	
	public mysqlhelper(Context context,Connection con){
		mysqlhelper.context=context;
		this.conn=con;
		mysql=new MySQL(context);
	}
	
	//funcion para conectarse a mysql
	public void conectarabd(){
		//se intenta conectar a mysql
		boolean conectar=mysql.conectar(servidor, puerto, usuario, password);
		if(conectar){
			conn=mysql.connect;
		}
	}
	
	//funcion para usar bd
	public void usardb(String db){
		if(conn!=null){
			mysql.usar(db);
		}
	}
	
	//funcion para realizar consultas en mysql
	public void consultarquery(String query){
		if(conn!=null){
			consulta=mysql.consultar(query);
		}
	}
	
	//funcion para realizar otro tipo de SQL
	public void ejecutarquery(String consulta){
		if(conn!=null){
			exec=mysql.ejecutar(consulta);
		}
	}
	
	//funcion para desconectarse de mysql
	public void cerrarConexion(){
		conncerrada=mysql.cerrar();
		if(conncerrada){
			conn=null;
		}
	}
	
	//getters 
	public int getExec(){
		return exec;
	}
	
	public ResultSet getConsulta(){
		return consulta;
	}
	
	public Connection getConn(){
		return conn;
	}
	
	public boolean getCerrado(){
		return conncerrada;
	}
}
