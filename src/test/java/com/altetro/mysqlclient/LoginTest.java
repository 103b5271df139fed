/*
 * Robolectric tests that drive the login screen (principal), the saved-connection list
 * (conexiones), the options screen (opciones) and esqueleto through real clicks, then check
 * toasts, dialogs, shared preferences and the two files named by principal.filename and
 * principal.filesql. preparar deletes both files before each test. limpiar deletes them again,
 * closes any connection left in the static Inicio.datosdeconexion and nulls that field. The static
 * helpers build on each other: abrirPrincipal builds the screen, ingresar fills it and presses
 * connect, and login waits in esperar until an activity has been started. esperar keeps idling the
 * main looper so that results posted back by worker threads get applied.
 */
package com.altetro.mysqlclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** principal (login), conexiones (saved connections), opciones (backups) and esqueleto. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * DATA holds one line per saved connection in the form host;port;user;password, as the
     * assertions below expect.
     */
    static final File DATA = new File(principal.filename);
    static final File DATASQL = new File(principal.filesql);
    private Context context;

    @Before
    public void preparar() {
        TestServer.deviceFolders();
        context = RuntimeEnvironment.getApplication();
        // Starting with neither file present makes every "no connections" and "nothing saved"
        // check depend only on what the test itself writes; delete simply returns false when a
        // file is already absent.
        DATA.delete();
        DATASQL.delete();
    }

    @After
    public void limpiar() throws Exception {
        DATA.delete();
        DATASQL.delete();
        // Each successful login leaves an open connection in this static field. It is closed and
        // nulled here so that the next test starts with no connection.
        if (Inicio.datosdeconexion != null && Inicio.datosdeconexion.getConn() != null) {
            Inicio.datosdeconexion.getConn().close();
        }
        Inicio.datosdeconexion = null;
    }

    /** Idles the main looper until the condition holds (worker threads run meanwhile). */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // The limit is 30 seconds. Each round first idles the main looper so that callbacks queued
        // by worker threads run, then tests the condition, and sleeps 10 ms only if the condition
        // still fails.
        long fin = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > fin) {
                // fail throws an AssertionError, which is what ends the loop when the deadline
                // passes.
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // The text is read from the R.id.text_toast view inside the toast's custom layout rather
        // than from a plain message. The result is null when no toast has been shown yet.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text_toast)).getText().toString();
    }

    /** Text of the latest Mensajes.DialogMsg dialog once shown, or null when the latest dialog is another. */
    static String dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that exists but is not yet showing counts as null, so esperar(() -> dialogo()
        // != null) waits until the window is really up.
        TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.textview);
        return t == null ? null : t.getText().toString();
    }

    /** Presses OK on the latest Mensajes.DialogMsg dialog and waits until its window is gone. */
    static void cerrar() throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        // d is captured before the click so that the wait below checks the same dialog and not
        // whichever dialog becomes latest later.
        d.findViewById(R.id.btnok).performClick();
        esperar(() -> !d.isShowing());
    }

    /** Presses the positive button of the latest AlertDialog and waits until it is gone. */
    static void aceptar() throws InterruptedException {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> !d.isShowing());
    }

    static String leer(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void escribir(File f, String texto) throws Exception {
        Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
    }

    static principal abrirPrincipal() {
        // setup runs the create, start and resume steps; the extra idle flushes anything those
        // steps posted to the main looper.
        principal p = Robolectric.buildActivity(principal.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    /** Types the data into principal, ticks the boxes and presses connect. */
    static void ingresar(principal p, String password, boolean recordar, boolean guardar) {
        // The input fields are static members of principal, so they are set through the class and
        // not through p.
        principal.servidor.setText(TestServer.HOST);
        principal.puerto.setText(TestServer.PORT);
        principal.usuario.setText(TestServer.USER);
        principal.password.setText(password);
        ((CheckBox) p.findViewById(R.id.gpass)).setChecked(recordar);
        ((CheckBox) p.findViewById(R.id.gconexion)).setChecked(guardar);
        // The click only starts the connection; callers wait for the outcome with esperar.
        p.findViewById(R.id.ingresar).performClick();
    }

    /** Logs in through principal and returns the intent it starts (basededatos). */
    static Intent login(boolean recordar, boolean guardar) throws InterruptedException {
        principal p = abrirPrincipal();
        ingresar(p, TestServer.PASSWORD, recordar, guardar);
        // A one-element array lets the lambda store the intent. getNextStartedActivity hands each
        // intent out only once, so it must be kept the moment it appears.
        final Intent[] abierto = new Intent[1];
        esperar(() -> (abierto[0] = shadowOf(p).getNextStartedActivity()) != null);
        return abierto[0];
    }

    private SharedPreferences preferencias() {
        // This is the same preferences file that principal writes, opened by its name
        // principal.shared.
        return context.getSharedPreferences(principal.shared, Context.MODE_PRIVATE);
    }

    @Test
    public void loginConnectsNotifiesSavesAndOpensBasededatos() throws Exception {
        // The threads alive before login are recorded so that terminan at the end can tell the
        // connection's threads apart from older ones.
        Set<Thread> hilos = TestServer.hilos();
        principal p = abrirPrincipal();
        assertEquals("3306", principal.puerto.getText().toString());
        // On a fresh start the port field already reads 3306 but the server field is empty, so
        // connect stops at the server check with a toast and starts nothing.
        p.findViewById(R.id.ingresar).performClick();
        assertEquals(context.getString(R.string.errorserver), toast());
        assertNull(shadowOf(p).getNextStartedActivity());

        Intent abierto = login(true, true);
        assertEquals(basededatos.class.getName(), abierto.getComponent().getClassName());
        assertFalse(Inicio.datosdeconexion.getConn().isClosed());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> avisos = shadowOf(nm).getAllNotifications();
        // Only the first posted notification is checked, by its ticker text.
        assertEquals(context.getString(R.string.conectado), avisos.get(0).tickerText.toString());
        assertEquals(TestServer.HOST, preferencias().getString("server", null));
        assertEquals(TestServer.PORT, preferencias().getString("port", null));
        assertEquals(TestServer.USER, preferencias().getString("user", null));
        assertEquals(TestServer.PASSWORD, preferencias().getString("pass", null));
        // With both boxes ticked the file gets exactly one line, with the real password in the
        // last slot.
        assertEquals(TestServer.HOST + ";" + TestServer.PORT + ";" + TestServer.USER + ";" + TestServer.PASSWORD + "\n",
                leer(DATA));
        TestServer.terminan(hilos); // the connect thread does not stay in its looper
    }

    @Test
    public void wrongPasswordShowsErrorAndSavesNothing() throws Exception {
        principal p = abrirPrincipal();
        // With a wrong password the server's refusal arrives as a dialog, and nothing may reach
        // the preferences or DATA.
        ingresar(p, "i6_mala", true, true);
        esperar(() -> dialogo() != null);
        assertTrue(dialogo(), dialogo().contains("Access denied"));
        assertNull(shadowOf(p).getNextStartedActivity());
        assertNull(preferencias().getString("server", null));
        assertFalse(DATA.exists());
        cerrar();
    }

    @Test
    public void loginRules() throws Exception {
        // Port and user are required too; each empty field has its own toast.
        principal p = abrirPrincipal();
        // The checks run in order: server, then port, then user. Here the server is set and the
        // port is empty, so the port toast appears; with port "1" and no user, the user toast
        // appears next.
        principal.servidor.setText("h");
        principal.puerto.setText("");
        p.findViewById(R.id.ingresar).performClick();
        assertEquals(context.getString(R.string.errorport), toast());
        principal.puerto.setText("1");
        p.findViewById(R.id.ingresar).performClick();
        assertEquals(context.getString(R.string.erroruser), toast());

        // Without "remember password" the password is neither saved nor written: a space stands in.
        login(false, true);
        // Without "remember password" the preference holds "" and the file line ends in "; "
        // instead of the password.
        assertEquals("", preferencias().getString("pass", null));
        assertEquals(TestServer.HOST + ";" + TestServer.PORT + ";" + TestServer.USER + "; \n", leer(DATA));

        // The next start fills the fields from the preferences; without "save connection" no line.
        abrirPrincipal();
        // A new principal reads the last server and user back from the preferences, but the
        // password stays empty because "" was stored.
        assertEquals(TestServer.HOST, principal.servidor.getText().toString());
        assertEquals(TestServer.USER, principal.usuario.getText().toString());
        assertEquals("", principal.password.getText().toString());
        // Deleting the file and closing the first connection keeps the next check tied to the
        // second login alone; limpiar only closes the connection that is current.
        DATA.delete();
        Inicio.datosdeconexion.getConn().close();
        login(true, false);
        assertFalse(DATA.exists());
    }

    private conexiones abrirConexiones(principal p) {
        // The historial button only starts an intent, so the test builds conexiones from it by
        // hand.
        p.findViewById(R.id.historial).performClick();
        Intent in = shadowOf(p).getNextStartedActivity();
        assertEquals(conexiones.class.getName(), in.getComponent().getClassName());
        conexiones c = Robolectric.buildActivity(conexiones.class, in).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static TextView fila(ListActivity lista, int i) {
        ListView l = lista.getListView();
        // A row is made directly by the adapter's getView, not taken from the on-screen children,
        // so clicks reach whatever listeners getView attaches.
        return (TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.t_name);
    }

    @Test
    public void savedConnectionsListFillDeleteAndDeleteAll() throws Exception {
        principal p = abrirPrincipal();
        abrirConexiones(p);
        // With no DATA file the list opens empty and shows the sinconn toast.
        assertEquals(context.getString(R.string.sinconn), toast());

        escribir(DATA, "db1;3307;ana;secreto\ndb2;3306;luis; \ndb3;3308;eva; \n");
        conexiones c = abrirConexiones(p);
        assertEquals(3, c.getListAdapter().getCount());
        // Each row is labelled user@host:port, for example "ana@db1:3307" for the line
        // db1;3307;ana;secreto.
        assertEquals("ana@db1:3307", fila(c, 0).getText().toString());
        // A click copies the four fields into principal and finishes the list.
        fila(c, 0).performClick();
        assertEquals("db1", principal.servidor.getText().toString());
        assertEquals("3307", principal.puerto.getText().toString());
        assertEquals("ana", principal.usuario.getText().toString());
        assertEquals("secreto", principal.password.getText().toString());
        assertTrue(c.isFinishing());

        c = abrirConexiones(p);
        fila(c, 1).performClick();
        assertEquals("luis", principal.usuario.getText().toString());
        // The " " placeholder written for an unsaved password comes back as an empty password
        // field.
        assertEquals("", principal.password.getText().toString());

        c = abrirConexiones(p);
        // A long click asks for confirmation. Accepting it removes both the row and its file line,
        // and the remaining lines keep their order.
        fila(c, 1).performLongClick();
        aceptar();
        assertEquals(2, c.getListAdapter().getCount());
        assertEquals("eva@db3:3308", fila(c, 1).getText().toString());
        assertEquals("db1;3307;ana;secreto\ndb3;3308;eva; \n", leer(DATA));

        // Delete-all, once confirmed, leaves an empty file (not a missing one) and shows the
        // deleted toast.
        shadowOf(c).clickMenuItem(R.id.eliminarconexiones);
        aceptar();
        assertEquals(0, c.getListAdapter().getCount());
        assertEquals("", leer(DATA));
        assertEquals(context.getString(R.string.deleted), toast());
    }

    @Test
    public void deleteAllOnAnEmptyConnectionListEmptiesTheFile() throws Exception {
        // An empty file behaves like no file for the list, and delete-all still succeeds on it.
        escribir(DATA, "");
        conexiones c = abrirConexiones(abrirPrincipal());
        assertEquals(context.getString(R.string.sinconn), toast());
        shadowOf(c).clickMenuItem(R.id.eliminarconexiones);
        aceptar();
        assertEquals(0, c.getListAdapter().getCount());
        assertEquals("", leer(DATA));
        assertEquals(context.getString(R.string.deleted), toast());
    }

    private static String texto(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String pulsar(opciones o, String clave) {
        ListView l = o.getListView();
        // Every adapter item is cast to android.preference.Preference, and the one whose key
        // matches is clicked at its own position.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object item = l.getAdapter().getItem(i);
            if (clave.equals(((android.preference.Preference) item).getKey())) {
                l.performItemClick(null, i, i);
            }
        }
        // The looper is idled so the resulting message dialog is showing before dialogo reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return dialogo();
    }

    @Test
    public void optionsBackUpAndRestoreFilesAndMenu() throws Exception {
        principal p = abrirPrincipal();
        shadowOf(p).clickMenuItem(R.id.opciones);
        Intent in = shadowOf(p).getNextStartedActivity();
        assertEquals(opciones.class.getName(), in.getComponent().getClassName());
        opciones o = Robolectric.buildActivity(opciones.class, in).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Backups are written to the .altetro folder of external storage as data.txt and
        // datasql.txt.
        File respaldo = new File(Environment.getExternalStorageDirectory(), ".altetro");

        // With neither file present, each of the four actions reports its own "not saved" or "not
        // restored" message.
        assertEquals(texto(R.string.nosqlsaved), pulsar(o, "savesql"));
        assertEquals(texto(R.string.noconnsaved), pulsar(o, "saveconn"));
        assertEquals(texto(R.string.nosqlrestored), pulsar(o, "restoresql"));
        assertEquals(texto(R.string.noconnrestored), pulsar(o, "restoreconn"));

        escribir(DATASQL, "SELECT 1;SELECT 2;");
        escribir(DATA, "db1;3306;ana; \n");
        assertEquals(texto(R.string.sqlsaved), pulsar(o, "savesql"));
        assertEquals(texto(R.string.connsaved), pulsar(o, "saveconn"));
        assertEquals("SELECT 1;SELECT 2;", leer(new File(respaldo, "datasql.txt")));
        assertEquals("db1;3306;ana; \n", leer(new File(respaldo, "data.txt")));

        // The local files are deleted so that the restore has to recreate them from the backup
        // copies.
        DATASQL.delete();
        DATA.delete();
        assertEquals(texto(R.string.sqlrestored), pulsar(o, "restoresql"));
        assertEquals(texto(R.string.connrestored), pulsar(o, "restoreconn"));
        assertEquals("SELECT 1;SELECT 2;", leer(DATASQL));
        assertEquals("db1;3306;ana; \n", leer(DATA));

        shadowOf(p).clickMenuItem(R.id.acercade);
        // The about dialog is matched on its opening text only.
        assertTrue(dialogo().startsWith("Demo Mysql Client v2.00"));
        shadowOf(p).clickMenuItem(R.id.salir);
        // Robolectric's ShadowProcess records that salir killed the app's own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void esqueletoSavesToastAndCancelCloses() {
        // Saving on esqueleto only shows the "guardando..." toast here, and cancelling finishes
        // the activity.
        Activity e = Robolectric.buildActivity(esqueleto.class).setup().visible().get();
        assertTrue(e.findViewById(R.id.txtservidor) != null);
        e.findViewById(R.id.btn_guardar).performClick();
        assertEquals("guardando...", toast());
        e.findViewById(R.id.btn_cancelar).performClick();
        assertTrue(e.isFinishing());
    }
}
