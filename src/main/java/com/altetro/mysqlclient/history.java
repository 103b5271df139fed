/*
 * Lists the most recent saved SQL queries, up to 20, newest first, from the local HistoryModel
 * table. Tapping a row stores it in queryselected and opens a QuickAction popup. Popup item 0 asks
 * for confirmation, deletes that record and reloads the list. Popup item 1 returns the query text
 * to the calling activity under the extra "query" with result code SQLQUERY and closes this
 * screen. The list is rebuilt in both onCreate and onResume, so returning to the screen shows
 * current data.
 */
package com.altetro.mysqlclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.altetro.mysqlclient.models.HistoryModel;
import com.altetro.mysqlclient.utilities.ActionItem;
import com.altetro.mysqlclient.utilities.MainActivity;
import com.altetro.mysqlclient.utilities.QuickAction;

import java.util.ArrayList;
import java.util.List;

import pl.briletia.androyiid.DbCriteria;
import pl.briletia.androyiid.base.Cache;

public class history extends MainActivity{
	/**
	 * Used to hand the new adapter to the ListView through the message queue instead of setting it
	 * inline.
	 */
	private  Handler handler;
	//inflador de vistas
	private LayoutInflater inflater;
	//contexto de esta actividad
	private Context context;
	//objeto mensaje
	private Mensajes msg;
	//clase mysql para conectar la bd
	private conectarmysql mysql;

	//barra de progreso
	private ProgressDialog bar;

	private ImageButton aceptar;
	private ImageButton cancelar;
	private ListView lstHistory;
	
	private ListaHistoryAdapter adapter;
	private Class<?> activity;
	QuickAction action;
	/**
	 * Set by the row click before the popup is shown; the popup callbacks read it, so it must not
	 * be null when an action is chosen.
	 */
	ListaHistory queryselected;
	private dimension dim=null;
	
	ArrayList<ListaHistory> listaacargar = new ArrayList<ListaHistory>();
	
	/**
	 * Sent as the result code instead of RESULT_OK, so the caller has to compare against 1.
	 */
	final int SQLQUERY = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		//obteniendo el contexto
		context=this;
		Inicio.ACTIVIDAD=getClass().getName();
		
		msg=new Mensajes(context);
		dim=new dimension(context);
		mysql=new conectarmysql(context);
		handler=new Handler();
		inflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lstHistory= (ListView) findViewById(R.id.listaqueries);
		
		// Listeners are attached before any adapter exists; this works because rows can only be
		// tapped after llenarlista has set adapter.
		asignaraccion();
		llenarlista();
	
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try{
			// Any exception from dismiss is ignored so that the state is always saved.
			bar.dismiss();
		}catch(Exception e){

		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so on first launch the list is loaded twice.
		llenarlista();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	public void asignaraccion(){
		
		
		action=new QuickAction(context);
		
		ActionItem iEliminar = new ActionItem(getResources().getDrawable(R.drawable.ic_action_discard));
		iEliminar.setTitle(getString(R.string.eliminar));
		ActionItem iAceptar = new ActionItem(getResources().getDrawable(R.drawable.ic_action_forward));
		iAceptar.setTitle(getString(R.string.seleccionar));
		
		//agregando las acciones
		action.addActionItem(iEliminar);
		action.addActionItem(iAceptar);
		action.setAnimStyle(4);
		//al hacer click en cualquier accion
		action.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
			@Override
			public void onItemClick(int pos) {
				// Captured as final so the confirm button's inner listener can use it after this
				// callback returns.
				final int id=queryselected.getId();
				String query=queryselected.getQuery();
				//dependiendo la accion que se haya selecionado
				switch(pos){
				
				// Positions follow the addActionItem order: 0 is the delete item, 1 is the select
				// item.
				case 0:
					
					try{
						//dialogo para confirmar la eliminacion
		        		 final Dialog dialog = new Dialog(context);
		        		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        		 dialog.setContentView(R.layout.textviewbox);
		        		 TextView text=(TextView)dialog.findViewById(R.id.textview);
		        		 TextView titulo=(TextView)dialog.findViewById(R.id.titulodialogo);
		        		 text.setText(getString(R.string.deletesql));
		        		 titulo.setText(getString(R.string.consulta));
		        		 
		        		 Button btnguardar = (Button)dialog.findViewById(R.id.btnok);
		        		 Button btncancelar = (Button)dialog.findViewById(R.id.cancelardialogo);

		        		 //eventos de los botones del dialogo
		        		 btnguardar.setOnClickListener(new View.OnClickListener(){
		        			 @Override
		     				public void onClick(View v) {
		        				 // The list reloads only after a successful delete; the dialog
		        				 // closes in either case.
		        				 if(eliminarconsulta(id)){
		        					llenarlista();
		        				 }
		     					dialog.dismiss();
		    				}
		        		 });
		        		 
		        		 btncancelar.setOnClickListener(new View.OnClickListener(){
		        			 @Override
		        			 public void onClick(View v) {
		        				 dialog.dismiss();
		        			 }
		        		 });
		        		
		        		 //mostramos el dialog box
		        		 dialog.show();
		        		 
	        			
					}catch(Exception ex){
						msg.DialogMsg(ex.getMessage(), getString(R.string.error));
					}
					
					break;
				case 1:
					
					try{
						//para seleccionar
						Intent intent=new Intent();
						//enviamos el query seleccionado
						intent.putExtra("query", query);
						//enviamos a la actividady mandamos el codigo
						setResult(SQLQUERY,intent);
						// Closing hands the intent back to whichever activity started this one for
						// a result.
						finish();

					}catch(Exception ex){
						msg.DialogMsg(ex.getMessage(), getString(R.string.error));
					}
					
					break;
				}
			}
		});
		
		lstHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				queryselected=adapter.getItem(position);
				action.show(view);

			}

			
		});

	}
	
	public boolean eliminarconsulta(int id){
		boolean res=false;
		try{

			// The id is matched as a string condition; no match yields null, handled below.
			HistoryModel query = HistoryModel.model().find(new DbCriteria().addCondition("id", ""+id));
		
			if (query != null) {
				query.delete();
				query.save();
				res=true;
			}else{
				// Thrown so the missing-record case reaches the same error dialog as any other
				// failure; the method then returns false.
				throw new Exception("No existe el query");
			}
		}catch(Exception ex){
			msg.DialogMsg(ex.getMessage(), getString(R.string.error));
		}
		return res;
	}
	
	//funcion para llenar la lista del historial de consultas
	public void llenarlista(){
		//obteniendo el historial de sqlite
		Cache.clear();
		// A fresh list each time, so reloads never append to earlier results.
		listaacargar=new ArrayList<ListaHistory>();
		List<HistoryModel> registros = HistoryModel.model().findAll(new DbCriteria().setOrder("Id desc"));
		int limit=20;
		int i=0;
		for (HistoryModel item: registros) {
			i++;
			listaacargar.add(new ListaHistory(item.getId().intValue(), item.query));
			// i is incremented before the check, so exactly 20 entries are kept: with 35 stored
			// queries, the 20 with the highest ids are shown.
			if(i>=limit){
				break;
			}
		}

		//cargando el adaptador del listview
		adapter =new ListaHistoryAdapter(listaacargar,context);
		//colocando como adaptador de la lista
		handler.post(new Runnable(){
			@Override
			public void run() {
				// Runs when the handler processes the posted message, after llenarlista has
				// already returned.
				lstHistory.setAdapter(adapter);
			}});
		
	}
}
