/*
 * An Android screen for writing SQL and running it over the database connection kept in
 * Inicio.datosdeconexion. The run button splits on the statement's first word. SELECT, DESCRIBE
 * and SHOW are read on a worker thread, counted and confirmed, then turned into HTML and shown in
 * verconsulta. Anything else is executed and the number of affected rows is reported. A
 * quick-action menu and a grid dialog insert database, table and field names, statements, symbols
 * and commands at the cursor. Saved queries, history, and the static BASEDEDATOS/TABLA selection
 * tie the editor to the Queries and history screens.
 */
package com.altetro.mysqlclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.altetro.mysqlclient.models.HistoryModel;
import com.altetro.mysqlclient.models.QueriesModel;
import com.altetro.mysqlclient.utilities.ActionItem;
import com.altetro.mysqlclient.utilities.MainActivity;
import com.altetro.mysqlclient.utilities.QuickAction;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Advanced extends MainActivity {
    Context context = null;
    /**
     * Wrapper built in onCreate around the shared connection; every query, update, database switch
     * and listing in this screen goes through it.
     */
    private datosdeconexion datosdeconexion;
    /**
     * Result of the most recent read; the run flow and obtenercampos both overwrite it, and
     * convertir reads it after the run flow rewinds it.
     */
    private ResultSet consulta;
    Mensajes msg = null;
    CheckBox gquery = null;
    EditText sql = null;
    TextView txtgrid = null;
    /**
     * Static progress dialog reused by the database and table listings and by the HTML conversion,
     * which advances it row by row; the first dialog of the run flow checks it to decide who ends
     * its looper.
     */
    public static ProgressDialog pb;
    TextView txtDB = null;
    TextView txtTabla = null;

    GridView gridView = null;
    /**
     * Progress dialog for the current run, update or field listing; each flow replaces it, and
     * onSaveInstanceState dismisses whatever it holds.
     */
    ProgressDialog bar = null;
    /**
     * Created on the UI thread in onCreate, so runnables posted from worker threads land on that
     * thread and may touch the views.
     */
    Handler handler = null;


    /**
     * Row count found by the read flow; it sets the maximum of the conversion progress bar and
     * appears in the confirmation text.
     */
    int rows = 0;
    /**
     * Affected-row count from the last update; zero selects the "nothing affected" message and
     * skips the history entry.
     */
    int ejecutado = 0;
    /**
     * Backticked table name built in the table-list click handler and read later by the runnable
     * that handler posts.
     */
    String nombretabla = "";
    LayoutInflater li = null;

    //variables para el historial de consultas
    HistoryModel history;

    //Variables para queries ya existentes
    QueriesModel queries;

    //ARRAYS para las opciones de popup
    final String operators[] = {".", ",", "(", ")", "*", "`", "=", ">", "<", ">=", "<=", "<>", "%", "^", "'"};
    /**
     * Items are inserted by index, so the position clicked in the grid picks the matching string;
     * each insert adds a trailing space.
     */
    final String commands[] = {"SELECT", "UPDATE", "INSERT INTO", "DELETE FROM", "SHOW", "DESCRIBE", "CREATE", "ALTER", "DROP", "FROM", "WHERE", "INNER JOIN", "LEFT JOIN", "RIGHT JOIN", "ON", "UNION", "ORDER BY", "HAVING", "IN", "GROUP BY", "ALL", "LIMIT", "SET", "COUNT()", "AVG", "MIN", "MAX", "SUM", "LIKE", "IS NULL", "IS NOT NULL"};
    final String statements[] = {"SELECT", "UPDATE", "INSERT INTO", "DELETE FROM", "SHOW", "DESCRIBE", "CREATE", "ALTER", "DROP"};
    String[] db = null;
    String[] table = null;
    String[] column = null;
    /**
     * Localized labels set in onCreate and reused in the header texts and as the title of the
     * listing progress dialogs.
     */
    CharSequence msgdb = null;
    CharSequence msgtabla = null;

    private ImageButton btnnew;
    private ImageButton btnhistory;
    private ImageButton btnload;
    private ImageButton btnclear;
    private ImageButton btnsave;
    private ImageButton btnrun;
    private Spinner cmbtipos;
    /**
     * Static so it persists past the conversion thread that creates it on each confirmed read.
     */
    static convertir convertir;

    /**
     * Item positions 0 to 5 follow the order in which customizequickaction adds them, and the
     * click switch in asignaracciones relies on that order.
     */
    QuickAction Quick = null;
    /**
     * Built once by createDialog and shared by the statements, symbols and commands menus, each of
     * which swaps in its own adapter and click listener before showing it.
     */
    Dialog griddialog = null;
    dimension dim = null;
    View viewPopup = null;

    /**
     * The same request code is used for both the history and the saved-query screens, so
     * onActivityResult handles their answers alike.
     */
    final int SQLQUERY = 1;

    //Variables necesarias
    static String BASEDEDATOS = "";
    static String TABLA = "";
    static String TIPO = "";

    //datos de adicional
    ActionBar ab = null;

    /**
     * Order matters here: views are looked up first, the activity closes when there is no
     * connection, and Quick must exist before asignaracciones attaches its listener. The intent
     * must carry "db" and "columna" extras, because both are read with toString() and nothing
     * checks them for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced);

        //inicializar variables
        context = this;
        // Records the running screen's class name in Inicio's static field.
        Inicio.ACTIVIDAD = this.getClass().getName();
        msg = new Mensajes(context);
        bar = new MyProgressDialog(context);
        handler = new Handler();
        dim = new dimension(context);
        asignarids();
        //valida que exista conexion
        if (Inicio.datosdeconexion == null) {
            finish();
            return;
        }
        datosdeconexion = new datosdeconexion(context, Inicio.datosdeconexion.getConn());


        // Must come before asignaracciones, which sets the item listener on Quick; if Quick were
        // still null, that call would throw and the catch there would leave the later listeners
        // unset.
        customizequickaction();

        Bundle datos = this.getIntent().getExtras();
        //tomar datos de la tabla a trabajar
        BASEDEDATOS = datos.get("db").toString();
        TABLA = datos.get("columna").toString();

        //establecer datos en los campos
        msgdb = getString(R.string.db);
        msgtabla = getString(R.string.tabla);
        txtDB.setText(msgdb + " : " + BASEDEDATOS);
        txtTabla.setText(msgtabla + " : " + TABLA);
        // Also assigns txtgrid and gridView, which the three grid menus need.
        griddialog = createDialog();
        asignaracciones();

        // Spinner position 0 reaches the default case of ponerdatosenquery and empties the editor.
        llenarcombotipos();

    }

    /**
     * Replaces the whole editor text with a template for the chosen spinner position, quoting the
     * table in backticks. For example, i = 3 with table "users" gives "UPDATE `users`\nSET \nWHERE
     * 1=1". Positions 1 to 4 give SELECT, INSERT, UPDATE and DELETE; every other position clears
     * the text.
     */
    private void ponerdatosenquery(int i, String tablaseleccionada) {
        switch (i) {
            case 1:
                sql.setText("SELECT *\nFROM `" + tablaseleccionada + "`\nWHERE 1=1");
                break;
            case 2:
                sql.setText("INSERT INTO `" + tablaseleccionada + "`( )\nVALUES( )");
                break;
            case 3:
                sql.setText("UPDATE `" + tablaseleccionada + "`\nSET \nWHERE 1=1");
                break;
            case 4:
                sql.setText("DELETE FROM `" + tablaseleccionada + "`\nWHERE 1=1");
                break;
            default:
                sql.setText("");
        }
    }

    /**
     * Fills the query-type spinner from the tipoconsulta string array, whose order gives the
     * positions handled by ponerdatosenquery.
     */
    public void llenarcombotipos(){
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.tipoconsulta));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbtipos.setAdapter(adapter);
    }

    /**
     * Attaches every button, spinner and quick-action listener. An exception anywhere in the block
     * shows its message, and any listener after the failing one stays unattached.
     */
    public void asignaracciones() {

        try {
            /***
             * METODOS PARA EL CAMBIO DE OPCION EN EL SPINNER
             ************/
            cmbtipos.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Uses TABLA as it stands when the item is picked, so a table chosen from the
                    // table list changes later templates.
                    ponerdatosenquery(i,TABLA);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Opens the quick-action menu anchored to the button; each menu choice leads back to
            // it once its dialog closes.
            btnnew.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Quick.show(v);

                }
            });

            // Every button's long press only shows its label as a toast and returns true, so no
            // click follows.
            btnnew.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    msg.ToastMsg(getString(R.string.add));
                    return true;
                }
            });

            btnrun.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // length() counts all characters, so any non-empty text goes on to the split.
                    if (sql.length() > 0) {
                        // Only the text before the first space or line break picks the branch,
                        // compared case-insensitively. SELECT, DESCRIBE and SHOW are read and
                        // shown; everything else runs as an update.
                        String[] d = sql.getText().toString().trim().split("\\s+");
                        final String tipo = d[0].trim();
                        if (tipo.toUpperCase().equals("SELECT") || tipo.toUpperCase().equals("DESCRIBE") || tipo.toUpperCase().equals("SHOW")) {
                            // The strings are read here so the worker thread and the later
                            // progress dialog can reuse them as title and message.
                            final String consulting = context.getString(R.string.consulting);
                            final String queryprocess = context.getString(R.string.queryprocess);
                            bar = msg.barraprogreso(consulting,
                                    queryprocess, false, context);
                            bar.show();
                            //ejecutamos la consulta en un hilo
                            Thread consultar = new Thread() {
                                public void run() {
                                    // Dialogs created on this worker thread need a Looper on it.
                                    // Looper.loop() at the end runs until the last of them closes
                                    // and quits the looper.
                                    Looper.prepare();
                                    final Looper hilo = Looper.myLooper();
                                    rows = 0;
                                    String querytotal = "";
                                    //conseguimos la cantidad de registros si no existe la opcion de limit
                                    if (tipo.toUpperCase().equals("SELECT")) {
                                        // The row count comes from a second query: everything from
                                        // the first FROM onward is reused after "SELECT COUNT(*)
                                        // AS cantidad". For example, "select a from t where b=2"
                                        // gives "SELECT COUNT(*) AS cantidad from t where b=2".
                                        // Only the search for FROM and LIMIT ignores case. No
                                        // count query is built when FROM is missing or LIMIT
                                        // appears anywhere in the text.
                                        int posicion = sql.getText().toString().toUpperCase().trim().indexOf("FROM");
                                        int posicionlimite = sql.getText().toString().toUpperCase().trim().indexOf("LIMIT");
                                        // posicion > 0 needs FROM somewhere after the first
                                        // character; posicionlimite <= 0 treats LIMIT at index 0
                                        // the same as no LIMIT. Both positions are taken from the
                                        // trimmed text, the same text substring() cuts.
                                        if (posicion > 0 && posicionlimite <= 0) {
                                            querytotal = "SELECT COUNT(*) AS cantidad " + sql.getText().toString().trim().substring(posicion);
                                        }
                                        if (!querytotal.equals("")) {
                                            datosdeconexion.consultarquery(querytotal);
                                            consulta = datosdeconexion.getConsulta();
                                            rows = 0;
                                            try {
                                                // The count query returns one row, so first() moves
                                                // onto it; any failure leaves rows at 0 and the
                                                // count falls back to the main result below.
                                                consulta.first();
                                                rows = consulta.getInt("cantidad");
                                            } catch (Exception ex) {
                                            }

                                        }
                                    }
                                    // The real query always runs, and consulta is replaced by its
                                    // result.
                                    datosdeconexion.consultarquery(sql.getText().toString().trim());
                                    consulta = datosdeconexion.getConsulta();
                                    if (consulta != null) {

                                        try {
                                            // Fallback count: last() moves to the final row and
                                            // getRow() gives its number; three rows give 3, and an
                                            // empty result makes last() false and rows 0.
                                            if (rows == 0) {
                                                if (consulta.last()) {
                                                    rows = consulta.getRow();
                                                } else
                                                    rows = 0;
                                            }
                                            // Rewinds the cursor so convertir reads from the first
                                            // row.
                                            consulta.beforeFirst();

                                        } catch (SQLException ex) {
                                        }

                                        bar.dismiss();
                                        // This local String hides the Mensajes field of the same
                                        // name until the end of the block.
                                        String msg = getString(R.string.procesar) + " " + rows + " " + getString(R.string.procesar1);
                                        String title = getString(R.string.consulta);
                                        // The dialog belongs to this worker thread's looper, so
                                        // its button callbacks also run on this thread.
                                        final Dialog dialog = new Dialog(context);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.textviewbox);
                                        TextView text = (TextView) dialog.findViewById(R.id.textview);
                                        TextView titulo = (TextView) dialog.findViewById(R.id.titulodialogo);
                                        text.setText(msg);
                                        titulo.setText(title);
                                        Button btnguardar = (Button) dialog.findViewById(R.id.btnok);
                                        Button btncancelar = (Button) dialog.findViewById(R.id.cancelardialogo);
                                        btnguardar.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();

                                                // Max is set to rows so convertir can advance the
                                                // bar through the result; the bar cannot be
                                                // cancelled, so only pb.dismiss() in the conversion
                                                // thread closes it.
                                                pb = new MyProgressDialog(context);
                                                pb.setMax(rows);
                                                pb.setCancelable(false);
                                                pb.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                pb.setProgress(0);
                                                pb.setTitle(consulting);
                                                pb.setMessage(queryprocess);
                                                pb.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface d) {
                                                        // Ends the outer consultar thread's loop, letting
                                                        // that thread finish once conversion is over.
                                                        hilo.quit();
                                                    }
                                                });
                                                pb.show();
                                                // Conversion runs on one more thread with its own
                                                // looper. History is written and verconsulta started
                                                // only after pasarahtml returns.
                                                Thread run = new Thread() {
                                                    public void run() {
                                                        Looper.prepare();
                                                        //pasamos los datos a convertir en html...
                                                        convertir = new convertir(context);
                                                        convertir.pasarahtml(consulta, pb);
                                                        guardarconexion();
                                                        Intent intent = new Intent(context, verconsulta.class);
                                                        startActivity(intent);
                                                        pb.dismiss();
                                                        // quit() before loop() makes loop() return at once,
                                                        // so the thread ends right after the progress dialog
                                                        // is dismissed.
                                                        Looper.myLooper().quit();
                                                        Looper.loop();
                                                    }
                                                };
                                                run.start(); //ejecutamos el hilo

                                            }
                                        });
                                        btncancelar.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        // After OK the progress dialog ends the looper when it closes.
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface d) {
                                                // When OK has already shown the progress dialog,
                                                // quitting is left to that dialog's listener;
                                                // otherwise, as after Cancel or Back, the looper
                                                // ends here so the thread can stop.
                                                if (pb == null || !pb.isShowing()) {
                                                    hilo.quit();
                                                }
                                            }
                                        });
                                        dialog.show();

                                    } else {
                                        bar.dismiss();
                                        hilo.quit();
                                    }
                                    // Blocks while the confirmation and progress dialogs are
                                    // alive, until one of the quit() calls above ends it.
                                    Looper.loop();
                                }
                            };
                            consultar.start();
                        } else {
                            String execute = context.getString(R.string.execute);
                            String executeconsulta = context.getString(R.string.executeconsulta);
                            bar = ProgressDialog.show(context, execute,
                                    executeconsulta);
                            Thread actualizar = new Thread() {
                                public void run() {
                                    Looper.prepare();
                                    datosdeconexion.ejecutarquery(sql.getText().toString().trim());
                                    ejecutado = datosdeconexion.getExec();
                                    bar.dismiss();
                                    if (ejecutado != 0) {
                                        String affected = context.getString(R.string.affected);
                                        String registros = context.getString(R.string.registros);
                                        String ejecutar = context.getString(R.string.ejecutar);
                                        msg.DialogMsg(affected + " " + ejecutado + " " + registros, ejecutar);
                                        // History keeps only statements that reported a non-zero
                                        // count.
                                        guardarconexion();
                                    } else {
                                        String noaffected = context.getString(R.string.noaffected);
                                        String info = context.getString(R.string.info);
                                        msg.DialogMsg(noaffected, info);
                                    }
                                    // As in the conversion thread, quitting before loop() lets the
                                    // thread end right after the message call.
                                    Looper.myLooper().quit();
                                    Looper.loop();
                                }
                            };
                            actualizar.start();
                        }
                    } else {
                        // Reached only when the editor holds no characters at all.
                        String emptyquery = context.getString(R.string.emptyquery);
                        msg.DialogMsg(emptyquery, "Error");

                    }

                }
            });

            btnrun.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    msg.ToastMsg(getString(R.string.ejecutar));
                    return true;
                }
            });

            btnsave.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MostrarDialogo();
                }
            });

            btnsave.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    msg.ToastMsg(getString(R.string.save));
                    return true;
                }
            });

            // Asks for confirmation in the shared textviewbox layout before erasing the editor.
            btnclear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //APUNTA A FUNCION PARA QUITAR CONSULTAS ANTERIORES DE LA AREA DE TEXTO
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.textviewbox);
                    TextView text = (TextView) dialog.findViewById(R.id.textview);
                    TextView titulo = (TextView) dialog.findViewById(R.id.titulodialogo);
                    text.setText(getString(R.string.deletesql));
                    titulo.setText(getString(R.string.consulta));
                    Button btnguardar = (Button) dialog.findViewById(R.id.btnok);
                    Button btncancelar = (Button) dialog.findViewById(R.id.cancelardialogo);
                    btnguardar.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sql.setText("");
                            dialog.dismiss();
                        }
                    });
                    btncancelar.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                }
            });

            btnclear.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    msg.ToastMsg(getString(R.string.delete));
                    return true;
                }
            });

            // Opens the history screen; a chosen query comes back through onActivityResult under
            // SQLQUERY.
            btnhistory.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //APUNTA A FUNCION DE LA ACTIVIDAD PARA BUSCAR EN HISTORIAL DE QUERIES ANTERIORES
                    Intent intent = new Intent(context, history.class);
                    startActivityForResult(intent, SQLQUERY);
                }
            });

            btnhistory.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    msg.ToastMsg(getString(R.string.history));
                    return true;
                }
            });

            // Opens the saved-query screen under the same request code as history, so both results
            // fill the editor the same way.
            btnload.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //APUNTA A FUNCION PARA CARGAR QUERIES GUARDADAS
                    Intent intent = new Intent(context, Queries.class);
                    startActivityForResult(intent, SQLQUERY);
                }
            });

            btnload.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    msg.ToastMsg(getString(R.string.load));
                    return true;
                }
            });


            // pos follows the order of addActionItem in customizequickaction: 0 databases, 1
            // tables, 2 fields, 3 statements, 4 symbols, 5 commands; other positions do nothing.
            Quick.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    switch (pos) {
                        case 0: //para mostrar bases de datos
                            obtenerbasesdedatos(); //mostrar bases de datos
                            break;
                        case 1: //para mostrar las tablas existentes en la base de datos
                            obtenertablas(); //mostrar tablas de una base de datos
                            break;
                        case 2: //para mostrar los campos existentes en una tabla
                            obtenercampos();//mostrar campos de una tabla
                            break;
                        case 3://para mostrar las sentencias
                            obtenersentencias();
                            break;
                        case 4://para mostrar operadores
                            obtenersimbolos();
                            break;
                        case 5://para mostrar otros comandos
                            obtenercomandos();
                            break;
                    }
                }
            });

        } catch (Exception ex) {
            msg.DialogMsg(ex.getMessage(), "Error");
        }
    }

    /**
     * resultCode is not checked. Any non-null answer to SQLQUERY replaces the whole editor with
     * its "query" extra, and a null intent leaves the text unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SQLQUERY) {
           if (data!= null){
            String query = data.getExtras().getString("query");
            sql.setText(query);}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for a name before saving the editor text. The dialog closes only when guardarconsulta
     * returns 1, so a blank name or a failed save keeps it open behind the error message.
     */
    public void MostrarDialogo() {
        //criterio para evitar insertar vacio
        if (sql.getText().toString().trim().equals("")) {
            msg.DialogMsg(getString(R.string.emptyquery), "Error");
        } else {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.inputbox);
            Button btnguardar = (Button) dialog.findViewById(R.id.guardararchivo);
            Button btncancelar = (Button) dialog.findViewById(R.id.cancelardialogo);
            final TextView text = (TextView) dialog.findViewById(R.id.txtfile);
            btnguardar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int guardar = guardarconsulta(text.getText().toString());
                    if (guardar == 1) {
                        dialog.dismiss();
                    }
                }
            });
            btncancelar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns 1 after a successful save and 0 otherwise. A blank name is thrown as an exception so
     * the same catch shows its message; the name is checked trimmed but stored as typed, and the
     * query is stored trimmed.
     */
    public int guardarconsulta(String sqlname) {
        int i = 0;
        try {
            if (!sqlname.trim().equals("")) {
                queries = new QueriesModel();
                queries.nombre = sqlname;
                queries.query = sql.getText().toString().trim();
                queries.save();
                msg.ToastMsg(getString(R.string.querysaved));
                i = 1;
            } else {
                throw new Exception(getString(R.string.namerequired));

            }

        } catch (Exception ex) {
            msg.DialogMsg(ex.getMessage(), "Error");
        }
        return i;
    }

    /**
     * Shows a progress dialog on the UI thread, then loads the database list on a worker thread
     * with its own looper and shows it as a list dialog owned by that thread. Picking one switches
     * the connection and clears TABLA; closing the list reopens the quick-action menu and ends the
     * worker.
     */
    public void obtenerbasesdedatos() {
        try {
            pb = ProgressDialog.show(context, msgdb, msgdb);
            Thread cargarbases = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    datosdeconexion.obtenerdbs();
                    db = datosdeconexion.getDbs();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setItems(db, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The click runs on the worker thread, so the header updates go
                            // through handler while usardb runs right here.
                            BASEDEDATOS = db[i].trim();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtDB.setText(msgdb + " : " + BASEDEDATOS);
                                    TABLA = "";
                                    txtTabla.setText(msgtabla + " : ");
                                }
                            });
                            datosdeconexion.usardb(db[i].trim());

                        }
                    });
                    final Dialog alert = builder.create();
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Quick.show(btnnew);
                                }
                            });
                            // Ends the Looper.loop() below so the worker thread finishes after the
                            // list closes.
                            Looper.myLooper().quit();
                        }
                    });
                    // Dismissal is posted to the UI thread, which created pb.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pb.dismiss();
                        }
                    });

                    alert.show();
                    Looper.loop();
                }
            });
            cargarbases.start();
        } catch (Exception ex) {
           msg.DialogMsg(ex.getMessage(), "Error");
        }
    }


    /**
     * Does nothing when no database is selected. Otherwise it lists the tables of BASEDEDATOS in a
     * list dialog on a worker looper; a pick sets TABLA and inserts the quoted name at the cursor.
     */
    public void obtenertablas() {
        try {
            if (!BASEDEDATOS.trim().equals("")) {
                pb = ProgressDialog.show(context, msgtabla, msgtabla);
                Thread cargartablas = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                            datosdeconexion.consultarTablas(BASEDEDATOS);
                            table = datosdeconexion.getTablas();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context).setItems(table, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The cursor position is taken at click time, before the
                                    // insert is posted to the UI thread.
                                    final int position = sql.getSelectionStart();
                                    //REMPLAZA EL CARACTER DEVUELTO PARA PoNERLO EN EL CAMPO
                                    String[] tablaseleccionada = table[i].trim().split("\\|");
                                    int longitud = tablaseleccionada.length;
                                    nombretabla = "";
                                    for (int z = 0; z < (longitud - 1); z++) {
                                        nombretabla += tablaseleccionada[z] + " ";
                                    }
                                    TABLA = nombretabla.trim();
                                    nombretabla = " `" + nombretabla.trim() + "` ";
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sql.getText().insert(position, nombretabla);
                                            txtTabla.setText(msgtabla + " : " + TABLA);
                                        }
                                    });
                                }
                            });
                            final Dialog alert = builder.create();
                            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Quick.show(btnnew);
                                        }
                                    });
                                    Looper.myLooper().quit();
                                }
                            });
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pb.dismiss();
                                }
                            });
                           alert.show();



                        Looper.loop();
                    }
                });
                cargartablas.start();

            }

        } catch (Exception ex) {
            msg.DialogMsg(ex.toString(), "Error");
        }

    }

    /**
     * Needs a selected table, otherwise only a toast appears. Runs DESCRIBE on the current table
     * in a worker thread and offers its Field values as a list; a pick inserts the backticked
     * field name at the cursor.
     */
    public void obtenercampos() {
        try {
            if (!TABLA.trim().equals("")) {
                final String vtabla = context.getString(R.string.vertabla);
                bar = ProgressDialog.show(context, vtabla, vtabla);
                Thread cargarcampos = new Thread() {
                    public void run() {
                        Looper.prepare();
                        String c = "DESCRIBE `" + TABLA+"`";
                        datosdeconexion.consultarquery(c);
                        consulta = datosdeconexion.getConsulta();
                        if (consulta != null) {
                            try {
                                consulta.beforeFirst();
                                StringBuilder sb = new StringBuilder();
                                // Each field is prefixed with "@", and the first "@" is then cut
                                // off before splitting. Fields id and name give "@id@name", then
                                // "id@name", then [id, name].
                                while (consulta.next()) {
                                    String campo = "@" + consulta.getString("Field").trim();
                                    sb.append(campo);
                                }
                                // With no rows the builder is empty and substring(1) throws; the
                                // catch below shows the error, closes the progress dialog and ends
                                // the looper.
                                String columnas = sb.toString().substring(1);
                                column = columnas.split("@");
                                AlertDialog.Builder builder = new AlertDialog.Builder(context).setItems(column, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        final int position = sql.getSelectionStart();
                                        final String s = " `" + column[i].trim() + "` ";
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sql.getText().insert(position, s);
                                            }
                                        });
                                    }
                                });
                                final Dialog alert = builder.create();
                                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Quick.show(btnnew);
                                            }
                                        });
                                        Looper.myLooper().quit();
                                    }
                                });
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bar.dismiss();
                                    }
                                });
                                alert.show();
                            } catch (Exception ex) {
                                msg.DialogMsg(ex.getMessage(), "Error");
                                bar.dismiss();
                                Looper.myLooper().quit();
                            }

                        } else {
                            bar.dismiss();
                            Looper.myLooper().quit();
                        }
                        // Runs until the list dialog's dismiss listener, or one of the failure
                        // paths above, quits the looper.
                        Looper.loop();
                    }
                };
                cargarcampos.start();
            } else {
                msg.ToastMsg(getString(R.string.notabla));
            }

        } catch (Exception ex) {
            msg.DialogMsg(ex.getMessage(), "Error");
        }
    }

    /**
     * Loads the statement list into the shared grid dialog and inserts the choice plus a space at
     * the cursor. Closing the dialog reopens the quick-action menu through createDialog's
     * listener.
     */
    public void obtenersentencias() {
        txtgrid.setText(R.string.sentencias);
        gridView.setAdapter(new gridAdapter(context, statements, "statements"));
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
               int position = sql.getSelectionStart();
                sql.getText().insert(position, statements[i] + " ");
                griddialog.dismiss();
            }
        });
        griddialog.show();

    }

    /**
     * Same pattern as obtenersentencias for operators, except the insert and dismissal are posted
     * through handler after the cursor position is captured.
     */
    public void obtenersimbolos() {
        try {
            txtgrid.setText(R.string.symbolos);
            gridView.setAdapter(new gridAdapter(context, operators, "symbolos"));
            gridView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int i,
                                        long l) {
                    final int position = sql.getSelectionStart();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sql.getText().insert(position, operators[i] + " ");
                            griddialog.dismiss();
                        }
                    });
                }
            });
            griddialog.show();

        } catch (Exception ex) {
            msg.DialogMsg(ex.getMessage(), "Error");
        }

    }

    /**
     * Same pattern for the commands array.
     */
    public void obtenercomandos() {
        try {
            txtgrid.setText(R.string.comandos);
            gridView.setAdapter(new gridAdapter(context, commands, "comandos"));
            gridView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    final int position = sql.getSelectionStart();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                           sql.getText().insert(position, commands[i] + " ");
                            griddialog.dismiss();
                        }
                    });

                }
            });
            griddialog.show();

        } catch (Exception ex) {
            msg.DialogMsg(ex.getMessage(), "Error");
        }
    }

    /**
     * Closes any progress dialog held in bar before state is saved; any exception from that is
     * ignored so saving continues.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            bar.dismiss();
        } catch (Exception ex) {
        }
        super.onSaveInstanceState(outState);
    }



    /**
     * Builds the six quick-action items; their add order sets positions 0 to 5 used by the item
     * click switch.
     */
    public void customizequickaction() {
        ActionItem Symbols = new ActionItem();
        Symbols.setIcon(getResources().getDrawable(R.drawable.symbols));
        ActionItem Commands = new ActionItem();
        Commands.setIcon(getResources().getDrawable(R.drawable.comandos));
        ActionItem Statements = new ActionItem();
        Statements.setIcon(getResources().getDrawable(R.drawable.sentencias));
        ActionItem databases = new ActionItem();
        databases.setIcon(getResources().getDrawable(R.drawable.icon));
        ActionItem tables = new ActionItem();
        tables.setIcon(getResources().getDrawable(R.drawable.tabla));
        ActionItem fields = new ActionItem();
        fields.setIcon(getResources().getDrawable(R.drawable.columna));

        Symbols.setTitle(getString(R.string.symbolos));
        Commands.setTitle(getString(R.string.comandos));
        Statements.setTitle(getString(R.string.sentencias));
        databases.setTitle(getString(R.string.db));
        tables.setTitle(getString(R.string.tabla));
        fields.setTitle(getString(R.string.field));


        //Adicion de los items arriba especificados en la QuickAction
        Quick = new QuickAction(context);

        Quick.addActionItem(databases);
        Quick.addActionItem(tables);
        Quick.addActionItem(fields);
        Quick.addActionItem(Statements);
        Quick.addActionItem(Symbols);
        Quick.addActionItem(Commands);

        //agregar estilo a la animacion
        Quick.setAnimStyle(1);

    }

    /**
     * Must run after setContentView, because it looks the views up in the advanced layout; the
     * grid views are found in createDialog instead.
     */
    public void asignarids() {
        sql = (EditText) findViewById(R.id.txtquery);
        txtTabla = (TextView) findViewById(R.id.txttable);
        txtDB = (TextView) findViewById(R.id.txtdb);
        cmbtipos = (Spinner) findViewById(R.id.cmbtipos);
        btnnew = (ImageButton) findViewById(R.id.btn_new);
        btnhistory = (ImageButton) findViewById(R.id.btn_history);
        btnload = (ImageButton) findViewById(R.id.btn_load);
        btnclear = (ImageButton) findViewById(R.id.btn_clear);
        btnsave = (ImageButton) findViewById(R.id.btn_save);
        btnrun = (ImageButton) findViewById(R.id.btn_run);
    }

    /**
     * Stores the trimmed editor text as a history entry; it is called from worker threads after a
     * confirmed read or an update with a non-zero count.
     */
    public void guardarconexion() {
            history = new HistoryModel();
            history.query = sql.getText().toString().trim();
            history.save();
    }

    /**
     * Saves this class name under "actividad" in the private preferences file named by
     * principal.shared; commit() writes it synchronously.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences pref = getSharedPreferences(principal.shared, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("actividad", this.getClass().getName());
        editor.commit();
    }

    /**
     * Builds the grid dialog once and keeps its title and grid views in fields for the three grid
     * menus. Any dismissal, whether from a pick or Back, reopens the quick-action menu at btnnew,
     * and an error there is shown as a message.
     */
    private Dialog createDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.griddialog);
        txtgrid = (TextView) dialog.findViewById(R.id.titulodialogo);
        gridView = (GridView) dialog.findViewById(R.id.gridview);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    Quick.show(btnnew);
                } catch (Exception ex) {
                    msg.DialogMsg(ex.getMessage(), "Error");
                }

            }
        });
        return dialog;
    }

    private AbsListView.LayoutParams params = null;
}
