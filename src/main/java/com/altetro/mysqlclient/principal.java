/*
 * Shows the connection form for a MySQL server, fills it from saved preferences and, on the
 * connect button, opens the connection on a background thread behind a progress dialog. A
 * successful connection is handed to Inicio, the form values are saved to preferences, the
 * connection line may be appended to a history file, and basededatos is started. The form fields
 * and the connection are static, so other classes in the package can read them. The last paused
 * activity is recorded in the same preferences under "actividad".
 */
package com.altetro.mysqlclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.altetro.mysqlclient.utilities.MainActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class principal extends MainActivity {

	private Context context;
	private Button ingresar=null, historial=null;
	private CheckBox gpass=null, gconexion=null;
	/**
	 * Static, so other classes can read the current form values; they are rebound to the new views
	 * on each onCreate.
	 */
	static EditText servidor=null, puerto=null, usuario=null, password=null;
	static datosdeconexion datosdeconexion=null;
	private SharedPreferences preferences;
	static String shared="datosdeconexion";
	/**
	 * History file of saved connections, one "server;port;user;password" line each, appended to by
	 * guardarconexion.
	 */
	public static final String filename="/data/data/com.altetro.mysqlclient/data.txt";
	public static final String filesql="/data/data/com.altetro.mysqlclient/datasql.txt";
	private dimension dim=null;
	private Mensajes msg=null;
	/**
	 * Only PRINCIPAL is set here, to this class's name, in onCreate.
	 */
	static String PRINCIPAL=null, WEBVIEW=null, BASEDEDATOS=null, ADVANCED=null;
	private ProgressDialog bar;
	private Class<?> activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		servidor=(EditText)findViewById(R.id.servidor);
		puerto=(EditText)findViewById(R.id.puerto);
		usuario=(EditText)findViewById(R.id.usuario);
		password=(EditText)findViewById(R.id.password);
		ingresar=(Button)findViewById(R.id.ingresar);
		historial=(Button)findViewById(R.id.historial);
		gpass=(CheckBox)findViewById(R.id.gpass);
		gconexion=(CheckBox)findViewById(R.id.gconexion);
		context=this;
		PRINCIPAL=getClass().getName();
		msg=new Mensajes(context);
		dim=new dimension(context);
		obtenerPreferencias();		
		asignaraccion();		
	}
	
	/**
	 * Missing keys fall back to empty strings, except the port, which defaults to "3306". The
	 * save-password box is ticked exactly when a non-empty password was stored.
	 */
	public void obtenerPreferencias(){		
		preferences=getSharedPreferences(shared,Context.MODE_PRIVATE);		
		servidor.setText(preferences.getString("server",""));
		puerto.setText(preferences.getString("port","3306"));
		usuario.setText(preferences.getString("user",""));
		password.setText(preferences.getString("pass",""));
		if(password.getText().length()>0){
			gpass.setChecked(true);
		}else{
			gpass.setChecked(false);
		}
	}
	
	/**
	 * The password is kept only when the save-password box is ticked; otherwise an empty string
	 * overwrites any earlier one. commit writes synchronously before returning.
	 */
	public void guardarpreferencias(){
		preferences=getSharedPreferences(shared,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preferences.edit();		
		editor.putString("server", servidor.getText().toString().trim());
		editor.putString("port", puerto.getText().toString().trim());		
		editor.putString("user", usuario.getText().toString().trim());
		if(gpass.isChecked()){
			editor.putString("pass", password.getText().toString().trim());
		}else{
			editor.putString("pass", "");
		}
		editor.commit();
	}
	
	/**
	 * The line is built even when the history box is unticked, but written only when it is ticked.
	 * Without a saved password a single space takes its place, so a line reads for example
	 * "host;3306;user; \n" and always has four fields.
	 */
	public void guardarconexion(){
		String datosdeconexion="";
		datosdeconexion+=servidor.getText().toString().trim()+";";
		datosdeconexion+=puerto.getText().toString().trim()+";";
		datosdeconexion+=usuario.getText().toString().trim()+";";
		if(gpass.isChecked()){
			datosdeconexion+=password.getText().toString().trim()+"\n";
		}else{
			datosdeconexion+=" \n";
		}
		if(gconexion.isChecked()){
			try{
				// The true flag appends, so each successful connect adds a line and repeated
				// connections appear more than once.
				FileOutputStream fo=new FileOutputStream(filename, true);
				fo.write(datosdeconexion.getBytes());
				fo.close();
			} catch (FileNotFoundException e) {
				msg.DialogMsg(""+e,"FileNotFound");
			} catch (IOException e) {
				msg.DialogMsg(""+e,"IOException");
			}
		}
	}	
	
	@Override
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences p=getSharedPreferences(shared,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=p.edit();		
		editor.putString("actividad", "");
		editor.commit();		
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences p=getSharedPreferences(shared,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=p.edit();		
		// Written on every pause and cleared to "" in onDestroy, so the key names this activity
		// only while it is alive and in the background.
		editor.putString("actividad", getClass().getName());
		editor.commit();
	}	
	
	public void asignaraccion(){		
		ingresar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(checartxts()){
					String espera=getString(R.string.conectando);
					String conectandoa=getString(R.string.conectandoa);
					
					// Cancelable, so Back only hides the dialog; the thread keeps running and
					// dismisses it when it finishes.
					bar=new MyProgressDialog(context);
					bar.setCancelable(true);					
					bar.setButton(getString(R.string.salir), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							// The exit button ends the whole process, not just the dialog, which
							// also stops a connect that is still in progress.
							android.os.Process.killProcess(android.os.Process.myPid());
						}						
					});					
					bar.setMessage(conectandoa+" "+servidor.getText().toString().trim()+":"+puerto.getText().toString().trim());
					
					bar.setTitle(espera);
					bar.show();
					
					new Thread(new Runnable(){
						public void run() {	
							// Gives this worker thread a Looper so that calls made from it that
							// require one can run off the main thread.
							Looper.prepare();
							
							// Values are read from the static fields at the moment the thread
							// runs, trimmed like the ones saved to preferences.
							datosdeconexion=new datosdeconexion(context,servidor.getText().toString().trim(),puerto.getText().toString().trim(),usuario.getText().toString().trim(),password.getText().toString().trim());

							datosdeconexion.conectarabd();
							// A null connection means the attempt failed; nothing is saved and no
							// activity starts, but the dialog below is still dismissed.
							if(datosdeconexion.getConn()!=null){
								// basededatos, viewTable and Advanced read the connection from Inicio.
								Inicio.datosdeconexion=datosdeconexion;
								String txt=getString(R.string.conectado);
								msg.NotificationMsg(R.drawable.icon,txt,"Cliente Mysql",System.currentTimeMillis(),false);							
								guardarpreferencias();								
								if(gconexion.isChecked()){
									guardarconexion();
								}								
								Intent in=new Intent(context,basededatos.class);
								startActivity(in);
							}
							bar.dismiss();							
							// Messages go to the main thread, so this thread's looper ends here and
							// Looper.loop returns at once.
							Looper.myLooper().quit();
							Looper.loop();								
						}						
					}).start();
				}
			}
		});
		historial.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				Intent in=new Intent(context,conexiones.class);
				startActivity(in);
			}
		});
	}
	
	/**
	 * Fields are checked in order: server, then port, then user. Only the first empty one gets a
	 * toast and focus. The password may be empty, since it is not checked.
	 */
	public boolean checartxts(){
		if(servidor.length()<1){
			String err=getString(R.string.errorserver);
			msg.ToastMsg(err);
			servidor.requestFocus();
		}else if(puerto.length()<1){
			String err=getString(R.string.errorport);
			msg.ToastMsg(err);
			puerto.requestFocus();
		}else if(usuario.length()<1){
			String err=getString(R.string.erroruser);
			msg.ToastMsg(err);
			usuario.requestFocus();
		}else{
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the menu visible; it holds the exit, options and about items
		// handled below.
		MenuInflater inflater = new MenuInflater(context);
	    inflater.inflate(R.menu.menuprincipal, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	         case R.id.salir:
	        	 // Like the dialog's exit button, this kills the process instead of finishing the
	        	 // activity.
	        	 android.os.Process.killProcess(android.os.Process.myPid());
	             break;
	         case R.id.opciones:
	        	 Intent in=new Intent(context,opciones.class);
	        	 startActivity(in);	 
	             break;
	         case R.id.acercade:
	        	 String str="Demo Mysql Client v2.00\n\nLa aplicación nos ayuda a conectarnos " +
 				"remotamente a cualquier Base de Datos MySQL que tengamos privilegios y " +
 				"mostrar en una sola actividad las BD's, Tablas y Vistas. Nos permite ver " +
 				"la estructura de las tablas o vistas asi como ejecutar las sentencias SQL " +
 				"soportadas por MySQL y exportarlas a CSV y HTML." +
 				"\n\nEnvien sus opiniones y comentarios. \n\ncontacto@correo.example";
	        	 String title=getString(R.string.acerca);
	        	 msg.DialogMsg(str,title);	        	 
	             break;
	        default:
	             return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
}
