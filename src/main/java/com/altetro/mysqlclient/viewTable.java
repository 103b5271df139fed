/*
 * Shows one MySQL table one record at a time. generarcampos builds a label and EditText pair for
 * each column in basesdedatos2.listCampos. Every read query runs on a worker thread that stores
 * its ResultSet in res and posts llenarcampos to the main thread through handler. The navigation
 * buttons move the cursor of res, a long click on a value opens a filter dialog, and a click on a
 * column label opens an order-by dialog; both replace res. Insert, edit and delete find the
 * EditTexts through child positions in indice, tiponumero and tipotexto, which obtenercampo
 * rebuilds; a successful write ends with reloadtable.
 */
package com.altetro.mysqlclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.altetro.mysqlclient.utilities.MainActivity;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;

public class viewTable extends MainActivity {
	private Context context;
	/**
	 * Created in onCreate on the main thread, so Runnables that worker threads post here run on
	 * the UI thread.
	 */
	static Handler handler = null;
	private Dialog orderdialog;
	private dimension dimension;
	private LayoutInflater inflater;
	private PopupWindow pw;
	private View popupView;
	private datosdeconexion datosdeconexion=null;
	private Mensajes msg;
	private String tabla="";
	private ProgressDialog bar;
	private TextView label=null;
	private EditText texto=null;
	private Button accept,cancel; 
	private TextView labelfilter=null;
	private ImageButton guardar=null,cancelar=null,primero=null,anterior=null,siguiente=null,ultimo=null,menuheader;
	private EditText textofilter=null; 
	private Spinner combofilter;
	/**
	 * Column descriptions read once in asignarids; generarcampos turns each one into a label and
	 * EditText pair.
	 */
	private ArrayList<modelcampos> listTable=null;
	private LinearLayout layout=null,layoutguardar=null,layoutnavigator=null;
	/**
	 * Base SELECT of the current view: set by reloadtable without LIMIT, or by a filter with LIMIT
	 * 5000. The order-by methods build on it but never overwrite it.
	 */
	private String query="";
	private LinearLayout.LayoutParams params=null;
	private ResultSet res=null;
	/**
	 * Record count from reloadtable's count(*) or from a filter's last row number; editar and
	 * eliminar do nothing while it is 0, and cancelar uses it to decide whether to refill the
	 * fields.
	 */
	private int row=0;
	/**
	 * Child positions in layout of the EditTexts whose key is PRI; filled by obtenercampo, and the
	 * first entry is used as the WHERE key for update and delete.
	 */
	private ArrayList<Integer> indice=new ArrayList<Integer>();
	/**
	 * Child positions of non-key EditTexts with a numeric column type; tipotexto holds the ones
	 * with a text or date type.
	 */
	private ArrayList<Integer> tiponumero=new ArrayList<Integer>();
	private ArrayList<Integer> tipotexto=new ArrayList<Integer>();
	private String[] filtronumero,filtrotexto;
	private ArrayAdapter<String> adapternumero=null,adaptertexto=null;
	/**
	 * While false, keycampos swallows key presses in the value fields, so they act as read-only.
	 */
	private boolean editable=false;
	private boolean filterstatus=false;
	private final static int FILTER_DIALOG=1;
	/**
	 * Save mode for the guardar button: 1 saves an edit, 2 inserts a new record, 0 does neither.
	 * It is static, so every instance of this activity shares it.
	 */
	private static int GUARDAR_TIPO=0;
	private String orderCampo="",filterCampo="",filterTipo="";
	/**
	 * Set to 1 when editing or inserting starts, and back to 0 by cancelar or by a worker after a
	 * successful write.
	 */
	private int EDITANDO=0;						
	/**
	 * Setup order matters: asignarids must run first because it loads the connection, layout,
	 * buttons and params that generarcampos and asignarAccionbotones use, and reloadtable comes
	 * last because it fills the fields that generarcampos created.
	 */
	public void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.viewtable);
		this.context=this;
		handler = new Handler();
		Inicio.ACTIVIDAD=this.getClass().getName();
		this.tabla=this.getIntent().getExtras().getString("tabla");
			this.setTitle(tabla);
		this.msg=new Mensajes(this.context);
		this.dimension=new dimension(context);
		//Inicializar campos
		asignarids();
		// asignarids calls finish when Inicio has no connection; stopping here keeps the later
		// steps from using a null datosdeconexion.
		if(isFinishing()){return;}
			generarcampos();
		asignarAccionbotones();
		
		reloadtable();
	}
	/**
	 * Dismisses the progress dialog before the state is saved; the catch also covers a bar that is
	 * null or already dismissed.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		try{
			bar.dismiss();
		}catch(Exception ex){
			
		}
		super.onSaveInstanceState(outState);
	}
	/**
	 * Clears every value field but leaves the labels; used when a filter returns no rows.
	 */
	private void limpiartextos(){
		int childs=layout.getChildCount();
		for(int i=0;i<childs;i++){
			if(layout.getChildAt(i) instanceof EditText){
				((EditText)layout.getChildAt(i)).setText("");
			}
		}
	}
	/**
	 * Strips LIMIT 5000 from query and appends the ORDER BY before a new limit. Example: query
	 * "select * from `t`" and orderCampo "id" give "select * from `t` order by `id` asc LIMIT
	 * 5000".
	 */
	public void clickorderasc(){
		final String consulta=this.query.replace("LIMIT 5000", "")+" order by `"+this.orderCampo+"` asc LIMIT 5000";
		bar=ProgressDialog.show(context, this.getString(R.string.consulting), this.getString(R.string.queryprocess));
		Thread t=new Thread(new Runnable(){
			public void run(){
				Looper.prepare();
				datosdeconexion.consultarquery(consulta);
				res=datosdeconexion.getConsulta();
				try{

					// Moves to the first sorted row before posting, so the fields show that row;
					// an empty result throws here, and nothing is posted.
					res.first();
					handler.post(new Runnable(){
						public void run(){
							llenarcampos(res);
						}
					});
				}catch(Exception ex){
					
				}
				bar.dismiss();
				Looper.myLooper().quit();
				Looper.loop();
				
			}
		});
		t.start();
		
	}
	/**
	 * The popup holds the menu inflated in asignarids and is placed at the top right, 75 dp down
	 * from the anchor. Touches outside it dismiss it.
	 */
	public void showPopup(View view) {

        pw = new PopupWindow(context);
        pw.setTouchable(true);
        pw.setFocusable(true);

        pw.setOutsideTouchable(true);
        pw.setTouchInterceptor(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                        pw.dismiss();
                        return true;
                    }
                    return false;
                }
        });

        pw.setWidth(LayoutParams.WRAP_CONTENT);
        pw.setHeight(LayoutParams.WRAP_CONTENT);
        pw.setOutsideTouchable(false);
        pw.setContentView(popupView);

        pw.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, dimension.diptopx(75));
    }
	/**
	 * Same as clickorderasc with desc, so a sort is always built on query and does not stack on an
	 * earlier sort.
	 */
	public void clickorderdesc(){
		final String consulta=this.query.replace("LIMIT 5000", "")+" order by `"+this.orderCampo+"` desc LIMIT 5000";
		bar=ProgressDialog.show(context, this.getString(R.string.consulting), this.getString(R.string.queryprocess));
		Thread t=new Thread(new Runnable(){
			public void run(){
				Looper.prepare();
				datosdeconexion.consultarquery(consulta);
				res=datosdeconexion.getConsulta();
				try{

					res.first();
					handler.post(new Runnable(){
						public void run(){
							llenarcampos(res);
						}
					});
				}catch(Exception ex){
					
				}
				bar.dismiss();
				Looper.myLooper().quit();
				Looper.loop();
				
			}
		});
		t.start();
		
	}
	/**
	 * Builds the filter dialog for filterCampo, which clickCampos sets. The operator list comes
	 * from adapternumero or adaptertexto, chosen by filterTipo.
	 */
	public void dialogofiltro(){
		final Dialog dialog=new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.filterbox);
	
				labelfilter=(TextView)dialog.findViewById(R.id.labelfilter);
				textofilter=(EditText)dialog.findViewById(R.id.txtfilter);
				combofilter=(Spinner)dialog.findViewById(R.id.combofilter);
				accept=(Button)dialog.findViewById(R.id.btn_acceptdialog);
				cancel=(Button)dialog.findViewById(R.id.canceldialog);
			labelfilter.setText(this.getString(R.string.filtroinfo)+" "+this.filterCampo.trim().toUpperCase());
			textofilter.setText("");
			if(this.filterTipo.equals("numero")){combofilter.setAdapter(adapternumero);}
			if(this.filterTipo.equals("texto")){combofilter.setAdapter(adaptertexto);}
			
			accept.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					final String operacion=String.valueOf(combofilter.getItemAtPosition(combofilter.getSelectedItemPosition())).trim();
					// Columns whose type obtenerTipo maps to "ninguno" cannot be filtered; a
					// message is shown and no query runs.
					if(filterTipo.equals("ninguno")){
						msg.DialogMsg(getString(R.string.filtro), getString(R.string.filtronovalido));
					}else{
						if(filterTipo.equals("numero")){
							// Numeric filters put the typed value after the operator without
							// quotes. Example: field "id", operator ">=" and value 10 give "select
							// * from `t` where `id`>=10 LIMIT 5000".
							final String consulta="select * from `"+tabla+"` where `"+filterCampo.trim()+"`"+operacion+textofilter.getText().toString().trim()+" LIMIT 5000";
							bar=ProgressDialog.show(context, getString(R.string.consulting), getString(R.string.queryprocess));
							Thread t=new Thread(new Runnable(){
								public void run(){
									Looper.prepare();
									datosdeconexion.consultarquery(consulta);
									res=datosdeconexion.getConsulta();
									row=0;
									try {
										// The count comes from moving to the last row and reading
										// its number, then the cursor returns to the first row for
										// display.
										if(res.last()){
											row=res.getRow();
										}
										res.first();
										filterstatus=true;
									} catch (Exception e) {
										
									}
									msg.ToastMsg(row+" "+context.getString(R.string.registros));
									// Only a filter that finds rows replaces query, so later sorts
									// apply to the filtered set; an empty result clears the fields
									// and disables navigation.
									if(row>0){
										query=consulta;
										handler.post(new Runnable(){
											public void run(){
												llenarcampos(res);
												hablitaredits(false);
												habilitarbuttons(true);
											}
										});
									}else{
										handler.post(new Runnable(){
											public void run(){
												limpiartextos();
												hablitaredits(false);
												habilitarbuttons(false);
											}
										});
									}
									bar.dismiss();
									Looper.myLooper().quit();
									Looper.loop();
								}
							});
							t.start();
						}else{
							bar=ProgressDialog.show(context, getString(R.string.consulting), getString(R.string.queryprocess));
							Thread t=new Thread(new Runnable(){
								public void run(){
									Looper.prepare();

									String consulta="";	
									// LIKE wraps the value in % on both sides, so "an" matches any
									// value that contains "an"; the other operators compare
									// against the quoted value.
									if(operacion.equals("LIKE")){
										consulta="select * from `"+tabla+"` where `"+filterCampo.trim()+"` like '%"+textofilter.getText().toString().trim()+"%' LIMIT 5000";
									}else{
										consulta="select * from `"+tabla+"` where `"+filterCampo.trim()+"`"+operacion+"'"+textofilter.getText().toString().trim()+"' LIMIT 5000";
									}
									datosdeconexion.consultarquery(consulta);
									res=datosdeconexion.getConsulta();
									row=0;
									try {
										if(res.last()){
											row=res.getRow();
										}
										res.first();
										filterstatus=true;
									} catch (Exception e) {
										
									}
									msg.ToastMsg(row+" "+context.getString(R.string.registros));
									if(row>0){
										query=consulta;
										handler.post(new Runnable(){
											public void run(){
												llenarcampos(res);
												hablitaredits(false);
												habilitarbuttons(true);
											}
										});
									}else{
										handler.post(new Runnable(){
											public void run(){
												limpiartextos();
												hablitaredits(false);
												habilitarbuttons(false);
											}
										});
									}
									bar.dismiss();
									Looper.myLooper().quit();
									Looper.loop();
								}
							});
							t.start();
						}
					}
					// The dialog closes once the query thread has started, without waiting for the
					// result.
					dialog.dismiss();
				}
			});
			cancel.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					dialog.dismiss();
				}
			});
			dialog.show();
	}
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Editing needs a loaded record. It sets the guardar button to save mode 1 before
	 * editarregistro shows the save bar.
	 */
	public void editar(View v){

			if(row!=0){
GUARDAR_TIPO=1;
				EDITANDO=1;
				editarregistro();
			}
			
			pw.dismiss();
		
	}
	public void regresar(View v){
		this.finish();
	}
	/**
	 * Deletes only when the last count was not zero; the popup closes in every case.
	 */
	public void eliminar(View v){

			if(row!=0){
				eliminarRegistro();
			}

		pw.dismiss();
	}
	/**
	 * Save mode 2 makes guardar insert the values that insertarregistro prepares.
	 */
	public void nuevo(View v){
		
		GUARDAR_TIPO=2;
		EDITANDO=1;
			insertarregistro();
		
	
		pw.dismiss();
	}
	/**
	 * Clears an active filter by reloading the whole table; without a filter it only closes the
	 * popup.
	 */
	public void borrarfiltro(View v){
		
			if(filterstatus){
			filterstatus=false;
			reloadtable();
			}
		
		pw.dismiss();
	}

	/**
	 * Loads the views, the popup content, a new datosdeconexion on the connection held by Inicio,
	 * and the operator lists for the filter spinner.
	 */
	private void asignarids(){
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        popupView = inflater.inflate(R.layout.menuviewdata, null,false);
	        
			// With no open connection the activity finishes and returns before any view lookup;
			// onCreate checks isFinishing right after.
			if(Inicio.datosdeconexion==null){finish();return;}
			this.datosdeconexion=new datosdeconexion(this.context,Inicio.datosdeconexion.getConn());
		this.listTable=basesdedatos2.listCampos;
		layout=(LinearLayout)findViewById(R.id.layoutprincipal);
		primero=(ImageButton)findViewById(R.id.btn_first);
		anterior=(ImageButton)findViewById(R.id.btn_previous);
		siguiente=(ImageButton)findViewById(R.id.btn_next);
		ultimo=(ImageButton)findViewById(R.id.btn_last);
		menuheader=(ImageButton)findViewById(R.id.btnmenu);
		layoutguardar=(LinearLayout)findViewById(R.id.layoutsave);
		layoutnavigator=(LinearLayout)findViewById(R.id.layoutnavigation);
		guardar=(ImageButton)findViewById(R.id.btn_guardar);
		cancelar=(ImageButton)findViewById(R.id.btn_cancelar);
		params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Numeric columns get the comparison operators, and text columns also get LIKE as the
		// first choice.
		filtronumero=new String[]{"=","<",">","<=",">=","<>"};
		filtrotexto=new String[]{"LIKE","=","<",">","<=",">=","<>"};
		adapternumero=new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, filtronumero);
		adapternumero.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adaptertexto=new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, filtrotexto);
		adaptertexto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	/**
	 * Enables or disables the four navigation buttons together.
	 */
	private void habilitarbuttons(boolean b){
		primero.setEnabled(b);
		anterior.setEnabled(b);
		siguiente.setEnabled(b);
		ultimo.setEnabled(b);
	}
	/**
	 * Records the editable state that keycampos checks, and sets focus mode and input type on each
	 * value field.
	 */
	private void hablitaredits(boolean b){
		editable=b;
		int childs=layout.getChildCount();
		for(int i=0;i<childs;i++){
			if(layout.getChildAt(i) instanceof EditText){
				EditText texto=(EditText)layout.getChildAt(i);
				texto.setFocusableInTouchMode(b);
				if(b){
					texto.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				texto.setInputType(InputType.TYPE_NULL);
				
			}
		}
	}
	private void asignarAccionbotones(){
		//Evento para mostrar menu
		menuheader.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				showPopup(v);
			}
		});
		//Evento de accion ir al primer registro
		primero.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				try{
					// Moves to the first row only when the cursor is elsewhere, then refills the
					// fields. Errors, such as a null or closed res, are shown as a toast.
					if(!res.isFirst()){
						res.first();
					}
					
					llenarcampos(res);
					
				}catch(Exception ex){
					msg.ToastMsg(""+ex);
				}
				
			}
		});
		//Mostrar mensajes en los botones con long click
		primero.setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View v){
				msg.ToastMsg(getString(R.string.first));
				return true;
			}
		});
		//Mover Registro Anterior
		anterior.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				try{
					// At the first row the cursor stays put and the same record is shown again;
					// the next and last buttons do the same at the end.
					if(!res.isFirst()){
						res.previous();
					}
					llenarcampos(res);
				}catch(Exception ex){
					msg.ToastMsg(""+ex);
				}
				
			}
		});
		//Mostrar mensaje con long click
		anterior.setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View v){
				msg.ToastMsg(getString(R.string.previous));
				return true;
			}
		});
		//Mover registro siguiente
		siguiente.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				try{
					if(!res.isLast()){
						res.next();
					}
					
					llenarcampos(res);
					
				}catch(Exception ex){
					msg.ToastMsg(""+ex);
				}
			}
		});
		//mostrar mensaje en el botón
		siguiente.setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View v){
				msg.ToastMsg(getString(R.string.next));
				return true;
			}
		});
		//ir al último registro
		ultimo.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				try{
					if(!res.isLast()){
						res.last();
					}
					
					llenarcampos(res);
					
				}catch(Exception ex){
					msg.ToastMsg(""+ex);
				}
			}
		});
		//long clic al último botón
		ultimo.setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View v){
				msg.ToastMsg(getString(R.string.last));
				return true;
			}
		});
		//botón de guardar
		guardar.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				// Mode 1 runs guardaredicion and mode 2 runs guardarnuevo; both write on a worker
				// thread and reset EDITANDO after success.
				switch(GUARDAR_TIPO){
					case 1:guardaredicion();
											break;
					case 2: guardarnuevo();
											break;
				}
				// The save bar is hidden here only when EDITANDO is already 0. After a successful
				// write, the reloadtable that follows calls llenarcampos, which also hides it when
				// rows exist.
				if(EDITANDO==0){
					GUARDAR_TIPO=0;
					layoutguardar.setVisibility(View.GONE);
					layoutnavigator.setVisibility(View.VISIBLE);
					menuheader.setVisibility(View.VISIBLE);
					hablitaredits(false);
				}
				
			}
		});
		//Mensaje en el botón guardar con long clic
		guardar.setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View v){
				msg.ToastMsg(getString(R.string.save));
				return true;
			}
		});
		//botón cancelar
		cancelar.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				// Leaves edit or insert mode without writing, then reloads the table so the fields
				// show stored data again.
				EDITANDO=0;
				layoutguardar.setVisibility(View.GONE);
				layoutnavigator.setVisibility(View.VISIBLE);
				menuheader.setVisibility(View.VISIBLE);
				if(row>0){
					llenarcampos(res);
				}else{
					habilitarbuttons(false);
				}
				
				editable=false;
				hablitaredits(false);
				reloadtable();
			}
		});
		//Mensaje en el botón cancelar con long clic
		cancelar.setOnLongClickListener(new OnLongClickListener(){
			public boolean onLongClick(View v){
				msg.ToastMsg(getString(R.string.cancelar));
				return true;
			}
		});
	}
	/**
	 * Builds an INSERT from the field values. Numbers go inline, and text goes as ? parameters in
	 * the order of the textos list. Example: a number field "edad" with 5 and a text field
	 * "nombre" give "INSERT INTO `t`(edad,nombre) values (5,?)" with textos ["Ana"].
	 */
	private void guardarnuevo(){
		Thread t=new Thread(new Runnable(){
			public void run(){
				Looper.prepare();
				String consulta="INSERT INTO `"+tabla;
				String campos="`(";
				String valores="values (";
				ArrayList<String> textos=new ArrayList<String>();
				for(int i=0;i<tiponumero.size();i++){
					String texto=obtenerTexto(tiponumero.get(i));
					String campo=obtenernombrecampo(tiponumero.get(i));
					// An empty numeric field becomes the literal NULL, so every numeric column is
					// listed in the INSERT.
					if(texto.trim().equals("")){texto="NULL";}
						if(!texto.equals("")){
							campos=campos+campo+",";
							valores=valores+texto+",";
						}
				}
				for(int i=0;i<tipotexto.size();i++){
					String texto=obtenerTexto(tipotexto.get(i));
					String campo=obtenernombrecampo(tipotexto.get(i));
					// A text default of CURRENT_TIMESTAMP is dropped so the column is left out and
					// the server fills it; empty text fields are left out as well.
					if(texto.trim().equals("CURRENT_TIMESTAMP")){texto="";}
						if(!texto.equals("")){
							campos=campos+campo+",";
							valores=valores+"?,";
							textos.add(texto);
						}
					
				}
				for(int i=0;i<indice.size();i++){
					String texto=obtenerTexto(indice.get(i));
					String campo=obtenernombrecampo(indice.get(i));
					String tipo=obtenerTipo(indice.get(i).intValue());
					if(tipo.equals("numero")){
						// Key fields that inicializarvalores filled with "auto_increment" are left
						// out, so the server assigns the key.
						if(!texto.equals("auto_increment")){
							if(!texto.equals("")){
								campos=campos+campo+",";
								valores=valores+texto+",";
							}
						}
					}else if(tipo.equals("texto")){
						if(!texto.equals("auto_increment")){
							if(!texto.equals("")){
								campos=campos+campo+",";
								valores=valores+"?,";
								textos.add(texto);
								}
							}
					}
				}
				// Removes the trailing comma from both lists before closing the parentheses.
				campos=campos.substring(0,campos.length()-1)+")";
				valores=valores.substring(0, valores.length()-1)+")";
				consulta=consulta+campos+" "+valores;
				datosdeconexion.ejecutarquery(consulta, textos);
				// Only a positive affected-row count shows the toast, reloads and ends insert
				// mode; on failure the fields keep what was typed.
				if(datosdeconexion.getExec()>0){
					msg.ToastMsg(getString(R.string.recordadded));
					reloadtable();
					EDITANDO=0;
				}
				Looper.myLooper().quit();
				Looper.loop();
				
			}
		});
		t.start();
	}
	/**
	 * Builds an UPDATE that sets every non-key column with a ? placeholder and matches the record
	 * by the first primary key field. Example: columns edad and nombre give "update `t` set
	 * edad=?,nombre=? where id = ?", with the key value added last.
	 */
	private void guardaredicion(){
		String consulta="update `"+tabla+"` set ";
		// Values go as parameters: an empty number is NULL, and quotes stay in the text.
		final ArrayList<String> valores=new ArrayList<String>();
		for(int i=0;i<tiponumero.size();i++){
			tagdatos d=(tagdatos)layout.getChildAt(tiponumero.get(i)).getTag();
			String campo=d.getField();
			EditText t=(EditText)layout.getChildAt(tiponumero.get(i));
			String texto=t.getText().toString().trim();
			consulta=consulta+campo+"=?,";
			valores.add(texto.equals("")?null:texto);
		}
		for(int i=0;i<tipotexto.size();i++){
			tagdatos d=(tagdatos)layout.getChildAt(tipotexto.get(i)).getTag();
			String campo=d.getField();
			EditText t=(EditText)layout.getChildAt(tipotexto.get(i));
			String texto=t.getText().toString().trim();
			consulta=consulta+campo+"=?,";
			valores.add(texto);
		}
		// Removes the comma after the last SET item.
		consulta=consulta.substring(0, consulta.length()-1);
		String campoindice=obtenerTipo(indice.get(0).intValue());
		String textoindice=obtenerTexto(indice.get(0));
		String nombreindice=obtenernombrecampo(indice.get(0));
		// The key must be a numeric or text type; otherwise an error dialog is shown and nothing
		// is written.
		if(campoindice.equals("numero") || campoindice.equals("texto")){
			consulta=consulta+" where "+nombreindice+" = ?";
		}else{
			msg.DialogMsg(getString(R.string.errordetipo), tabla);
			return;
		}
		valores.add(textoindice);
		final String consulta2=consulta;
		Thread t=new Thread(new Runnable(){
			public void run(){
				Looper.prepare();
				datosdeconexion.ejecutarquery(consulta2, valores);
				if(datosdeconexion.getExec()>0){
				msg.ToastMsg(getString(R.string.recordupdated));
				EDITANDO=0;
				reloadtable();
				}
				Looper.myLooper().quit();
				Looper.loop();
				
			}
		});
		t.start();
	}
	/**
	 * Shows the current row of r: switches to the navigation bar, then for each result column
	 * finds its EditText by label, writes the value and makes the field read-only. Any error,
	 * including a column with no matching field, is shown in a dialog.
	 */
	private void llenarcampos(ResultSet r){
		editable=false;
		layoutguardar.setVisibility(View.GONE);
		layoutnavigator.setVisibility(View.VISIBLE);
		menuheader.setVisibility(View.VISIBLE);
		if(r!=null){
			
			try{
				ResultSetMetaData rsmd=r.getMetaData();
				habilitarbuttons(true);
				int cols=rsmd.getColumnCount();
				for(int i=1;i<=cols;i++){
					String colname=rsmd.getColumnLabel(i);
					// obtenercampo also rebuilds indice, tiponumero and tipotexto on each call, so
					// these lists follow the layout of the record being shown.
					EditText b=(EditText)obtenercampo(colname);
					b.setText(r.getString(colname));
					b.setOnLongClickListener(new clickCampos());
					b.setOnClickListener(new clicktext());
					b.setFocusableInTouchMode(false);
					b.setInputType(InputType.TYPE_NULL);
					b.setOnKeyListener(new keycampos());
				}
			}catch(Exception ex){
				msg.DialogMsg(""+ex,"Exception");
			}
			
		}
	}
	/**
	 * While the fields are not editable, every key except MENU and BACK is consumed so it cannot
	 * change the text.
	 */
	private class keycampos implements OnKeyListener{
		public boolean onKey(View view, int i, KeyEvent event) {
			if(!editable && event.getKeyCode()!=KeyEvent.KEYCODE_MENU &&
					event.getKeyCode()!=KeyEvent.KEYCODE_BACK){
				return true;
			}
			return false;
		}
		
	}
	/**
	 * A long click on a value field picks its column and type for the filter dialog.
	 */
	private class clickCampos implements OnLongClickListener{
		public boolean onLongClick(View v) {
			tagdatos tag=(tagdatos)v.getTag();
			filterCampo=tag.getField();
			filterTipo=obtenerTipo(v);
			dialogofiltro();
			return true;
		}
	}
	/**
	 * Switches the tapped field to a text input type when it is clicked.
	 */
	private class clicktext implements OnClickListener{
		public void onClick(View v) {
			EditText t=(EditText)v;
			t.setInputType(InputType.TYPE_CLASS_TEXT);
			
		}
		
	}
	/**
	 * A click on a column label stores that column in orderCampo and offers ascending or
	 * descending order; each choice runs its query and closes the dialog.
	 */
	private class clicklabel implements OnClickListener{
		public void onClick(View v){
			tagdatos tag=(tagdatos)v.getTag();
			orderCampo=tag.getField().trim();
			
			orderdialog=new Dialog(context);
			orderdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			orderdialog.setContentView(R.layout.menuorderby);
			TextView titulo=(TextView)orderdialog.findViewById(R.id.titulodialogo);
			TextView asc=(TextView)orderdialog.findViewById(R.id.menu_orderbyasc);
			TextView desc=(TextView)orderdialog.findViewById(R.id.menu_orderbydesc);
			titulo.setText("ORDER BY "+orderCampo);
			asc.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					clickorderasc();
					orderdialog.dismiss();
				}
			});
			desc.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					clickorderdesc();
					orderdialog.dismiss();
				}
			});
			
			orderdialog.show();
		}
	}
	/**
	 * Reads the column name from the tag of the child at that position; labels and value fields
	 * share one tag.
	 */
	private String obtenernombrecampo(int posicion){
		tagdatos d=(tagdatos)layout.getChildAt(posicion).getTag();
		String nombre=d.getField().trim();
		return nombre;
	}
	/**
	 * Maps the SQL type to "numero", "texto" or "ninguno" by substring, checking numeric names
	 * first. Examples: "INT(11)" and "DECIMAL(8,2)" give numero, "VARCHAR(45)" and "DATETIME" give
	 * texto, "BLOB" gives ninguno.
	 */
	private String obtenerTipo(int posicion){
		tagdatos d=(tagdatos)layout.getChildAt(posicion).getTag();
		
		String tipo=d.getType().trim().toUpperCase();
		
		if(tipo.contains("INT") || tipo.contains("FLOAT") || tipo.contains("DECIMAL")||
				tipo.contains("DOUBLE")){tipo="numero";}
			else if(tipo.contains("CHAR") || tipo.contains("TEXT") || tipo.contains("DATE")||
				tipo.contains("TIME")){tipo="texto";}else{tipo="ninguno";}
			
		return tipo;
	}
	/**
	 * Same mapping as the position version, but it reads the tag of the given view.
	 */
	private String obtenerTipo(View v){
		tagdatos d=(tagdatos)v.getTag();
		
		String tipo=d.getType().trim().toUpperCase();
		
		if(tipo.contains("INT") || tipo.contains("FLOAT") || tipo.contains("DECIMAL")||
				tipo.contains("DOUBLE")){tipo="numero";}
			else if(tipo.contains("CHAR") || tipo.contains("TEXT") || tipo.contains("DATE")||
				tipo.contains("TIME")){tipo="texto";}else{tipo="ninguno";}
			
		return tipo;
	}
	/**
	 * The position must be that of an EditText, such as one taken from indice, tiponumero or
	 * tipotexto.
	 */
	private String obtenerTexto(int posicion){
		EditText e=(EditText)layout.getChildAt(posicion);
		return e.getText().toString();
	}
	/**
	 * Returns the EditText for the named column and rebuilds the three position lists from
	 * scratch. Primary-key fields go to indice only, and the other fields are sorted by type with
	 * the same substrings as obtenerTipo.
	 */
	private View obtenercampo(String campo){
		int childs=layout.getChildCount();
		EditText b=null;
		indice.clear();
		tiponumero.clear();
		tipotexto.clear();
		for(int i=0;i<childs;i++){
			// EditText extends TextView, so a matching value field also gets clicklabel here;
			// llenarcampos replaces that listener with clicktext right after.
			if(layout.getChildAt(i) instanceof TextView){ 
				tagdatos d=(tagdatos)layout.getChildAt(i).getTag();
				
				if(d.getField().equals(campo)){
					TextView t=(TextView)layout.getChildAt(i);
					t.setOnClickListener(new clicklabel());
				}
			}
			if(layout.getChildAt(i) instanceof EditText){
				tagdatos d=(tagdatos)layout.getChildAt(i).getTag();
				if(d.getField().equals(campo)){b=(EditText)layout.getChildAt(i);}
				if(d.getKey().equals("PRI")){
					indice.add(i);
				}else{
					String tipo=d.getType().trim().toUpperCase();
					if(tipo.contains("INT") || tipo.contains("FLOAT") || tipo.contains("DECIMAL")||
							tipo.contains("DOUBLE")){
						tiponumero.add(i);
					}
					if(tipo.contains("CHAR") || tipo.contains("TEXT") || tipo.contains("DATE")||
							tipo.contains("TIME")){
						tipotexto.add(i);
					}
				}
			}
		}
		return b;
	}
	/**
	 * Switches to the save bar, prepares the fields for a new record and disables navigation until
	 * the insert is saved or cancelled.
	 */
	private void insertarregistro(){
		layoutguardar.setVisibility(View.VISIBLE);
		layoutnavigator.setVisibility(View.GONE);
		menuheader.setVisibility(View.GONE);
		obtenercampo(""); // clasifica los campos en llave, numero y texto aunque no se haya mostrado un registro
		inicializarvalores();
		habilitarbuttons(false);
		
	}
	/**
	 * Inicializa todos los valores del Layout para guardar un nuevo registro.
	 */
	private void inicializarvalores(){
		editable=true;
			for(int i=0;i<tiponumero.size();i++){
				EditText t=(EditText)layout.getChildAt(tiponumero.get(i));
				tagdatos tag=(tagdatos)layout.getChildAt(tiponumero.get(i)).getTag();
				String valordefault=tag.getTieneDefault();
				// A default stored as the text "null" counts as no default and leaves the field
				// empty.
				if(!valordefault.equals("null")){
					t.setText(valordefault);
				}else{
					t.setText("");
				}
				
				t.setFocusableInTouchMode(true);
				t.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			for(int i=0;i<tipotexto.size();i++){
				EditText t=(EditText)layout.getChildAt(tipotexto.get(i));
				tagdatos tag=(tagdatos)layout.getChildAt(tipotexto.get(i)).getTag();
				String valordefault=tag.getTieneDefault();
				if(!valordefault.equals("null")){
					t.setText(valordefault);
				}else{
					t.setText("");
				}
				t.setFocusableInTouchMode(true);
				t.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			for(int i=0;i<indice.size();i++){
				EditText t=(EditText)layout.getChildAt(indice.get(i));
				tagdatos tag=(tagdatos)layout.getChildAt(indice.get(i)).getTag();
				
			
				// An auto-increment key is shown as the word auto_increment, which guardarnuevo
				// then leaves out of the INSERT.
				Boolean auto=tag.getExtra().contains("auto_increment");
				if(auto){
					t.setText("auto_increment");
				}else{
					t.setText("");
				}
					t.setFocusableInTouchMode(true);
					t.setInputType(InputType.TYPE_CLASS_TEXT);
		
			}
		
	}
	/**
	 * Unlocks only the non-key fields, so the key that guardaredicion uses in WHERE keeps the
	 * loaded value.
	 */
	private void habilitartextonumero(){
		editable=true;
		for(int i=0;i<tiponumero.size();i++){
			EditText t=(EditText)layout.getChildAt(tiponumero.get(i));
			t.setFocusableInTouchMode(true);
			t.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		for(int i=0;i<tipotexto.size();i++){
			EditText t=(EditText)layout.getChildAt(tipotexto.get(i));
			t.setFocusableInTouchMode(true);
			t.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}
	/**
	 * Habilita los campos para editar el registro actual.
	 */
	private void editarregistro(){
		// Editing needs a primary key, because the update finds the record through the first entry
		// of indice.
		if(indice.size()>0){
		
			habilitartextonumero();
			layoutguardar.setVisibility(View.VISIBLE);
			layoutnavigator.setVisibility(View.GONE);
			menuheader.setVisibility(View.GONE);
				
		}else{
			msg.DialogMsg(getString(R.string.sinindice), tabla);
		}
		
		
	}
	/**
	 * Metodo para eliminar registro.
	 */
	private void eliminarRegistro(){
		// Deletes by the first primary key field, reading the key value when the dialog opens.
		// Tables without a key show the sinindice message.
		if(indice.size()>0){
			final String tipocampo=obtenerTipo(indice.get(0).intValue());
			final String texto=obtenerTexto(indice.get(0));
			final String nombre=obtenernombrecampo(indice.get(0));
			
			final Dialog dialog=new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.textviewbox);
			TextView text=(TextView)dialog.findViewById(R.id.textview);
			TextView titulo=(TextView)dialog.findViewById(R.id.titulodialogo);
			text.setText(getString(R.string.eliminar)+" : "+nombre+" = "+texto);
			titulo.setText(getString(R.string.eliminar));
			Button btnguardar=(Button)dialog.findViewById(R.id.btnok);
			Button btncancelar=(Button)dialog.findViewById(R.id.cancelardialogo);
			btnguardar.setOnClickListener(new OnClickListener(){
				
				public void onClick(View view) {
					Thread t=new Thread(new Runnable(){

						public void run() {
							Looper.prepare();
							// A numeric key is written into the DELETE directly, while a text key
							// goes as a single parameter.
							if(tipocampo.equals("numero")){
								String q="delete from `"+tabla+"` where `"+nombre+"`="+texto;
								datosdeconexion.ejecutarquery(q);
								if(datosdeconexion.getExec()>0){
									msg.ToastMsg(getString(R.string.recorddeleted));
									reloadtable();}
							}else if(tipocampo.equals("texto")){
								String q="delete from `"+tabla+"` where `"+nombre+"`=?";
								datosdeconexion.ejecutarquery(q, Collections.singletonList(texto));
								if(datosdeconexion.getExec()>0){
									msg.ToastMsg(getString(R.string.recorddeleted));
									reloadtable();
								}
							}else{
								msg.DialogMsg(getString(R.string.errordetipo), tabla);
							}
						Looper.myLooper().quit();
						Looper.loop();
						}
						
					});
					t.start();
					dialog.dismiss();
				}
			});
			btncancelar.setOnClickListener(new OnClickListener(){
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.show();
			
		}else{
			msg.DialogMsg(getString(R.string.sinindice), tabla);
		}
	}
	/**
	 * Counts the table rows, then loads up to 5000 rows from the first one and shows them. row
	 * holds the full count, so it can be larger than the number of rows loaded.
	 */
	private void reloadtable(){
		// Its progress dialog belongs to the main thread, also when a worker asks for the reload.
		if(Looper.myLooper()!=Looper.getMainLooper()){
			handler.post(new Runnable(){
				public void run(){
					reloadtable();
				}
			});
			return;
		}
		bar=ProgressDialog.show(context, this.getString(R.string.consulting), this.getString(R.string.queryprocess));
		Thread t=new Thread(){
			public void run(){
				Looper.prepare();
				query="select count(*) as cantidad from `"+tabla+"`";
				
				datosdeconexion.consultarquery(query);
				res=datosdeconexion.getConsulta();
				row=0;
				try {
					res.first();
					row=res.getInt("cantidad");
				} catch (Exception e) {
					
				}
				// query keeps the SELECT without LIMIT so the order-by methods can add their own
				// ORDER BY before the limit.
				query="select * from `"+tabla+"`";
				datosdeconexion.consultarquery(query+" LIMIT 5000");
				res=datosdeconexion.getConsulta();
				try {
					res.first();
				} catch (Exception e) {
					
				}//asigna el primer registro
				
				msg.ToastMsg(row+" "+context.getString(R.string.registros));
				// A non-empty table shows its first record; an empty one locks the fields and
				// disables navigation.
				if(row>0){
					handler.post(new Runnable(){
						public void run(){
							llenarcampos(res);
						}
					});
					
				}else{
					handler.post(new Runnable(){
						public void run(){
							hablitaredits(false);
							habilitarbuttons(false);
						}
					});
				}
				bar.dismiss();
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		t.start();
	}
	/**
	 * Metodo para generar los campos a rellenar, en el layout de trabajo.
	 */
	private void generarcampos(){
		int dip10=dimension.diptopx(10);
		params.setMargins(0, dip10, 0, 0);
		for(modelcampos m:listTable){
			String campo=m.getField();
			tagdatos datos=new tagdatos(m.getField(),m.getType(),m.getEsNull(),m.getKey(),m.getTieneDefault(),m.getExtra());
				label=(TextView)getLayoutInflater().inflate(R.layout.labeltitulo, null);
				texto=(EditText)getLayoutInflater().inflate(R.layout.textocampo, null);
				label.setText(campo);
				texto.setText("");
				label.setTag(datos);
				texto.setTag(datos);
				layout.addView(label,params);
				layout.addView(texto);
		}
		
	}
	/**
	 * Holds one column's description: name, SQL type, null flag, key kind, default and extra. The
	 * layout views keep it as their tag.
	 */
	private class tagdatos{
		private String field="",type="",esNull="",key="",tieneDefault="",extra="";
		public tagdatos(String field,String type,String esnull,String key,String tieneDefault,String extra){
			this.field=field;
			this.type=type;
			this.esNull=esnull;
			this.key=key;
			this.tieneDefault=tieneDefault;
			this.extra=extra;
		}
		public String getField(){
			return field;
		}
		public String getType(){
			return type;
		}
		public String getEsNull(){
			return esNull;
		}
		public String getKey(){
			return key;
		}
		/**
		 * A null default is returned as an empty string, so callers can compare it without a null
		 * check.
		 */
		public String getTieneDefault(){
			if(tieneDefault==null){return "";}
			return tieneDefault;
		}
		public String getExtra(){
			return extra;
		}
	}
}
