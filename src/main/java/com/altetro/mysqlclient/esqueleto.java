/*
 * Bare activity that shows the connection form layout and wires only its two buttons: save just
 * shows a toast and cancel closes the screen. Like the full connection form, it sets
 * Inicio.ACTIVIDAD to its class name on creation.
 */
package com.altetro.mysqlclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.altetro.mysqlclient.utilities.MainActivity;

public class esqueleto extends MainActivity{
	//Variables globales
	private Mensajes msg;
	private Context context;
	private SharedPreferences preferences;
	private conectarmysql mysql;
	private dimension dim;
	private ProgressDialog bar;
	//Controles
	private ImageButton guardar, cancelar;
	
	static datosdeconexion datosdeconexion;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nuevaconexion);
		//Relacionando variables con sus respectivos Controles
		this.context = this;
		Inicio.ACTIVIDAD = this.getClass().getName();
		msg = new Mensajes(context);
		dim = new dimension(context);
		mysql = new conectarmysql(context);
		guardar = (ImageButton)findViewById(R.id.btn_guardar);
		cancelar = (ImageButton)findViewById(R.id.btn_cancelar);
		
		//Llamar método de asignar acción a los controles
		asignaraccion();
		
	}

	/**
	 * Hides the soft keyboard with the given view's window token; a null view does nothing.
	 */
	public void hideKeyboard(View view) {
		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	//Asigna acción a los botones Guardar y Cancelar
	public void asignaraccion(){
		
		guardar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// No record is written here; the click only displays the fixed text.
				msg.ToastMsg("guardando...");
			}
		});
		cancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
				
			}
		});
		
	}
	
	
}
