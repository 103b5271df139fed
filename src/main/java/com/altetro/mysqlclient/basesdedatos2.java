/*
 * An Android screen that lists the databases on the connection opened earlier, shows the tables of
 * the one picked, and opens a design, data or query screen for a tapped table. onCreate copies the
 * shared connection from Inicio and fetches database names on a worker thread. It then wires the
 * listeners through asignaraccion and fills the spinner through llenardbs. Picking a database
 * loads its tables on another thread and shows them through llenarlistatablas. Worker threads
 * write bd, tabla, consulta and bar, and the main thread reads them inside handler posts. The
 * connection is closed in onDestroy, but only when the activity is finishing.
 */
package com.altetro.mysqlclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.altetro.mysqlclient.utilities.ActionItem;
import com.altetro.mysqlclient.utilities.MainActivity;
import com.altetro.mysqlclient.utilities.QuickAction;

import java.sql.ResultSet;
import java.util.ArrayList;

public class basesdedatos2 extends MainActivity {
    /**
     * Static, so every instance of this activity shares it; onCreate replaces it with a new
     * wrapper around Inicio's connection each time it runs past the null check.
     */
    static datosdeconexion datosdeconexion;        
    private Mensajes msg;
    private LayoutInflater inflater;
    private View popupView;
    private ImageButton menuheader;
    // Popup Menu
    private PopupWindow pw;
    private Spinner listadbs;
    private SharedPreferences preferences;
  
    /**
     * Database names from the last fetch; when null or empty, the spinner is left as it was.
     */
    String[] bd;    
    ArrayList<DataSpinner> listadodbs = new ArrayList<DataSpinner>();
    private ArrayAdapter<DataSpinner> datosdbs;    
    private ImageButton btnback, btnrefresh, guardar, cancelar;
 
    /**
     * Raw table entries from the last selection; llenarlistatablas splits each one on "|" into a
     * name and a type.
     */
    String tabla[];
   
    private ListView lstTablas;
    private ProgressDialog bar;
    private dimension dim;
    private conectarmysql mysql;
    private Handler handler;
    private Context context;
    private ListaTablasAdapter adapter;
    /**
     * The table last tapped in the list; the list click sets it before the QuickAction is shown,
     * and the action handler reads its name.
     */
    ListaTablas tablaselected;
    /**
     * Empty until the spinner first fires a selection; passed as the "db" extra to Advanced and
     * verconsulta.
     */
    String selecteddb="";
    static convertir convertir;
    private modelcampos campos=null;
    /**
     * Public and static so viewTable can read it; case 1 of the action menu clears it and adds one
     * modelcampos per DESCRIBE row before viewTable is started.
     */
    public static ArrayList<modelcampos> listCampos= new ArrayList<modelcampos>();
    /**
     * The last DESCRIBE result, written by the worker threads of the action menu.
     */
    private ResultSet consulta;
    ArrayList<ListaTablas> listaacargar=new ArrayList<ListaTablas>();    
    QuickAction action;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basesdedatos2);
        context=this;
        // Records which activity is running in a static field of Inicio.
        Inicio.ACTIVIDAD=getClass().getName();
        msg=new Mensajes(context);
        dim=new dimension(context);
        mysql = new conectarmysql(context);        
        handler=new Handler();
        
        
        // With no connection from Inicio there is nothing to list, so the activity closes before
        // any view is looked up.
        if(Inicio.datosdeconexion==null) {
            finish();
            return;
        }
        datosdeconexion = new datosdeconexion(context,Inicio.datosdeconexion.getConn());                        
        guardar=findViewById(R.id.btn_guardar);
        cancelar=findViewById(R.id.btn_cancelar);
        btnrefresh=findViewById(R.id.btnrefresh);
        btnback=findViewById(R.id.btnback);
        listadbs=findViewById(R.id.cmbdbs);
        lstTablas=findViewById(R.id.lstTables);
        menuheader=findViewById(R.id.btnmenu);
        CharSequence msgdb = getString(R.string.obteniendo) + " " + getString(R.string.db);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.menudatabase, null, false);
        
        // The worker thread dismisses this dialog once the fetch returns.
        bar = msg.barraprogreso(msgdb.toString(), msgdb.toString(), false, context);
        bar.show();

        // The database list is fetched off the UI thread. Looper.prepare gives this thread a
        // message queue; messages are shown on the main thread, so the looper is ended after
        // the fetch and Looper.loop returns at once.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                    datosdeconexion.obtenerdbs();                    
                    bd = datosdeconexion.getDbs();
                    bar.dismiss();
                    // The button, spinner and list listeners are attached only after the database
                    // list has been fetched. Until then, taps on them do nothing.
                    // They are attached before the list is posted, so the spinner's first
                    // selection reaches its listener.
                    asignaraccion();
                    
                    // The outer post checks bd on the main thread. llenardbs is posted once more,
                    // and it posts setAdapter again, so the spinner changes three queue turns
                    // after the fetch.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                  
                            // A null or empty list leaves the spinner without an adapter, so no
                            // selection fires and no tables are loaded.
                            if (bd != null && bd.length > 0) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        llenardbs ();
                                    }
                                });
                            }
                        }
                    });                    
                    Looper.myLooper().quit();
                    Looper.loop();            
            }
        }.start();
    }


    /**
     * Menu handler that opens Advanced with the chosen database and an empty column. showPopup
     * must have run first, because pw is dismissed here.
     */
    public void generador(View view) {
        pw.dismiss();
        Intent consulta = new Intent(context, Advanced.class);
        consulta.putExtra("db", selecteddb);
        consulta.putExtra("columna","");
        startActivity(consulta);        
    }

    /**
     * Dismisses the popup, then fetches the databases again through actualizar().
     */
    public void actualizar(View view) {
        pw.dismiss();
        actualizar();
    }
    
    /**
     * Asks for confirmation before finishing. Finishing makes onDestroy close the connection.
     */
    public void goback(View view) {
        pw.dismiss();    
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.textviewbox);
        TextView text = dialog.findViewById(R.id.textview);
        TextView titulo = dialog.findViewById(R.id.titulodialogo);                
        text.setText(getString(R.string.desconectar)+"?");
        titulo.setText(getString(R.string.desconectar));
        Button btnguardar = dialog.findViewById(R.id.btnok);
        Button btncancelar = dialog.findViewById(R.id.cancelardialogo);
        btnguardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        btncancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // Any failure here, including bar being null, is ignored so that state saving still goes
        // ahead.
        try{
            bar.dismiss();
        }
        catch (Exception ex){    
        }
            super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the spinner items from bd, numbering them in order; e.g. bd {"shop","test"} gives
     * DataSpinner(0,"shop") and DataSpinner(1,"test"). Once the new adapter is set, the spinner
     * selects its first item, which fires onItemSelected and loads that database's tables.
     */
    private void llenardbs () {
     try
        {
            // A new list is made, not cleared, so the adapter that is still shown keeps its own
            // items until it is replaced.
            listadodbs = new ArrayList<DataSpinner>();
            int contador=0;
            if(bd!=null)
            {
                for (String s : bd) {
                    listadodbs.add(new DataSpinner(contador++,s));
                }
            }
            datosdbs= new ArrayAdapter<DataSpinner>(context, android.R.layout.simple_spinner_item, listadodbs);
            datosdbs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            
            // The adapter is built here but attached in a later main-thread turn.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listadbs.setAdapter(datosdbs);                                                             
                }            
            });
                                                       
        }catch (Exception ex){           
            }
        }

    /**
     * Builds a new PopupWindow on each call and shows popupView at the top right, offset
     * vertically by dim.diptopx(75).
     */
    public void showPopup(View view) {
        pw = new PopupWindow(context);
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        // A touch outside the popup dismisses it, and returning true consumes that touch.
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean b = false;
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pw.dismiss();
                    b = true;
                }
                return b;
            }
        });
        // Seteamos la altura y anchura del PopupWindow
        pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // This later call replaces the setOutsideTouchable(true) made above.
        pw.setOutsideTouchable(false);
        // Seteamos la vista dentro del PopupWindow
        pw.setContentView(popupView);
        pw.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, dim.diptopx(75));

    }

    /**
     * Hides the soft keyboard for the view's window; a null view does nothing.
     */
    public void hideKeyboard(View view){
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null){
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Attaches every listener and builds the QuickAction. It is called from onCreate's worker
     * thread once the databases have been fetched.
     */
    public void asignaraccion(){
        // Shows the same disconnect confirmation as goback, without dismissing a popup first.
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.textviewbox);
                TextView text = dialog.findViewById(R.id.textview);
                TextView titulo = dialog.findViewById(R.id.titulodialogo);                
                text.setText(getString(R.string.desconectar)+"?");
                titulo.setText(getString(R.string.desconectar));
                Button btnguardar = dialog.findViewById(R.id.btnok);
                Button btncancelar = dialog.findViewById(R.id.cancelardialogo);
                btnguardar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
                btncancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        
        btnrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actualizar();
            }
        });
        
        // A short press on save only shows a toast.
        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
                msg.ToastMsg("guardando...");
            }

        });
        
        // Returning true consumes the long press, so no click follows it; the long presses on both
        // buttons only show their label.
        guardar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                msg.ToastMsg(getString(R.string.save));                
                return true;
            }
        });
        
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }            
        });
        
        cancelar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                msg.ToastMsg(getString(R.string.cancelar));                
                return true;
            }
        });
        
        
        // Every selection, including the one the spinner fires when an adapter is set, reloads the
        // table list.
        listadbs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selecteddb = ((DataSpinner)parent.getItemAtPosition(position)).getText();                
                
                CharSequence msgdb = getString(R.string.obteniendo) + " " + getString(R.string.tabla);
                // Replaces the shared bar; the worker below dismisses whichever dialog bar refers
                // to at that moment.
                bar =msg.barraprogreso(msgdb.toString(), msgdb.toString(), false, context);
                bar.show();
                
                new Thread(){
                    public void run(){
                        Looper.prepare();
                            // Tables are listed first, and then usardb makes the chosen database
                            // the default. Later unqualified statements such as DESCRIBE then run
                            // against it.
                            datosdeconexion.consultarTablas(selecteddb);
                            tabla = datosdeconexion.getTablas();
                            datosdeconexion.usardb(selecteddb);
                            // The list is filled on the main thread, because views are touched
                            // there.
                            handler.post(new Runnable(){
                               @Override
                               public void run(){
                                  llenarlistatablas();
                               }   
                            });                            
                            bar.dismiss();
                            Looper.myLooper().quit();
                            Looper.loop();                                              
                    }
                }.start();
                
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                String sinbd = context.getString(R.string.sinbd);
                msg.ToastMsg(sinbd);
            }        
        });
        
        
        // Items are added at positions 0, 1 and 2 in this order, and onItemClick switches on these
        // positions. Reordering the addActionItem calls changes which action runs.
        action = new QuickAction(context);    

            ActionItem iDiseno = new ActionItem(getResources().getDrawable(R.drawable.diseno));
                 iDiseno.setTitle(getString(R.string.diseno));
            ActionItem iVerTabla = new ActionItem(getResources().getDrawable(R.drawable.ver));
                 iVerTabla.setTitle(getString(R.string.vertabla));    
            ActionItem iQuery = new ActionItem(getResources().getDrawable(R.drawable.avanzado));
                 iQuery.setTitle(getString(R.string.advancedquery));
          
            //add action items into QuickAction         
            action.addActionItem(iDiseno);
            action.addActionItem(iVerTabla);
            action.addActionItem(iQuery);
            action.setAnimStyle(4);

 
            //Set listener for action item clicked
            action.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {      
                @Override
                public void onItemClick(int pos) {           
                    // Read once on the main thread and captured by the worker threads, so a later
                    // tap cannot change the table a running action uses.
                    final String tabla=tablaselected.getNombre();                                    
                       
                    switch(pos)
                    {
                        // Design: the DESCRIBE result and bar are passed to convertir.pasarahtml
                        // before verconsulta opens with the database and table; if consulta is
                        // null, only the dialog is dismissed.
                        case 0:
                        String design = context.getString(R.string.design);
                        String estructure = context.getString(R.string.structure);
                        bar = msg.barraprogreso(design, estructure, false, context);
                        bar.show();   
                        new Thread(){
                         public void run(){
                             Looper.prepare();  
                             // backticks inside the identifier are doubled so the name stays quoted
                             final String c = "DESCRIBE `"+tabla.replace("`", "``")+"`";                
                             datosdeconexion.consultarquery(c);
                             consulta = datosdeconexion.getConsulta();                
                             if(consulta!=null)
                              {                    
                                // Replaces the static convertir each time Design runs.
                                convertir = new convertir(context);
                                convertir.pasarahtml(consulta,bar);
                                Intent diseno = new Intent(context, verconsulta.class);
                                diseno.putExtra("db",selecteddb);
                                diseno.putExtra("table",tabla);                
                                startActivity(diseno);                                    
                              }
                              bar.dismiss();
                              Looper.myLooper().quit();
                              Looper.loop();
                            }
                        }.start();                                           
                        break;
                        // View table: listCampos is cleared on the main thread before the worker
                        // fills it. viewTable starts only after every row has been added.
                        case 1: 
                            // Without this clear, rows from the previously viewed table would stay
                            // in the list.
                            listCampos.clear();
                            String vtabla=context.getString(R.string.vertabla);                                    
                            bar = msg.barraprogreso(vtabla, vtabla, false, context);
                            bar.show();
                                                
                            new Thread(){
                                public void run(){
                                    Looper.prepare();
                                    final String c = "DESCRIBE `"+tabla.replace("`", "``")+"`";                
                                    datosdeconexion.consultarquery(c);
                                    consulta = datosdeconexion.getConsulta();                
                                    if(consulta!=null)
                                    {
                                        try{
                                            // Rewinds the cursor so that every row is read from
                                            // the first one.
                                            consulta.beforeFirst();
                                            while(consulta.next()){
                                                // One model per column; e.g. a row with Field "id"
                                                // and Type "int(11)" gives
                                                // modelcampos("id","int(11)",...) with the Null,
                                                // Key, Default and Extra values in that order.
                                                campos= new modelcampos(consulta.getString("Field"),consulta.getString("Type"),consulta.getString("Null"),consulta.getString("Key"),consulta.getString("Default"),consulta.getString("Extra"));
                                                listCampos.add(campos);
                                            }
                                            Intent abrirtabla = new Intent(context,viewTable.class);   
                                            abrirtabla.putExtra("tabla",tabla); 
                                            startActivity(abrirtabla);    
                                    }
                                catch (Exception ex){                    
                                    // Any failure while reading shows its message, and viewTable
                                    // is not opened.
                                    msg.DialogMsg(ex.getMessage(),"Error");
                                    }
                                   }
                                   bar.dismiss();
                                    Looper.myLooper().quit();
                                    Looper.loop();                                                                         
                                }
                            }.start(); 
                        break;    
                        // Advanced query: opens straight away on the main thread, passing the
                        // table name as the "columna" extra.
                        case 2:
                        Intent consulta = new Intent(context, Advanced.class);
                        consulta.putExtra("db", selecteddb);
                        consulta.putExtra("columna",tabla);
                        startActivity(consulta);
                       
                    }                
                }
            });
          
        // A tap stores the row's table and anchors the action menu to that row.
        lstTablas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tablaselected = adapter.getItem(position);                 
                action.show(view);                    
            }
        });    
        // The header button opens the popup menu built from popupView.
        menuheader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);            
            }
        }); 
        
    }    
    

     /**
      * The same fetch that onCreate runs, without attaching the listeners again. If the list comes
      * back non-empty, the spinner is refilled, its selection fires, and the tables are reloaded.
      */
     public void actualizar()
        {
         CharSequence msgdb = getString(R.string.obteniendo) + " " + getString(R.string.db);
         bar = msg.barraprogreso(msgdb.toString(), msgdb.toString(), false, context);
         bar.show();
         
         new Thread(){
            public void run(){
                Looper.prepare();
                datosdeconexion.obtenerdbs();                    
                bd = datosdeconexion.getDbs();
                bar.dismiss();
                
                handler.post(new Runnable() {
                    
                    public void run() {
                        if(bd != null && bd.length > 0){
                            handler.post(new Runnable(){
                                public void run(){
                                    llenardbs();
                                }
                            });
                        }
                     }
                });
                Looper.myLooper().quit();
                Looper.loop();
             }
         }.start();
        }
     
     /**
      * Runs on the main thread through a post. Each entry is split on "|"; e.g. "users|TABLA"
      * gives ListaTablas("users","TABLA"). An entry without "|" throws, the error dialog is shown,
      * and the adapter that was shown is not replaced.
      */
     public void llenarlistatablas () 
        {
            try
            {               
                listaacargar = new ArrayList<ListaTablas>();                
                // A null tabla gives an empty adapter, which clears the list.
                if(tabla!=null)
                {
                    String[] datos;
                    for (String s : tabla) 
                    {
                        datos=s.split("\\|");
                        listaacargar.add(new ListaTablas(datos[0], datos[1]));
                    }
                }
               
                adapter = new ListaTablasAdapter(listaacargar, context);
                // Attached in a separate post, after the whole list has been built.
                handler.post(new Runnable(){
                    public void run(){
                        lstTablas.setAdapter(adapter);
                    }
                });                                       
            }catch(Exception ex){            
                 msg.DialogMsg(ex.getMessage(),getString(R.string.error));
           }
        }
    

    @Override
    protected void onPause()
    {        
        super.onPause();
        // Stores this activity's class name under "actividad" in the shared preferences named by
        // Inicio.shared; commit writes it synchronously.
        preferences = getSharedPreferences(Inicio.shared, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("actividad", getClass().getName());
        editor.commit();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();        
        // A recreation that is not a finish, such as a rotation, keeps the connection open; only a
        // real finish closes it.
        if(this.isFinishing())
        {
            try{
            datosdeconexion.cerrarConexion();
            // The toast is shown only when the wrapper reports the connection as closed;
            // exceptions during closing are ignored.
            if(datosdeconexion.getCerrado()==true)
            {
                String desconectado = context.getString(R.string.desconectado); 
                msg.ToastMsg(desconectado);
            }
                            }catch(Exception ex){                
            }
        }
    }
    
 }
