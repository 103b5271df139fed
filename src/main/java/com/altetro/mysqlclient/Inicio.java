/*
 * Start screen that lists saved MySQL connections from the local model database and acts on them.
 * onCreate binds the views, resolves the app database path and an external-storage folder, wires
 * the listeners in asignaraccion and fills the list; onResume reloads it. Tapping a row stores it
 * in conexionselected and opens a quick-action bar whose positions map to delete, edit and
 * connect. The overflow button opens a popup whose handlers back up, restore, import, show version
 * info or exit, and most of them dismiss that popup first. Connecting decrypts the password, opens
 * the connection on a worker thread and starts the databases screen when it succeeds.
 */
package com.altetro.mysqlclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altetro.mysqlclient.models.ConexionesModel;
import com.altetro.mysqlclient.models.QueriesModel;
import com.altetro.mysqlclient.utilities.ActionItem;
import com.altetro.mysqlclient.utilities.MainActivity;
import com.altetro.mysqlclient.utilities.QuickAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.briletia.androyiid.DbCriteria;
import pl.briletia.androyiid.base.Cache;

public class Inicio extends MainActivity {

    /**
     * Key passed to EncodeDecodeAES both when Importar encrypts passwords and when the connect
     * action decrypts them, so values stored under one key are read back with the same key.
     */
    public static final String seedkey = "mysqlclient";
    /**
     * Assigned by the connect worker thread just before the databases screen starts. Because it is
     * static, other classes in the package can reach it after this instance is gone.
     */
    static datosdeconexion datosdeconexion;
    /**
     * Set to this activity's class name in onCreate.
     */
    static String ACTIVIDAD;
    /**
     * Name of the SharedPreferences file where onPause and onDestroy write the actividad key.
     */
    static String shared = "datosdeconexion";
    QuickAction action;
    /**
     * Row last tapped in the list. The quick-action handler reads its id, so it must be set before
     * action.show runs.
     */
    ListaConexiones conexionselected;
    private dimension dim = null;
    /**
     * Backup and import folder, ending in a slash and filled in onCreate. It stays empty if the
     * canonical path lookup throws.
     */
    private String dir = "";
    private String filename = "data.txt";
    private String filesql = "datasql.txt";
    private conectarmysql mysql;
    private Context context;
    private PopupWindow pw;
    private SharedPreferences preferences;
    private LayoutInflater inflater;
    private View popupView;
    private ImageButton more;
    private ImageButton nuevo;
    private Mensajes msg;
    private ListView lstConexiones;
    private ListaConexionesAdapter adapter;
    private Handler handler;
    private ProgressDialog bar;
    private guardararchivo archivo;
    private String dirdb = "";
    /**
     * Lines from the last file read by obtenerarchivo. Importar iterates over them right after
     * each successful call.
     */
    private ArrayList<String> textfile;
    private AutoCompleteTextView buscar;
    private Class<?> activity;
    ArrayList<ListaConexiones> listaacargar = new ArrayList<ListaConexiones>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inicio);

        context = this;
        ACTIVIDAD = this.getClass().getName();
        msg = new Mensajes(context);
        dim = new dimension(context);
        mysql = new conectarmysql(context);
        handler = new Handler();
        archivo = new guardararchivo(context);

        //bindings
        more = (ImageButton) findViewById(R.id.btn_more);
        nuevo = (ImageButton) findViewById(R.id.btn_nuevaconexion);
        buscar = (AutoCompleteTextView) findViewById(R.id.searchconnection);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.menuinicio, null, false);
        lstConexiones = (ListView) findViewById(R.id.listaconexiones);

        // Absolute path of the local mysqlclient.db that Respaldar copies out and Restaurar
        // overwrites.
        dirdb = context.getDatabasePath("mysqlclient.db").getPath();

        try {
            // For example, a storage root of /storage/emulated/0 gives
            // /storage/emulated/0/.altetro/ as the folder for database.dat, data.txt and
            // datasql.txt.
            dir = Environment.getExternalStorageDirectory().getCanonicalPath() + "/.altetro/";

            File directorio = new File(dir);
            if (!directorio.exists()) {
                directorio.mkdirs();
            }
        } catch (IOException ex) {
            
        }

        // The listeners use the views bound above, so wiring must come after the findViewById
        // calls and before the first list fill.
        asignaraccion();

        llenarlista();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // bar stays null until a connect has been started. The catch absorbs the resulting
        // exception, so saving state works in either case.
        try {
            bar.dismiss();
        } catch (Exception ex) {
            
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the local database file to database.dat in dir and reports the result as a toast or
     * an error dialog. It dismisses pw first, so showPopup must already have run.
     */
    public void Respaldar(View vw) {
        pw.dismiss();
        try {
            archivo.copiararchivo(dirdb, dir + "database.dat");
            msg.ToastMsg(getString(R.string.backupcomplete));
        } catch (Exception ex) {
            msg.DialogMsg(ex.getMessage(), "Error");
        }
    }

    /**
     * Refuses with an error dialog when no database.dat backup exists. The list is reloaded
     * afterwards whether or not the copy succeeded.
     */
    public void Restaurar(View vw) {
        pw.dismiss();
        try {
            File file = new File(dir + "database.dat");
            if (file.exists() == false) {
                throw new Exception("No existe archivo de respaldo");
            }

            archivo.copiararchivo(dir + "database.dat", dirdb);
            msg.ToastMsg(getString(R.string.restorecomplete));
        } catch (Exception ex) {
            msg.DialogMsg(ex.getMessage(), "Error");
        }
        llenarlista();
    }

    /**
     * Imports connections from data.txt and saved queries from datasql.txt in dir. A missing file
     * is only reported with a toast, and the other file is still processed. Each record is saved
     * through its model, and the list is reloaded at the end.
     */
    public void Importar(View vw) {
        pw.dismiss();
        try {

            File file = new File(dir + filename);
            if (file.exists() == false) {
                msg.ToastMsg(getString(R.string.noconnrestored));
            } else {
                if (obtenerarchivo(dir + filename)) {
                    int i = 1;
                    // Each line has the form server;port;user;password. For example,
                    // db.local;3306;root;secret gives servidor db.local, puerto 3306 and usuario
                    // root. A line with fewer than four fields throws and jumps to the error
                    // dialog: rows already saved stay saved, and the query import is skipped.
                    for (String linea : textfile) {
                        // The name is the conexion string resource followed by the counter: 1 for
                        // the first line, 2 for the second, and so on.
                        String nombre = getString(R.string.conexion) + i;
                        String[] datos = linea.split(";");
                        ConexionesModel conexion = new ConexionesModel();
                        conexion.nombre = nombre;
                        conexion.servidor = datos[0];
                        conexion.puerto = datos[1];
                        conexion.usuario = datos[2];
                        // A non-blank password is stored encrypted with seedkey. A blank or
                        // whitespace-only password is stored as an empty string.
                        conexion.password = datos[3].trim().length() > 0 ? EncodeDecodeAES.encrypt(seedkey, datos[3].trim()) : "";
                        conexion.save();
                        i++;
                    }
                }
            }

            File archivosql = new File(dir + filesql);
            if (archivosql.exists() == false) {
                msg.ToastMsg(getString(R.string.nosqlrestored));
            } else {
                if (obtenerarchivo(dir + filesql)) {
                    String textocompleto = "";
                    for (String linea : textfile) {
                        // The lines are rejoined with newlines and then split on semicolons, so
                        // one statement can span several lines.
                        textocompleto += linea + "\n";
                    }
                    // For the two lines SELECT 1; and SELECT 2;, the joined text SELECT 1;\nSELECT
                    // 2; is trimmed and then split. That gives SELECT 1 and \nSELECT 2, with the
                    // leading newline kept. split drops the trailing empty piece.
                    String[] datos = textocompleto.trim().split(";");
                    int i = 1;
                    for (String linea : datos) {
                        String nombre = getString(R.string.consulta) + i;
                        QueriesModel registro = new QueriesModel();
                        registro.nombre = nombre;
                        registro.query = linea;
                        registro.save();
                        i++;
                    }
                }
            }
            // This toast appears whenever no exception occurred, even if neither file existed.
            msg.ToastMsg(getString(R.string.importcomplete));
        } catch (Exception ex) {
            msg.DialogMsg(ex.getMessage(), "Error");
        }
        llenarlista();
    }

    /**
     * Reads the whole file at ruta into textfile, one entry per line with the line terminators
     * removed. Returns false on any failure. textfile is reset to an empty list first, so a failed
     * read leaves it empty rather than holding the previous file's lines.
     */
    public boolean obtenerarchivo(String ruta) {
        boolean ret = true;
        BufferedReader br = null;
        try {
            textfile = new ArrayList<String>();
            br = new BufferedReader(new FileReader(ruta));
            ArrayList<String> texto = new ArrayList<String>();
            String linea;
            while ((linea = br.readLine()) != null) {
                texto.add(linea);
            }
            textfile = texto;
        } catch (Exception ex) {
            ret = false;
        } finally {
            try {
                // Closes the reader on both the success and the failure path. An error while
                // closing is ignored and does not change the result.
                if (br != null) br.close();
            } catch (Exception ex) {
            }
        }
        return ret;
    }

    public void Salir(View vw) {
        // Ends the whole process at once, so no further lifecycle callbacks of this activity run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Shows the app name and the package versionName in a dialog titled with the acerca string. If
     * the package lookup fails, an error dialog is shown instead.
     */
    public void Acercade(View vw) {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            String app = getString(R.string.app_name);
            String texto = app + " " + version + "\n\nEmail: contacto@app.example";
            String acer = getString(R.string.acerca);
            msg.DialogMsg(texto, acer);
        } catch (Exception ex) {
            msg.DialogMsg(ex.getMessage(), getString(R.string.error));
        }
    }

    public void hideKeyboard(View v) {
        // Hides the soft keyboard attached to v's window; a null v does nothing.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showPopup(View vw) {
        // Builds a new PopupWindow around the shared menu view on each call and stores it in pw,
        // which the menu handlers dismiss.
        pw = new PopupWindow(context);
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        pw.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A touch outside the popup closes it and is consumed. Other touches pass through
                // to the popup content.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });
        pw.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        pw.setOutsideTouchable(false);
        pw.setContentView(popupView);
        int usabley = vw.getHeight();

        // With BOTTOM|RIGHT gravity the y offset counts up from the bottom edge. A 48-pixel-high
        // anchor button therefore places the popup 48 pixels above the bottom of the window.
        pw.showAtLocation(vw, Gravity.BOTTOM | Gravity.RIGHT, 0, usabley);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list so connections added or edited in the conexion screen show up when the
        // user returns here.
        llenarlista();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the actividad key that onPause set. onDestroy runs after onPause, so after
        // destruction the stored value is empty.
        preferences = getSharedPreferences(shared, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("actividad", "");
        editor.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        preferences = getSharedPreferences(shared, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Records this activity's class name under actividad in the datosdeconexion preferences
        // each time the activity pauses.
        editor.putString("actividad", this.getClass().getName());
        editor.commit();
    }

    /**
     * Wires the new-connection button, the overflow menu, live search, the quick-action bar and
     * the row click. Called once from onCreate after the views are bound.
     */
    public void asignaraccion() {
        more.setOnClickListener(new menuclick());
        nuevo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent inuevo = new Intent(context, conexion.class);
                startActivity(inuevo);
            }
        });
        nuevo.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                String msgt = getString(R.string.Nuevaconexion);
                msg.ToastMsg(msgt);
                return true;
            }
        });
        buscar.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reruns the database query on every text change, so the list follows each
                // keystroke.
                filtrarlista(s);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        //quick action
        action = new QuickAction(context);
        ActionItem iEliminar = new ActionItem(getResources().getDrawable(R.drawable.ic_action_discard));
        iEliminar.setTitle(getString(R.string.eliminarconn));
        ActionItem iEditar = new ActionItem(getResources().getDrawable(R.drawable.ic_action_edit));
        iEditar.setTitle(getString(R.string.editarconn));
        ActionItem iConectar = new ActionItem(getResources().getDrawable(R.drawable.ic_action_forward));
        iConectar.setTitle(getString(R.string.conectarconn));

        // The order of these calls fixes the positions read in onItemClick: 0 is delete, 1 is edit
        // and 2 is connect. Reordering them changes which branch runs.
        action.addActionItem(iEliminar);
        action.addActionItem(iEditar);
        action.addActionItem(iConectar);

        action.setAnimStyle(4);

        action.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            public void onItemClick(final int pos) {
                // id comes from conexionselected, which the list click handler sets before the bar
                // is shown.
                final int id = conexionselected.getId();
                switch (pos) {
                    case 0: // Eliminar
                        try {
                            final Dialog dialog = new Dialog(context);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.textviewbox);

                            TextView text = (TextView) dialog.findViewById(R.id.textview);
                            TextView titulo = (TextView) dialog.findViewById(R.id.titulodialogo);
                            text.setText(getString(R.string.deleteconn));
                            titulo.setText(getString(R.string.conexion));

                            Button btnguardar = (Button) dialog.findViewById(R.id.btnok);
                            Button btncancelar = (Button) dialog.findViewById(R.id.cancelardialogo);

                            btnguardar.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    // The list is reloaded only when the delete succeeded. The
                                    // dialog closes in either case.
                                    if (eliminarconexion(id)) {
                                        llenarlista();
                                    }
                                    dialog.dismiss();
                                }
                            });

                            btncancelar.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        } catch (Exception ex) {
                            msg.DialogMsg(ex.getMessage(), getString(R.string.error));
                        }
                        break;
                    case 1: // Editar
                        try {
                            Intent inuevo = new Intent(context, conexion.class);
                            // Opens the same screen as the new-connection button, with idconexion
                            // carrying this row's id.
                            inuevo.putExtra("idconexion", id);
                            startActivity(inuevo);
                        } catch (Exception ex) {
                            msg.DialogMsg(ex.getMessage(), getString(R.string.error));
                        }
                        break;
                    case 2: //Conectar
                        try {
                            final String conectando = getString(R.string.conectando);
                            final String conectandoa = getString(R.string.conectandoa);
                            // find looks the row up by id. If it returns null, the following
                            // dereference throws and ends in the outer error dialog.
                            final ConexionesModel conexion = ConexionesModel.model().find(new DbCriteria().addCondition("id", id + ""));
                            /*
                             variable para dar formato al progressdialog
                             */
                            bar = new MyProgressDialog(context);
                            // Not cancelable, so the user waits until the worker thread dismisses
                            // it.
                            bar.setCancelable(false);
                            bar.setMessage(conectandoa + " " + conexion.servidor + ":" + conexion.puerto);
                            bar.setTitle(conectando);
                            bar.show();
                            Thread cargar = new Thread(new Runnable() {

                                public void run() {
                                    Looper.prepare();
                                    try {
                                        String password = "";
                                        // Decryption happens only when the stored value is longer
                                        // than one character. Otherwise an empty password is
                                        // passed.
                                        if (conexion.password.trim().length() > 1) {
                                            password = EncodeDecodeAES.decrypt(seedkey, conexion.password.trim());
                                        }
                                        datosdeconexion = new datosdeconexion(context, conexion.servidor, conexion.puerto, conexion.usuario, password);
                                        datosdeconexion.conectarabd();
                                        // The databases screen opens only when conectarabd leaves
                                        // a non-null connection. The progress dialog below is
                                        // dismissed in every outcome, including after an exception
                                        // has been shown.
                                        if (datosdeconexion.getConn() != null) {
                                            Intent intent = new Intent(context, basesdedatos2.class);
                                            startActivity(intent);
                                        }

                                    } catch (Exception ex) {
                                        msg.DialogMsg(ex.getMessage(), "Error");
                                    }
                                    bar.dismiss();
                                    Looper.myLooper().quit();
                                    Looper.loop();
                                }
                            });
                            cargar.start();

                        } catch (Exception ex) {
                            msg.DialogMsg(ex.getMessage(), getString(R.string.error));
                        }
                        break;
                }
            }
        });

        lstConexiones.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Storing the row before show lets the quick-action handler read its id.
                conexionselected = adapter.getItem(pos);

                action.show(v);
            }
        });
    }

    /**
     * Looks up the row by id and deletes it, returning true on success. A missing row or any other
     * failure shows an error dialog and returns false.
     */
    public boolean eliminarconexion(int id) {
        boolean ret = true;
        try {
            ConexionesModel conexion = ConexionesModel.model().find(new DbCriteria().addCondition("id", "" + id));
            if (conexion == null) {
                throw new Exception("No existe la conexion");
            }
            conexion.delete();
            conexion.save();
        } catch (Exception ex) {
            ret = false;
            msg.DialogMsg(ex.getMessage(), getString(R.string.error));
        }
        return ret;
    }

    /**
     * Closes the search box keyboard before opening the menu popup anchored at the tapped view.
     */
    class menuclick implements View.OnClickListener {

        public void onClick(View vw) {
            hideKeyboard(buscar);

            showPopup(vw);
        }
    }

    /**
     * Rebuilds the list from connections whose nombre matches the typed text through the library's
     * LIKE condition. Blank or whitespace-only text lists every connection. The library cache is
     * cleared before querying.
     */
    public void filtrarlista(CharSequence s) {
        Cache.clear();
        listaacargar = new ArrayList<ListaConexiones>();
        List<ConexionesModel> registros;
        String filter = String.valueOf(s);
        if (filter.trim().length() > 0) {
            registros = ConexionesModel.model().findAll(new DbCriteria().addLikeCondition("nombre", filter));
        } else {
            registros = ConexionesModel.model().findAll();
        }

        for (ConexionesModel item : registros) {
            String cadena = "jdbc:mysql://" + item.servidor + ":" + item.puerto + "/";

            listaacargar.add(new ListaConexiones(item.getId().intValue(), item.nombre, cadena));
        }
        adapter = new ListaConexionesAdapter(listaacargar, context);

        // handler was created on the main thread in onCreate, so the adapter is attached to the
        // ListView on the UI thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                lstConexiones.setAdapter(adapter);
            }
        });
    }

    /**
     * Performs the same rebuild as filtrarlista without a filter, listing every saved connection.
     * Called from onCreate, onResume, Restaurar, Importar and after a successful delete.
     */
    public void llenarlista() {
        Cache.clear();
        listaacargar = new ArrayList<ListaConexiones>();
        List<ConexionesModel> registros;
        registros = ConexionesModel.model().findAll();
        for (ConexionesModel item : registros) {
            String cadena = "jdbc:mysql://" + item.servidor + ":" + item.puerto + "/";

            listaacargar.add(new ListaConexiones(item.getId().intValue(), item.nombre, cadena));
        }
        adapter = new ListaConexionesAdapter(listaacargar, context);

        handler.post(new Runnable() {

            @Override
            public void run() {
                lstConexiones.setAdapter(adapter);
            }
        });
    }
}
