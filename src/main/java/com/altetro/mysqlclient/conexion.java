/*
 * Activity form for creating or editing a saved MySQL connection record (name, server, port, user,
 * password) stored through ConexionesModel. onCreate binds the fields, then asignaraccion reads
 * the intent extras and wires the buttons. When extras exist, the form is filled from the record
 * whose id is under "idconexion", and saving overwrites that record instead of filling a new one.
 * Saving runs checartxts, then guardarregistro, which first calls existeregistro to refuse a
 * record with the same server, port and user. The password is stored through
 * EncodeDecodeAES.encrypt and decrypted only to fill the field.
 */
package com.altetro.mysqlclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altetro.mysqlclient.models.ConexionesModel;
import com.altetro.mysqlclient.utilities.MainActivity;

import pl.briletia.androyiid.DbCriteria;

public class conexion extends MainActivity{
	//Variables globales
	private Mensajes msg;
	private Context context;
	private SharedPreferences preferences;
	private conectarmysql mysql;
	private dimension dim;
	private ProgressDialog bar;
	//Controles
	private ImageButton guardar, cancelar;
	private EditText nombre,servidor,puerto,usuario,password;
	static datosdeconexion datosdeconexion;
	//Pasando el intent del principal
	Bundle extras = null;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nuevaconexion);
		//Relacionando variables con sus respectivos Controles
		this.context = this;
		// Records this activity's class name in the static Inicio.ACTIVIDAD on creation; onPause
		// also persists the same name in shared preferences.
		Inicio.ACTIVIDAD = this.getClass().getName();
		msg = new Mensajes(context);
		dim = new dimension(context);
		mysql = new conectarmysql(context);
		guardar = (ImageButton)findViewById(R.id.btn_guardar);
		cancelar = (ImageButton)findViewById(R.id.btn_cancelar);
		nombre = (EditText)findViewById(R.id.txtnombre);
		servidor = (EditText)findViewById(R.id.txtservidor);
		puerto = (EditText)findViewById(R.id.txtpuerto);
		usuario = (EditText)findViewById(R.id.txtusuario);
		password = (EditText)findViewById(R.id.txtpassword);
		//Llamar método de asignar acción a los controles
		asignaraccion();
		//Si extras es diferente de null, significa que se paso un ID de conexión para editar
        if (extras != null) {
        	// Runs only because asignaraccion has already read the intent extras; before that call
        	// extras is always null, so moving the call below this check would leave an edit form
        	// empty.
        	llenarcampos(extras.getInt("idconexion"));
        }
		
	}
	
	//Llena los controles con los datos de la conexión guardada
	public void llenarcampos(int idconexion){
		// If no record matches the id, the fields keep their current text. Any lookup or decrypt
		// failure is shown in an error dialog instead of propagating.
		try {
			ConexionesModel conexiones = ConexionesModel.model().find(new DbCriteria().addCondition("id", ""+idconexion));
			if(conexiones != null){
				nombre.setText(conexiones.nombre);
				servidor.setText(conexiones.servidor);
				puerto.setText(conexiones.puerto);
				usuario.setText(conexiones.usuario);
				// A blank stored password is never passed to decrypt; the field is cleared
				// instead, matching guardarregistro, which stores an empty string for a blank
				// password.
				if(conexiones.password.trim().length() > 0){
					password.setText(EncodeDecodeAES.decrypt("mysqlclient", conexiones.password));
				}else{
					password.setText("");
				}
			}
		} catch (Exception e) {
			msg.DialogMsg(e.getMessage(), getString(R.string.error));
		}
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Saves the class name under the key "actividad" in the Inicio.shared preferences each
        // time the activity goes to the background; commit writes synchronously.
        this.preferences = getSharedPreferences(Inicio.shared, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("actividad", getClass().getName() );
        editor.commit();
    }
	/**
	 * Hides the soft keyboard using the given view's window token; a null view does nothing.
	 */
	public void hideKeyboard(View view) {
		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	//Asigna acción a los botones Guardar y Cancelar
	public void asignaraccion(){
		// A null bundle means a new connection and a non-null one means editing, so this must run
		// before onCreate checks extras.
		this.extras = getIntent().getExtras();
		
		guardar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The && short-circuits, so nothing is written when a required field is empty, and
				// the confirmation dialog appears only after the record was saved.
				if(checartxts() && guardarregistro()){
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.alertbox);
			 
					TextView text = (TextView) dialog.findViewById(R.id.textview);
					TextView titulo = (TextView) dialog.findViewById(R.id.titulodialogo);
					text.setText(getString(R.string.conexionguardada));
					titulo.setText(getString(R.string.conexion));
					
					Button btnguardar = (Button) dialog.findViewById(R.id.btnok);
					btnguardar.setOnClickListener(new View.OnClickListener() {
			 
					@Override
					public void onClick(View v) {
							dialog.dismiss();
							// Dismissing the dialog and then finishing returns to the previous
							// screen once the user acknowledges the save.
							finish();
						}
					});
			 
					dialog.show();
				}
				
			}
		});
		guardar.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				// Long press shows a hint toast; returning true consumes the event so the normal
				// click does not also fire.
				msg.ToastMsg(getString(R.string.gconexion));
				return true;
			}
		});
		cancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
				
			}
		});
		cancelar.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				msg.ToastMsg(getString(R.string.cancelar));
				return true;
			}
		});
	}
	/**
	 * Returns true when a stored record already has the same trimmed server, port and user as the
	 * form. When editing, the edited id is added as a further condition with a "<>" prefix, passed
	 * to DbCriteria like the other values.
	 */
	public boolean existeregistro(){
		try {
			String port = puerto.getText().toString().trim();
			String server = servidor.getText().toString().trim();
			String user = usuario.getText().toString().trim();
			ConexionesModel conexion;
			if(extras != null){
				conexion = ConexionesModel.model().find(new DbCriteria().addCondition("servidor", server).addCondition("puerto",port).addCondition("usuario", user).addCondition("id", "<>"+extras.getInt("idconexion")));
			}else{
				conexion = ConexionesModel.model().find(new DbCriteria().addCondition("servidor", server).addCondition("puerto",port).addCondition("usuario", user));
			}
			
			return conexion != null;
		} catch (Exception e) {
			msg.DialogMsg(e.getMessage(), getString(R.string.error));
		}
		// Reached only after an exception, so a failed lookup counts as a duplicate and
		// guardarregistro does not save.
		return true;
	}
	//Método usado para guardar los registros en la db
	public boolean guardarregistro(){
		try {
			// A duplicate is raised as an exception so it reaches the same error dialog as
			// database failures and the method returns false.
			if(existeregistro()){
				throw new Exception("Ya existe otro registro con la misma información de conexion");
			}
			ConexionesModel conexion;
			// When editing, the existing record is loaded and its fields overwritten; otherwise a
			// fresh ConexionesModel is filled.
			if(extras != null){
				conexion = ConexionesModel.model().find(new DbCriteria().addCondition("id", ""+extras.getInt("idconexion")));
			}else{
				conexion = new ConexionesModel();
			}
			conexion.nombre = nombre.getText().toString().trim();
			conexion.puerto = puerto.getText().toString().trim();
			conexion.servidor = servidor.getText().toString().trim();
			conexion.usuario = usuario.getText().toString().trim();
			// Only a non-blank password is encrypted; a blank one becomes an empty string, which
			// llenarcampos recognizes and does not decrypt.
			conexion.password = password.getText().toString().trim().length() > 0 ? EncodeDecodeAES.encrypt("mysqlclient", password.getText().toString().trim()): "";
			conexion.save();
			return true;
		} catch (Exception e) {
			msg.DialogMsg(e.getMessage(), getString(R.string.error));
		}	
		return false;
	}
	//Checar controles de texto
	public boolean checartxts(){
		// Checks name, server, port and user in that order and stops at the first one that is
		// empty after trimming, showing its message and focusing that field; the password may be
		// empty. For example, with name filled and server blank, only errorserver is shown.
		boolean si = false;
		if(nombre.getText().toString().trim().length() < 1){
			String errornombre = getString(R.string.errornombre);
			msg.ToastMsg(errornombre);
			nombre.requestFocus();
		}else if(servidor.getText().toString().trim().length() < 1){
			String errorserver = getString(R.string.errorserver);
			msg.ToastMsg(errorserver);
			servidor.requestFocus();
		}else if(puerto.getText().toString().trim().length() < 1){
			String errorport = getString(R.string.errorport);
			msg.ToastMsg(errorport);
			puerto.requestFocus();
		}else if(usuario.getText().toString().trim().length() < 1){
			String erroruser = getString(R.string.erroruser);
			msg.ToastMsg(erroruser);
			usuario.requestFocus();
		}else{
			si = true;
		}
		return si;
	}
}
