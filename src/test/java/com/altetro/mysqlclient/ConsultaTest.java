/*
 * Exercises the query screen basededatos and the saved-statement list sqls in Robolectric, against
 * a live database server that TestServer prepares. Each test logs in with LoginTest.login and
 * builds basededatos. It then drives the screen's three spinners, its editor and its buttons. It
 * waits with esperar because table loads, queries and changes finish on other threads. State is
 * shared through statics: the editor basededatos.sql, the connection in Inicio.datosdeconexion,
 * and the files DATASQL and HTML, which the app writes and the tests read back. preparar rebuilds
 * i6_db and i6_vacia before each test, and limpiar drops them, closes the connection and deletes
 * the files afterwards.
 */
package com.altetro.mysqlclient;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.sql.Connection;
import java.util.Set;

import static com.altetro.mysqlclient.LoginTest.aceptar;
import static com.altetro.mysqlclient.LoginTest.cerrar;
import static com.altetro.mysqlclient.LoginTest.dialogo;
import static com.altetro.mysqlclient.LoginTest.escribir;
import static com.altetro.mysqlclient.LoginTest.esperar;
import static com.altetro.mysqlclient.LoginTest.leer;
import static com.altetro.mysqlclient.LoginTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** basededatos (query screen) and sqls (saved statements), against the real server. */
@RunWith(RobolectricTestRunner.class)
public class ConsultaTest {

    /**
     * The same saved-statements file LoginTest uses; the assertions read it as statements each
     * followed by a semicolon.
     */
    static final File DATASQL = LoginTest.DATASQL;
    /**
     * The page the app writes for verconsulta; the tests count and search its HTML tags.
     */
    static final File HTML = new File("/data/data/com.altetro.mysqlclient/temporalhtml.html");
    static final File CSV = new File("/data/data/com.altetro.mysqlclient/temporalcsv.csv");
    /**
     * A system property read by Robolectric; it is set in preparar and cleared in limpiar, so it
     * does not stay set after the test.
     */
    static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";
    private Context context;
    private ActivityController<basededatos> controlador;
    private basededatos b;
    private Spinner dbs, tablas, consultas;

    @Before
    public void preparar() throws Exception {
        // Robolectric's shadow of Spinner.setSelection calls the listener at once, even for the
        // item already chosen, and for a new item the spinner calls it again on its next layout:
        // a device calls it once, on a change. Two calls start two table loads, and the late one
        // undoes the table the test picked meanwhile. This property keeps the device's way.
        System.setProperty(REAL_SPINNER, "true");
        TestServer.deviceFolders();
        context = RuntimeEnvironment.getApplication();
        // Saved statements start from nothing in every test.
        DATASQL.delete();
        // i6_t holds two rows for the change counts. i6_grande holds 2600 rows, so a plain read
        // goes past the 2500-row cap. i6_v is a view, so the tables spinner lists a VISTA entry,
        // and i6_vacia has no tables at all. The recursive insert needs 2600 iterations, so the
        // session cap is raised to 3000 first.
        TestServer.exec("DROP DATABASE IF EXISTS i6_db", "DROP DATABASE IF EXISTS i6_vacia",
                "CREATE DATABASE i6_db", "CREATE DATABASE i6_vacia",
                "CREATE TABLE i6_db.i6_t (id INT PRIMARY KEY, nombre VARCHAR(20))",
                "INSERT INTO i6_db.i6_t VALUES (1, 'uno'), (2, 'dos')",
                "CREATE TABLE i6_db.i6_grande (n INT)", "SET SESSION max_recursive_iterations = 3000",
                "INSERT INTO i6_db.i6_grande WITH RECURSIVE s(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM s WHERE n < 2600) SELECT n FROM s",
                "CREATE VIEW i6_db.i6_v AS SELECT nombre FROM i6_db.i6_t");
    }

    @After
    public void limpiar() throws Exception {
        System.clearProperty(REAL_SPINNER);
        DATASQL.delete();
        HTML.delete();
        CSV.delete();
        // Inicio.datosdeconexion is static, so a connection left open would carry into the next
        // test; it is closed here and then cleared.
        if (Inicio.datosdeconexion != null && Inicio.datosdeconexion.getConn() != null) {
            Inicio.datosdeconexion.getConn().close();
        }
        Inicio.datosdeconexion = null;
        TestServer.exec("DROP DATABASE IF EXISTS i6_db", "DROP DATABASE IF EXISTS i6_vacia");
    }

    /**
     * Gives the index of the first item whose toString equals item, or -1 when the adapter is null
     * or has no such item; for example, "i6_t (TABLA)" in the tables spinner.
     */
    private static int posicion(Adapter a, String item) {
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (item.equals(a.getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Logs in through principal, opens basededatos and waits for its first table list. */
    private void abrir() throws Exception {
        Intent in = LoginTest.login(false, false);
        controlador = Robolectric.buildActivity(basededatos.class, in).setup().visible();
        b = controlador.get();
        dbs = (Spinner) b.findViewById(R.id.dbs);
        tablas = (Spinner) b.findViewById(R.id.tablas);
        consultas = (Spinner) b.findViewById(R.id.consultas);
        // The first table list comes from a background load, and until it arrives the adapter is
        // null.
        esperar(() -> tablas.getAdapter() != null);
    }

    /** Chooses the database in the spinner and waits until its tables (or none) are shown. */
    private void elegirDb(String db, String tabla) throws Exception {
        int i = posicion(dbs.getAdapter(), db);
        assertTrue(db + " listed", i >= 0);
        // When the database is already chosen, setSelection fires no listener and the list is not
        // replaced, so any adapter will do. Otherwise the wait needs a new adapter, not the old
        // one still on screen. With tabla "" the wait needs an entry whose text is empty, which
        // the empty database's list holds.
        Adapter anterior = dbs.getSelectedItemPosition() == i ? null : tablas.getAdapter();
        dbs.setSelection(i);
        esperar(() -> tablas.getAdapter() != anterior && posicion(tablas.getAdapter(), tabla) >= 0);
    }

    private void elegir(Spinner s, String item) {
        s.setSelection(posicion(s.getAdapter(), item));
    }

    private String editor() {
        // basededatos.sql is a static editor field, so it is read without an instance.
        return basededatos.sql.getText().toString();
    }

    private Intent siguiente() throws Exception {
        // A one-slot array lets the lambda keep the intent it takes. getNextStartedActivity
        // removes the intent from the queue, so a second call would get null.
        final Intent[] abierto = new Intent[1];
        esperar(() -> (abierto[0] = shadowOf(b).getNextStartedActivity()) != null);
        return abierto[0];
    }

    /** Waits for the confirmation of a read (a new AlertDialog that is no progress bar) to be up. */
    private AlertDialog confirmacion(AlertDialog anterior) throws Exception {
        // ProgressDialog extends AlertDialog, so without the instanceof check the read's progress
        // bar would pass as the confirmation. Comparing with anterior stops a second read from
        // matching the dialog that was already cancelled.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers a read's confirmation with Cancel and waits until it is gone (see LoginTest.cerrar). */
    private void cancelar(AlertDialog d) throws Exception {
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        esperar(() -> !d.isShowing());
    }

    private String mensaje(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private void ejecutar(String sql) {
        basededatos.sql.setText(sql);
        b.findViewById(R.id.ejecutar).performClick();
    }

    @Test
    public void querySpinnersTemplatesAndExecute() throws Exception {
        // Records the threads alive before the test, so that terminan can check that the ones
        // started later have ended.
        Set<Thread> hilos = TestServer.hilos();
        abrir();
        elegirDb("i6_vacia", "");
        // i6_vacia has no tables, so a toast says so and Execute stays disabled.
        esperar(() -> context.getString(R.string.sintablas).equals(toast()));
        assertFalse(b.findViewById(R.id.ejecutar).isEnabled());

        elegirDb("i6_db", "i6_t (TABLA)");
        assertTrue(posicion(tablas.getAdapter(), "i6_v (VISTA)") >= 0);
        assertTrue(b.findViewById(R.id.ejecutar).isEnabled());
        elegir(tablas, "i6_t (TABLA)");
        // A table with the default type gets a SELECT with an always-true WHERE for the user to
        // extend; choosing INSERT rewrites it.
        esperar(() -> editor().equals("SELECT *\nFROM `i6_t`\nWHERE 1=1"));
        elegir(consultas, "INSERT");
        esperar(() -> editor().equals("INSERT INTO `i6_t`( )\nVALUES( )"));

        // A read of more than 2500 rows: notice, confirm, convert, verconsulta.
        ejecutar("SELECT * FROM i6_grande");
        // Passes null because no read dialog has appeared yet in this test.
        AlertDialog confirmar = confirmacion(null);
        assertEquals(context.getString(R.string.Limite), toast());
        // i6_grande has 2600 rows, but the message offers 2500, the cap the Limite toast
        // announces.
        assertEquals(context.getString(R.string.procesar) + " 2500 " + context.getString(R.string.procesar1),
                mensaje(confirmar));
        aceptar();
        Intent vista = siguiente();
        assertEquals(verconsulta.class.getName(), vista.getComponent().getClassName());
        assertEquals("i6_db", vista.getStringExtra("db"));
        assertEquals("i6_t (TABLA)", vista.getStringExtra("table"));
        // split gives one more piece than there are "<tr" tags, hence the minus one. 2501 tags is
        // one more than the 2500 rows offered.
        assertEquals(2501, leer(HTML).split("<tr").length - 1);

        // A change with "save query" ticked: affected rows, and the statement is appended.
        ((CheckBox) b.findViewById(R.id.gquery)).setChecked(true);
        ejecutar("UPDATE i6_t SET nombre = 'x'");
        // The result dialog comes from a worker thread, so the wait checks its text before the
        // exact compare.
        esperar(() -> dialogo() != null && dialogo().startsWith(context.getString(R.string.affected)));
        // The UPDATE hits both rows of i6_t.
        assertEquals(context.getString(R.string.affected) + " 2 " + context.getString(R.string.registros), dialogo());
        esperar(() -> DATASQL.length() > 0);
        assertEquals("UPDATE i6_t SET nombre = 'x';", leer(DATASQL));
        cerrar();
        ejecutar("DELETE FROM i6_t WHERE id = 99");
        // No row has id 99, so noaffected is shown instead of a count.
        esperar(() -> context.getString(R.string.noaffected).equals(dialogo()));
        cerrar();
        // The file still holds only the UPDATE, although the box is still ticked: the change that
        // affected no rows was not appended.
        assertEquals("UPDATE i6_t SET nombre = 'x';", leer(DATASQL));
        ejecutar("");
        // An empty editor is refused at once, with no wait.
        assertEquals(context.getString(R.string.emptyquery), dialogo());
        TestServer.terminan(hilos); // no load, query or change leaves its thread in a looper
    }

    @Test
    public void queryRules() throws Exception {
        abrir();
        elegirDb("i6_db", "i6_v (VISTA)");
        // A view gets a plain SELECT, whatever the type spinner says.
        elegir(tablas, "i6_v (VISTA)");
        // A view gets no WHERE 1=1, unlike the table's template.
        esperar(() -> editor().equals("SELECT *\nFROM `i6_v`"));
        elegir(tablas, "i6_t (TABLA)");
        // Uses startsWith because the template follows whatever type the consultas spinner holds.
        esperar(() -> editor().startsWith("SELECT *\nFROM `i6_t`"));
        elegir(consultas, "DELETE");
        esperar(() -> editor().equals("DELETE FROM `i6_t`\nWHERE 1=1"));

        // A small read is not capped; a read with its own LIMIT is counted from its rows; a
        // successful read is saved too.
        ((CheckBox) b.findViewById(R.id.gquery)).setChecked(true);
        ejecutar("select * from i6_t where nombre = 'uno'");
        AlertDialog primero = confirmacion(null);
        // One row matches, so the count is 1 and no Limite toast appears.
        assertEquals(context.getString(R.string.procesar) + " 1 " + context.getString(R.string.procesar1),
                mensaje(primero));
        assertFalse(context.getString(R.string.Limite).equals(toast()));
        cancelar(primero);
        // LIMIT 2 on a 2600-row table offers 2, a count taken from the rows returned rather than
        // from the table's size.
        ejecutar("SELECT * FROM i6_grande LIMIT 2");
        // Passing the first dialog makes the wait skip it and find the new one.
        AlertDialog segundo = confirmacion(primero);
        assertEquals(context.getString(R.string.procesar) + " 2 " + context.getString(R.string.procesar1),
                mensaje(segundo));
        cancelar(segundo);
        // Both reads were saved although each confirmation was cancelled. Each statement is stored
        // as typed, with a semicolon appended.
        assertEquals("select * from i6_t where nombre = 'uno';SELECT * FROM i6_grande LIMIT 2;", leer(DATASQL));
    }

    @Test
    public void structureViewTableAdvancedClearAndDisconnect() throws Exception {
        abrir();
        elegirDb("i6_db", "i6_t (TABLA)");
        elegir(tablas, "i6_t (TABLA)");
        esperar(() -> editor().startsWith("SELECT *\nFROM `i6_t`"));

        // Estructura writes the column list of i6_t into HTML, with a Field header and a row per
        // column such as nombre.
        b.findViewById(R.id.estructura).performClick();
        Intent vista = siguiente();
        assertEquals(verconsulta.class.getName(), vista.getComponent().getClassName());
        assertEquals("i6_t (TABLA)", vista.getStringExtra("table"));
        assertTrue(leer(HTML).contains(">Field</th>"));
        assertTrue(leer(HTML).contains(">nombre</td>"));

        b.findViewById(R.id.vertabla).performClick();
        Intent tabla = siguiente();
        assertEquals(viewTable.class.getName(), tabla.getComponent().getClassName());
        assertEquals("i6_t", tabla.getStringExtra("tabla"));
        // basesdedatos2.listCampos is static and holds one entry per column of i6_t, id first and
        // then nombre.
        assertEquals(2, basesdedatos2.listCampos.size());
        assertEquals("nombre", basesdedatos2.listCampos.get(1).getField());

        b.findViewById(R.id.avanzado).performClick();
        Intent avanzado = siguiente();
        assertEquals(Advanced.class.getName(), avanzado.getComponent().getClassName());
        assertEquals("i6_db", avanzado.getStringExtra("db"));
        assertEquals("i6_t", avanzado.getStringExtra("columna"));

        // Clear asks first, and the editor is empty only after aceptar.
        b.findViewById(R.id.limpiar).performClick();
        aceptar();
        assertEquals("", editor());

        // The connection is held here because the check below needs it after the screen is gone.
        Connection conn = Inicio.datosdeconexion.getConn();
        shadowOf(b).clickMenuItem(R.id.dx);
        assertTrue(b.isFinishing());
        // Runs the lifecycle through to destroy before the connection is checked as closed.
        controlador.pause().stop().destroy();
        assertTrue(conn.isClosed());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the disconnect notice from notification id 0 through the shadow manager.
        Notification ultimo = shadowOf(nm).getNotification(0);
        assertEquals(context.getString(R.string.desconectado), ultimo.tickerText.toString());
    }

    private sqls abrirSqls() {
        b.findViewById(R.id.historialsql).performClick();
        Intent in = shadowOf(b).getNextStartedActivity();
        assertEquals(sqls.class.getName(), in.getComponent().getClassName());
        // Robolectric records the started intent without launching it, so the sqls screen is built
        // from the intent here. idle then runs the work it posted while loading.
        sqls s = Robolectric.buildActivity(sqls.class, in).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    private static TextView fila(sqls s, int i) {
        ListView l = s.getListView();
        // Builds a fresh row view from the adapter instead of reading the laid-out list, so no
        // layout pass is needed.
        return (TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.t_name);
    }

    @Test
    public void savedSqlListPickDeleteAndDeleteAll() throws Exception {
        abrir();
        elegirDb("i6_db", "i6_t (TABLA)");
        abrirSqls();
        // With no file the sinsql toast appears, and an empty file gives the same toast.
        assertEquals(context.getString(R.string.sinsql), toast());
        escribir(DATASQL, "");
        abrirSqls();
        assertEquals(context.getString(R.string.sinsql), toast());

        // The text splits on semicolons into three entries, and the newline inside the second
        // entry stays in its text.
        escribir(DATASQL, "SELECT 1;SELECT\n2;SELECT 3;");
        sqls s = abrirSqls();
        assertEquals(3, s.getListAdapter().getCount());
        assertEquals("SELECT\n2", fila(s, 1).getText().toString());
        // Picking a row copies its text into the editor and closes the list.
        fila(s, 1).performClick();
        assertEquals("SELECT\n2", editor());
        assertTrue(s.isFinishing());

        s = abrirSqls();
        // A long click asks before deleting. After OK the entry is gone, and the file is rewritten
        // from the entries that remain.
        fila(s, 0).performLongClick();
        aceptar();
        assertEquals(2, s.getListAdapter().getCount());
        assertEquals("SELECT\n2;SELECT 3;", leer(DATASQL));

        // Delete all empties both the list and the file.
        shadowOf(s).clickMenuItem(R.id.eliminarconexiones);
        aceptar();
        assertEquals(0, s.getListAdapter().getCount());
        assertEquals("", leer(DATASQL));
        assertEquals(context.getString(R.string.deletedsql), toast());
    }
}
