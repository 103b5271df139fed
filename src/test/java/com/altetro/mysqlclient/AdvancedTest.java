/*
 * Tests the Advanced query screen against the server that TestServer runs statements on. Setup
 * creates database i5_db, whose table i5_t holds three rows (two of them named ana), and database
 * i5_db2 with table i5_u. Teardown closes the connection and drops both databases. Each test
 * starts with abrir, which walks the app's own path from a saved connection to Advanced. The tests
 * then drive buttons, dialogs, quick actions and grids, and check the query text, the history and
 * the saved queries. Background work is awaited through esperar, and most helpers idle the main
 * looper after each tap.
 */
package com.altetro.mysqlclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.altetro.mysqlclient.models.HistoryModel;
import com.altetro.mysqlclient.models.QueriesModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Advanced opened as the app opens it: Inicio's Connect, basesdedatos2's table quick action. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedTest {

    /**
     * Shared by setup, teardown and abrir; abrir picks this database by its text in the database
     * spinner.
     */
    static final String DB = "i5_db";
    Advanced advanced;
    EditText sql;

    @Before
    public void preparar() throws Exception {
        TestServer.deviceFolders();
        // The duplicate name ana lets reglasDeLectura tell a row count (3) from a distinct count
        // (2). i5_db2 gives a second database with a one-column table for the selector test.
        TestServer.exec("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB,
                "CREATE TABLE " + DB + ".i5_t (id INT PRIMARY KEY, nombre VARCHAR(20))",
                "INSERT INTO " + DB + ".i5_t VALUES (1,'ana'),(2,'ana'),(3,'luis')",
                "DROP DATABASE IF EXISTS i5_db2", "CREATE DATABASE i5_db2", "CREATE TABLE i5_db2.i5_u (clave INT)");
    }

    @After
    public void limpiar() throws Exception {
        // Closes the connection that abrir opened through Inicio before the databases are dropped.
        // The null checks cover tests that fail before connecting.
        if (Inicio.datosdeconexion != null && Inicio.datosdeconexion.getConn() != null) {
            Inicio.datosdeconexion.getConn().close();
        }
        TestServer.exec("DROP DATABASE IF EXISTS " + DB, "DROP DATABASE IF EXISTS i5_db2");
    }

    @Test
    public void abreConBaseYTablaYPlantillas() throws Exception {
        abrir();
        assertEquals("Base de datos : " + DB, texto(R.id.txtdb));
        assertEquals("Tabla : i5_t", texto(R.id.txttable));
        assertEquals("", sql.getText().toString());
        Spinner tipos = (Spinner) advanced.findViewById(R.id.cmbtipos);
        // Templates by spinner position: 1 is SELECT, 2 INSERT, 3 UPDATE and 4 DELETE, each built
        // around the table name in backticks. Position 0 empties the box.
        String[] esperado = {"SELECT *\nFROM `i5_t`\nWHERE 1=1", "INSERT INTO `i5_t`( )\nVALUES( )",
                "UPDATE `i5_t`\nSET \nWHERE 1=1", "DELETE FROM `i5_t`\nWHERE 1=1", ""};
        // Position 0 comes last, to show the box returning to empty after a template was filled
        // in.
        int[] posiciones = {1, 2, 3, 4, 0};
        for (int i = 0; i < posiciones.length; i++) {
            tipos.setSelection(posiciones[i]);
            // The spinner's selection reaches its listener through the main looper, so the looper
            // is idled before the text is read.
            idle();
            assertEquals(esperado[i], sql.getText().toString());
        }
    }

    @Test
    public void lecturaPreguntaConvierteYGuardaEnHistorial() throws Exception {
        abrir();
        sql.setText("SELECT * FROM i5_t");
        click(R.id.btn_run);
        // Cancelling the count dialog must neither start the result screen nor write a history
        // entry.
        pulsar(dialogo("Se mostrarán 3 registros"), R.id.cancelardialogo);
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, HistoryModel.model().findAll().size());

        click(R.id.btn_run);
        pulsar(dialogo("Se mostrarán 3 registros"), R.id.btnok);
        // The result screen may start only after the query has run, so it is polled for rather
        // than read at once.
        Intent ver = esperar(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(app()).getNextStartedActivity();
            }
        });
        assertEquals(verconsulta.class.getName(), ver.getComponent().getClassName());
        assertEquals("SELECT * FROM i5_t", HistoryModel.model().findAll().get(0).query);
        // The read path writes HTML and CSV copies of the result into the app's data folder. The
        // CSV holds the header line and then one comma-separated line per row.
        String html = new String(Files.readAllBytes(Paths.get("/data/data/com.altetro.mysqlclient/temporalhtml.html")), "UTF-8");
        assertTrue(html.contains(">nombre</th>") && html.contains(">luis</td>"));
        String csv = new String(Files.readAllBytes(Paths.get("/data/data/com.altetro.mysqlclient/temporalcsv.csv")), "UTF-8");
        assertTrue(csv, csv.contains("\nid,nombre\n1,ana\n2,ana\n3,luis\n"));
    }

    /**
     * A write statement reports its affected count. One that affects no rows says so and adds no
     * history entry. An empty query is refused before it runs.
     */
    @Test
    public void cambioMuestraAfectadosYSoloGuardaSiCambia() throws Exception {
        abrir();
        sql.setText("INSERT INTO i5_t VALUES (4,'eva')");
        click(R.id.btn_run);
        pulsar(dialogo("Se afectaron 1 registros"), R.id.btnok);
        // History is written in the background, so this waits for the first entry before the next
        // statement runs.
        esperar(new Callable<Object>() {
            public Object call() {
                return HistoryModel.model().findAll().isEmpty() ? null : "";
            }
        });
        sql.setText("DELETE FROM i5_t WHERE id=99");
        click(R.id.btn_run);
        pulsar(dialogo("Ningún registro afectado"), R.id.btnok);
        List<HistoryModel> historial = HistoryModel.model().findAll();
        assertEquals(1, historial.size());
        assertEquals("INSERT INTO i5_t VALUES (4,'eva')", historial.get(0).query);
        sql.setText("");
        click(R.id.btn_run);
        // Only the appearance of the message is checked; the dialog is left open.
        dialogo("La consulta está vacía");
    }

    @Test
    public void reglasDeLectura() throws Exception {
        abrir();
        // the count query (FROM onward, case kept) gives the number, not the 2 distinct rows
        sql.setText("SELECT DISTINCT nombre FROM i5_t");
        click(R.id.btn_run);
        pulsar(dialogo("Se mostrarán 3 registros"), R.id.cancelardialogo);
        // with LIMIT no count query is built: the number comes from the result
        sql.setText("SELECT * FROM i5_t LIMIT 1");
        click(R.id.btn_run);
        pulsar(dialogo("Se mostrarán 1 registros"), R.id.cancelardialogo);
        // the first word, in any case, picks the read path
        sql.setText("describe i5_t");
        click(R.id.btn_run);
        // describe on i5_t lists its two columns, hence 2.
        pulsar(dialogo("Se mostrarán 2 registros"), R.id.cancelardialogo);
        sql.setText("Show tables");
        click(R.id.btn_run);
        // Show tables in i5_db lists only i5_t, hence 1.
        pulsar(dialogo("Se mostrarán 1 registros"), R.id.cancelardialogo);
    }

    @Test
    public void selectoresDeBaseTablaYCampo() throws Exception {
        abrir();
        sql.setText("SELECT  FROM ");
        // Offset 7 is between the two spaces after SELECT. The picked field is inserted there as "
        // `nombre` ", giving "SELECT " + " `nombre` " + " FROM ", the text checked below.
        sql.setSelection(7);
        // As used here, btn_new's quick action items are 0 database, 1 table and 2 field, and
        // items 3 to 5 open the grids.
        click(R.id.btn_new);
        clickAccion(2);
        // The field list shows i5_t's columns in table order, so item 1 is nombre.
        elegir(lista("id", "nombre"), 1);
        assertEquals("SELECT  `nombre`  FROM ", sql.getText().toString());

        click(R.id.btn_new);
        clickAccion(0);
        AlertDialog bases = lista();
        // Choosing another database updates the header and clears the table. The field item then
        // has no table and shows a toast instead of a list.
        elegir(bases, indice(bases, "i5_db2"));
        assertEquals("Base de datos : i5_db2", texto(R.id.txtdb));
        assertEquals("Tabla : ", texto(R.id.txttable));
        clickAccion(2);
        assertTrue(ShadowToast.showedCustomToast("No hay tabla seleccionada", R.id.text_toast));

        // With the cursor at the end, the chosen table is appended as " `i5_u` " and becomes the
        // current table. Table entries read as name|type.
        sql.setSelection(sql.length());
        clickAccion(1);
        elegir(lista("i5_u|TABLA"), 0);
        assertEquals("SELECT  `nombre`  FROM  `i5_u` ", sql.getText().toString());
        assertEquals("Tabla : i5_u", texto(R.id.txttable));
        clickAccion(2);
        // The field list now comes from the newly chosen table i5_u.
        elegir(lista("clave"), 0);

        // the fields of a table that is gone: the wait ends with the error
        TestServer.exec("DROP TABLE i5_db2.i5_u");
        // The condition returns null while any ProgressDialog is showing. A lookup that never
        // finishes therefore fails by timeout.
        clickAccion(2);
        esperar(new Callable<Object>() {
            public Object call() {
                for (Dialog d : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
                    if (d instanceof ProgressDialog && d.isShowing()) {
                        return null;
                    }
                }
                return "";
            }
        });
    }

    @Test
    public void rejillasDeSentenciasSimbolosYComandos() throws Exception {
        abrir();
        sql.setText("x");
        sql.setSelection(0);
        // Grid positions 5, 6 and 21 insert DESCRIBE, = and LIMIT, each followed by a space.
        String[] esperado = {"DESCRIBE x", "DESCRIBE = x", "DESCRIBE = LIMIT x"};
        int[] items = {5, 6, 21};
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_new);
            clickAccion(3 + i);
            Dialog rejilla = ShadowDialog.getLatestDialog();
            assertTrue(rejilla.isShowing());
            GridView grid = (GridView) rejilla.findViewById(R.id.gridview);
            // This places the cursor before the final x, so each word lands just before it. For
            // example, the second pass inserts "= " at offset 9 of "DESCRIBE x".
            sql.setSelection(sql.length() - 1);
            grid.performItemClick(null, items[i], items[i]);
            idle();
            assertEquals(esperado[i], sql.getText().toString());
            // Picking a grid item closes the grid dialog.
            assertFalse(rejilla.isShowing());
        }
    }

    @Test
    public void guardarConsultaPideNombre() throws Exception {
        abrir();
        click(R.id.btn_save);
        pulsar(dialogo("La consulta está vacía"), R.id.btnok);
        // After the empty-query message, no dialog with a file name box was ever shown.
        for (Dialog d : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
            assertNull(d.findViewById(R.id.txtfile));
        }
        sql.setText("SELECT 1 ");
        click(R.id.btn_save);
        Dialog nombre = ShadowDialog.getLatestDialog();
        ((TextView) nombre.findViewById(R.id.txtfile)).setText("  ");
        nombre.findViewById(R.id.guardararchivo).performClick();
        pulsar(dialogo("El nombre es obligatorio"), R.id.btnok);
        assertTrue(nombre.isShowing());
        ((TextView) nombre.findViewById(R.id.txtfile)).setText("uno");
        nombre.findViewById(R.id.guardararchivo).performClick();
        idle();
        assertFalse(nombre.isShowing());
        assertTrue(ShadowToast.showedCustomToast("Consulta guardada", R.id.text_toast));
        List<QueriesModel> guardadas = QueriesModel.model().findAll();
        assertEquals(1, guardadas.size());
        assertEquals("uno", guardadas.get(0).nombre);
        // The query is stored trimmed: the trailing space of "SELECT 1 " is gone.
        assertEquals("SELECT 1", guardadas.get(0).query);
    }

    @Test
    public void limpiarPreguntaYVacia() throws Exception {
        abrir();
        sql.setText("SELECT 1");
        click(R.id.btn_clear);
        pulsar(dialogo("¿Borrar la consulta?"), R.id.cancelardialogo);
        // Cancel keeps the text unchanged.
        assertEquals("SELECT 1", sql.getText().toString());
        click(R.id.btn_clear);
        pulsar(dialogo("¿Borrar la consulta?"), R.id.btnok);
        assertEquals("", sql.getText().toString());
    }

    @Test
    public void historialMuestra20RecientesSeleccionaYBorra() throws Exception {
        // 21 entries, one more than the screen shows, so the oldest does not appear.
        for (int i = 1; i <= 21; i++) {
            HistoryModel h = new HistoryModel();
            h.query = "SELECT " + i;
            h.save();
        }
        abrir();
        click(R.id.btn_history);
        // Advanced opens history for a result. The request is captured so devolver can hand the
        // result back.
        ShadowActivity.IntentForResult pedido = shadowOf(advanced).getNextStartedActivityForResult();
        history pantalla = Robolectric.buildActivity(history.class, pedido.intent).setup().visible().get();
        idle();
        ListView lista = (ListView) pantalla.findViewById(R.id.listaqueries);
        // Newest first: SELECT 21 is at the top and SELECT 2 is last, while SELECT 1 is left out.
        assertEquals(20, lista.getCount());
        assertEquals("SELECT 21", lista.getItemAtPosition(0).toString());
        assertEquals("SELECT 2", lista.getItemAtPosition(19).toString());

        clickFila(lista, 0);
        clickAccion(0);
        pulsar(dialogo("¿Borrar la consulta?"), R.id.btnok);
        idle();
        // After SELECT 21 is deleted, the list reloads and SELECT 1 moves into the twentieth
        // place.
        assertEquals("SELECT 20", lista.getItemAtPosition(0).toString());
        assertEquals("SELECT 1", lista.getItemAtPosition(19).toString());

        clickFila(lista, 0);
        // In history's quick action, item 0 deletes and item 1 sends the query back to Advanced.
        clickAccion(1);
        devolver(pantalla, pedido);
        assertEquals("SELECT 20", sql.getText().toString());
    }

    @Test
    public void consultasGuardadasFiltraBorraRespaldaRestauraYSelecciona() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
        guardar("uno", "SELECT 1");
        guardar("dos", "SELECT 2");
        abrir();
        click(R.id.btn_load);
        ShadowActivity.IntentForResult pedido = shadowOf(advanced).getNextStartedActivityForResult();
        Queries pantalla = Robolectric.buildActivity(Queries.class, pedido.intent).setup().visible().get();
        idle();
        ListView lista = (ListView) pantalla.findViewById(R.id.listaqueries);
        // Rows read as name: query, with the later-saved query first.
        assertEquals("[dos: SELECT 2, uno: SELECT 1]", filas(lista));
        TextView buscar = (TextView) pantalla.findViewById(R.id.searchqueries);
        // The search box filters the list as text is typed: "un" keeps only uno.
        buscar.setText("un");
        idle();
        assertEquals("[uno: SELECT 1]", filas(lista));
        buscar.setText("");
        idle();

        // The backup entry closes the menu and writes every saved query, each ending in ; on its
        // own line, to .altetro/datasql.txt. The file lists the oldest first, unlike the list.
        assertFalse(menu(pantalla, R.id.menurespaldarquery).isShowing());
        File respaldo = new File(Environment.getExternalStorageDirectory(), ".altetro/datasql.txt");
        assertEquals("SELECT 1;\nSELECT 2;\n", new String(Files.readAllBytes(respaldo.toPath()), "UTF-8"));
        assertTrue(ShadowToast.showedCustomToast("Respaldo completado", R.id.text_toast));

        // Row 0 is dos; deleting it leaves only uno.
        clickFila(lista, 0);
        clickAccion(0);
        pulsar(dialogo("¿Borrar la consulta?"), R.id.btnok);
        idle();
        assertEquals("[uno: SELECT 1]", filas(lista));

        // Restore adds each backup line as a new query named Consulta1, Consulta2 and so on, by
        // line. SELECT 1 therefore appears twice.
        assertFalse(menu(pantalla, R.id.menurestaurarquery).isShowing());
        assertTrue(ShadowToast.showedCustomToast("Restauración completada", R.id.text_toast));
        assertEquals("[Consulta2: SELECT 2, Consulta1: SELECT 1, uno: SELECT 1]", filas(lista));
        // With the backup file gone, restore reports that there is nothing to restore and leaves
        // the three rows as they are.
        assertTrue(respaldo.delete());
        menu(pantalla, R.id.menurestaurarquery);
        assertTrue(ShadowToast.showedCustomToast("No hay consultas para restaurar", R.id.text_toast));
        assertEquals(3, lista.getCount());

        // Row 0 is now Consulta2, so SELECT 2 goes back to Advanced.
        clickFila(lista, 0);
        clickAccion(1);
        devolver(pantalla, pedido);
        assertEquals("SELECT 2", sql.getText().toString());

        // A Queries screen started without Advanced's request still finishes from its menuregresar
        // entry.
        Queries otra = Robolectric.buildActivity(Queries.class).setup().visible().get();
        menu(otra, R.id.menuregresar);
        assertTrue(otra.isFinishing());
    }

    // ---- driving helpers ----

    /** Saves a connection, connects from Inicio, picks DB in basesdedatos2 and opens i5_t's Advanced. */
    void abrir() throws Exception {
        TestServer.guardarConexion("i5");
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().visible().get();
        idle();
        ListView conexiones = (ListView) inicio.findViewById(R.id.listaconexiones);
        clickFila(conexiones, 0);
        // Item 2 of a connection row's quick action connects. basesdedatos2 starts only after that
        // work ends, hence the wait.
        clickAccion(2);
        Intent abierta = esperar(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(app()).getNextStartedActivity();
            }
        });
        assertEquals(basesdedatos2.class.getName(), abierta.getComponent().getClassName());
        basesdedatos2 bases = Robolectric.buildActivity(basesdedatos2.class, abierta).setup().visible().get();
        final ListView tablas = (ListView) bases.findViewById(R.id.lstTables);
        final Spinner dbs = (Spinner) bases.findViewById(R.id.cmbdbs);
        // Waits for the table list to be filled before the database is changed.
        esperar(new Callable<Object>() {
            public Object call() {
                return tablas.getAdapter();
            }
        });
        // Finds DB's spinner position by its text; the position stays -1 if DB is absent.
        int posicion = -1;
        for (int i = 0; i < dbs.getCount(); i++) {
            if (((DataSpinner) dbs.getItemAtPosition(i)).getText().equals(DB)) {
                posicion = i;
            }
        }
        dbs.setSelection(posicion);
        // Changing the database reloads the tables in the background. The wait lasts until the
        // list is exactly i5_t.
        esperar(new Callable<Object>() {
            public Object call() {
                return tablas.getCount() == 1 && ((ListaTablas) tablas.getItemAtPosition(0)).getNombre().equals("i5_t") ? tablas : null;
            }
        });
        clickFila(tablas, 0);
        // Item 2 of a table row's quick action opens Advanced. Its intent is already there after
        // the tap, so it is read without waiting.
        clickAccion(2);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Advanced.class.getName(), intent.getComponent().getClassName());
        advanced = Robolectric.buildActivity(Advanced.class, intent).setup().visible().get();
        idle();
        sql = (EditText) advanced.findViewById(R.id.txtquery);
    }

    String texto(int id) {
        return ((TextView) advanced.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the tap runs the handlers that the tap posted to the main looper.
     */
    void click(int id) {
        advanced.findViewById(id).performClick();
        idle();
    }

    /** Waits for a shown dialog whose text is texto. */
    static Dialog dialogo(final String texto) throws Exception {
        return esperar(new Callable<Dialog>() {
            public Dialog call() {
                // Iterates over a copy of the shown-dialog list. A dialog matches only while
                // showing with an R.id.textview equal to texto.
                for (Dialog d : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
                    TextView t = (TextView) d.findViewById(R.id.textview);
                    if (d.isShowing() && t != null && t.getText().toString().equals(texto)) {
                        return d;
                    }
                }
                return null;
            }
        });
    }

    /** Taps a dialog button and waits for the dialog to close. */
    static void pulsar(final Dialog d, int boton) throws Exception {
        d.findViewById(boton).performClick();
        esperar(new Callable<Object>() {
            public Object call() {
                // Returns the dialog only once it has closed, so the wait ends when the tap has
                // dismissed it.
                return d.isShowing() ? null : d;
            }
        });
    }

    /** Waits for a shown list dialog that begins with the given items (any, when none given). */
    static AlertDialog lista(final String... items) throws Exception {
        return esperar(new Callable<AlertDialog>() {
            public AlertDialog call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Only the latest alert dialog is considered, and only while it is showing with a
                // list.
                if (d == null || !d.isShowing() || d.getListView() == null) {
                    return null;
                }
                for (int i = 0; i < items.length; i++) {
                    if (d.getListView().getCount() <= i || !items[i].equals(d.getListView().getItemAtPosition(i).toString())) {
                        return null;
                    }
                }
                // Items beyond the expected ones are allowed. For example, lista("i5_u|TABLA")
                // matches a longer table list that starts with i5_u. With no items given, any
                // showing list dialog matches.
                return d.getListView().getCount() >= items.length ? d : null;
            }
        });
    }

    static int indice(AlertDialog d, String item) {
        for (int i = 0; i < d.getListView().getCount(); i++) {
            if (item.equals(d.getListView().getItemAtPosition(i).toString())) {
                return i;
            }
        }
        // fail throws with the missing item as its message, so the return after it is never
        // reached.
        fail(item);
        return -1;
    }

    /** Taps item i of a list dialog; waits for it to close. */
    static void elegir(final AlertDialog d, int i) throws Exception {
        // The shadow taps the row the way a user would, which makes the dialog run its item
        // listener and close.
        shadowOf(d).clickOnItem(i);
        esperar(new Callable<Object>() {
            public Object call() {
                return d.isShowing() ? null : d;
            }
        });
    }

    static void guardar(String nombre, String query) {
        QueriesModel q = new QueriesModel();
        q.nombre = nombre;
        q.query = query;
        q.save();
    }

    static String filas(ListView lista) {
        List<String> filas = new ArrayList<String>();
        for (int i = 0; i < lista.getCount(); i++) {
            // Each row view is built from the adapter rather than taken from the ListView's
            // children, so rows off screen count too. The result looks like "[dos: SELECT 2, uno:
            // SELECT 1]".
            View fila = lista.getAdapter().getView(i, null, lista);
            filas.add(((TextView) fila.findViewById(R.id.txtNombre)).getText() + ": " + ((TextView) fila.findViewById(R.id.txtQuery)).getText());
        }
        return filas.toString();
    }

    /** Opens the screen's popup menu and taps one of its entries. */
    static PopupWindow menu(Activity pantalla, int id) {
        pantalla.findViewById(R.id.btnmenu).performClick();
        idle();
        // The menu is taken to be the app's latest popup window, and the entry id must be inside
        // its content.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        idle();
        return popup;
    }

    /** The chosen screen has finished with a result: hand it to Advanced as the system does. */
    void devolver(Activity pantalla, ShadowActivity.IntentForResult pedido) {
        assertTrue(pantalla.isFinishing());
        // Delivers the finished screen's result code and intent to Advanced as the answer to the
        // captured request, which runs Advanced's result handling.
        shadowOf(advanced).receiveResult(pedido.intent, shadowOf(pantalla).getResultCode(), shadowOf(pantalla).getResultIntent());
        idle();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickFila(ListView lista, int posicion) {
        idle();
        // Uses the row on screen if the list has laid it out. Otherwise it builds one from the
        // adapter, so the click still carries a view.
        View fila = lista.getChildAt(posicion - lista.getFirstVisiblePosition());
        if (fila == null) {
            fila = lista.getAdapter().getView(posicion, null, lista);
        }
        // Position and id are both passed as the position.
        lista.performItemClick(fila, posicion, posicion);
        idle();
    }

    /** Taps item pos of the quick action shown last. */
    static void clickAccion(int pos) {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // Rows sit in R.id.tracks in the order they were added, so pos is the item's index in the
        // quick action.
        ViewGroup items = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
        items.getChildAt(pos).performClick();
        idle();
    }

    /** Idles the main looper until the call gives a non-null value (20 s at most). */
    static <T> T esperar(Callable<T> condicion) throws Exception {
        // Sleeping between checks lets background threads progress. A condition that stays null
        // fails the test with "timeout".
        long fin = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < fin) {
            idle();
            T valor = condicion.call();
            if (valor != null) {
                return valor;
            }
            Thread.sleep(20);
        }
        fail("timeout");
        return null;
    }
}
