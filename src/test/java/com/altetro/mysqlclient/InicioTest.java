/*
 * Drives the start screen Inicio and the connection editor conexion in Robolectric the way a user
 * would, through clicks on list rows, popup windows and buttons. Connections are seeded straight
 * into the ConexionesModel store with guardar. What the screen shows is read back through filas as
 * "name|jdbc string" strings built from the list adapter. registros clears the model Cache before
 * each read, so assertions see the stored rows. Most tests stay local; the connect test uses the
 * live server from TestServer, and the backup and import tests work on files under external
 * storage.
 */
package com.altetro.mysqlclient;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altetro.mysqlclient.models.ConexionesModel;
import com.altetro.mysqlclient.models.QueriesModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import pl.briletia.androyiid.base.Cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen (Inicio) and the connection editor (conexion), driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    private static final String CADENA = "jdbc:mysql://" + TestServer.HOST + ":" + TestServer.PORT + "/";
    private ActivityController<Inicio> controller;
    private Inicio inicio;

    @Before
    public void preparar() {
        TestServer.deviceFolders();
    }

    @Test
    public void listaConexionesAlIniciarYAlVolver() {
        guardar("uno", TestServer.HOST, TestServer.PORT, "a", "");
        guardar("dos", TestServer.HOST, TestServer.PORT, "b", "");
        iniciar();
        assertEquals(lista("uno|" + CADENA, "dos|" + CADENA), filas());

        // While the screen is paused, a third row is added behind its back, and resume must reload
        // the list to show it.
        controller.pause();
        guardar("tres", "otro", "3307", "c", "");
        controller.resume();
        idle();
        assertEquals(lista("uno|" + CADENA, "dos|" + CADENA, "tres|jdbc:mysql://otro:3307/"), filas());
    }

    @Test
    public void filtraPorNombre() {
        guardar("produccion", "h1", "3306", "a", "");
        guardar("pruebas", "h2", "3306", "a", "");
        guardar("local", "h3", "3306", "a", "");
        iniciar();
        EditText buscar = (EditText) inicio.findViewById(R.id.searchconnection);
        // "pr" keeps produccion and pruebas and drops local.
        buscar.setText("pr");
        idle();
        assertEquals(lista("produccion|jdbc:mysql://h1:3306/", "pruebas|jdbc:mysql://h2:3306/"), filas());
        // Clearing the box brings back all three rows.
        buscar.setText("");
        idle();
        assertEquals(3, filas().size());
    }

    @Test
    public void nuevaConexionSeGuardaConPasswordCifrado() throws Exception {
        iniciar();
        conexion editor = abrirNueva();
        // The password is typed in plain text, and the store must end up holding something else.
        escribir(editor, "local", TestServer.HOST, TestServer.PORT, TestServer.USER, "secreto");
        editor.findViewById(R.id.btn_guardar).performClick();
        assertEquals("Conexión guardada", textoDialogo());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
        assertTrue(editor.isFinishing());

        List<ConexionesModel> filas = registros();
        assertEquals(1, filas.size());
        ConexionesModel fila = filas.get(0);
        assertEquals(TestServer.USER, fila.usuario);
        // The stored value differs from the typed one, yet decrypts back to it with
        // Inicio.seedkey.
        assertNotEquals("secreto", fila.password);
        assertEquals("secreto", EncodeDecodeAES.decrypt(Inicio.seedkey, fila.password));
        // The list is read again on resume, which is how the new row appears.
        volver();
        assertEquals(lista("local|" + CADENA), filas());
    }

    @Test
    public void camposVaciosSeRevisanEnOrdenYNoGuardan() {
        iniciar();
        conexion editor = abrirNueva();
        // Each case expects the message for the first bad field, checked in the order name,
        // server, port, user. Case one has all four empty and names the name. A single space
        // counts as empty for server and user. Case three has port and user both empty and names
        // the port.
        String[][] casos = {
                {"", "", "", "", "Escriba el nombre de la conexión"},
                {"n", " ", "1", "u", "Escriba el servidor"},
                {"n", "s", "", "", "Escriba el puerto"},
                {"n", "s", "1", " ", "Escriba el usuario"},
        };
        for (String[] caso : casos) {
            escribir(editor, caso[0], caso[1], caso[2], caso[3], "");
            editor.findViewById(R.id.btn_guardar).performClick();
            assertTrue(caso[4], ShadowToast.showedCustomToast(caso[4], R.id.text_toast));
        }
        // No dialog opened and no row was stored for any case.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, registros().size());
    }

    @Test
    public void duplicadoMuestraErrorYNoGuarda() {
        guardar("primera", "h1", "3306", "root", "");
        guardar("segunda", "h2", "3306", "root", "");
        iniciar();
        conexion editor = abrirNueva();
        // This has the same server, port and user as "primera" under another name, so the name
        // alone does not make it distinct.
        escribir(editor, "copia", "h1", "3306", "root", "");
        editor.findViewById(R.id.btn_guardar).performClick();
        assertEquals("Ya existe otro registro con la misma información de conexion", textoDialogo());
        // The editor stays open after the refusal.
        assertFalse(editor.isFinishing());

        // Editing one connection into the server, port and user of another is refused too.
        conexion edicion = abrirEdicion(filas().indexOf("segunda|jdbc:mysql://h2:3306/"));
        ((EditText) edicion.findViewById(R.id.txtservidor)).setText("h1");
        // Only the server is changed, to h1, which matches primera's server, port and user.
        edicion.findViewById(R.id.btn_guardar).performClick();
        assertEquals("Ya existe otro registro con la misma información de conexion", textoDialogo());
        Cache.clear();
        // The refused edit left the row on h2.
        assertEquals(2, registros().size());
        assertEquals("h2", registros().get(1).servidor);
    }

    @Test
    public void editarActualizaLaMismaFila() throws Exception {
        // The password is stored already encrypted, so the editor can decrypt it.
        guardar("vieja", TestServer.HOST, TestServer.PORT, "root", EncodeDecodeAES.encrypt(Inicio.seedkey, "clave"));
        iniciar();
        conexion editor = abrirEdicion(0);
        assertEquals("vieja", ((EditText) editor.findViewById(R.id.txtnombre)).getText().toString());
        assertEquals("root", ((EditText) editor.findViewById(R.id.txtusuario)).getText().toString());
        // The editor shows the password decrypted.
        assertEquals("clave", ((EditText) editor.findViewById(R.id.txtpassword)).getText().toString());

        ((EditText) editor.findViewById(R.id.txtnombre)).setText("nueva");
        editor.findViewById(R.id.btn_guardar).performClick();
        assertEquals("Conexión guardada", textoDialogo());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
        List<ConexionesModel> filas = registros();
        // There is still one row, so editing updates it rather than adding another, and the
        // password survives the rename.
        assertEquals(1, filas.size());
        assertEquals("nueva", filas.get(0).nombre);
        assertEquals("clave", EncodeDecodeAES.decrypt(Inicio.seedkey, filas.get(0).password));
        volver();
        assertEquals(lista("nueva|" + CADENA), filas());
    }

    @Test
    public void eliminarPreguntaYCancelarConserva() {
        guardar("queda", "h1", "3306", "a", "");
        guardar("borrar", "h2", "3306", "a", "");
        iniciar();
        // Row 1 is "borrar", and quick-action item 0 is delete, which asks first.
        accion(1, 0);
        assertEquals("¿Eliminar la conexión?", textoDialogo());
        // Cancel leaves both rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelardialogo).performClick();
        assertEquals(2, registros().size());

        accion(1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
        // idle runs pending main-looper work before the list is read.
        idle();
        assertEquals(1, registros().size());
        assertEquals("queda", registros().get(0).nombre);
        assertEquals(lista("queda|jdbc:mysql://h1:3306/"), filas());
    }

    @Test
    public void conectarAbreBasesDeDatosYConPasswordErroneoMuestraElError() throws Exception {
        // Both connections point at the live server; only the encrypted password differs.
        guardar("buena", TestServer.HOST, TestServer.PORT, TestServer.USER, EncodeDecodeAES.encrypt(Inicio.seedkey, TestServer.PASSWORD));
        guardar("mala", TestServer.HOST, TestServer.PORT, TestServer.USER, EncodeDecodeAES.encrypt(Inicio.seedkey, "incorrecta"));
        iniciar();
        // Connect on row 0 shows a MyProgressDialog while the connection is made, and
        // esperarActividad polls for the screen it opens.
        accion(0, 2);
        Dialog barra = ShadowDialog.getLatestDialog();
        assertTrue(barra instanceof MyProgressDialog);
        Intent abierta = esperarActividad();
        assertEquals(basesdedatos2.class.getName(), abierta.getComponent().getClassName());
        // The opened connection is left in the static Inicio.datosdeconexion and is closed here so
        // it does not outlast the test.
        assertFalse(Inicio.datosdeconexion.getConn().isClosed());
        Inicio.datosdeconexion.getConn().close();
        LoginTest.esperar(() -> !barra.isShowing());

        accion(1, 2);
        Dialog espera = ShadowDialog.getLatestDialog();
        // The worker dismisses the bar once its error dialog is up.
        LoginTest.esperar(() -> !espera.isShowing());
        // The server's refusal text is shown in the dialog, and no screen is started.
        assertTrue(textoDialogo(), textoDialogo().contains("Access denied for user '" + TestServer.USER + "'"));
        assertNull(shadowOf(inicio).getNextStartedActivity());
        LoginTest.cerrar();
    }

    @Test
    public void respaldarYRestaurar() throws Exception {
        guardar("uno", "h1", "3306", "a", "");
        guardar("dos", "h2", "3306", "a", "");
        iniciar();
        // The backup file's location under external storage; it is deleted first so restore has
        // nothing to read.
        File respaldo = new File(Environment.getExternalStorageDirectory(), ".altetro/database.dat");
        respaldo.delete();
        menu(R.id.menurestaurardata);
        assertEquals("No existe archivo de respaldo", textoDialogo());

        // Backup writes a non-empty file, and one row is then deleted so restore has something to
        // bring back.
        menu(R.id.menurespaldardata);
        assertTrue(ShadowToast.showedCustomToast("Respaldo completado", R.id.text_toast));
        assertTrue(respaldo.length() > 0);
        accion(1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
        idle();
        assertEquals(1, filas().size());

        menu(R.id.menurestaurardata);
        assertTrue(ShadowToast.showedCustomToast("Restauración completada", R.id.text_toast));
        // Restore returns both rows in their original order.
        assertEquals(lista("uno|jdbc:mysql://h1:3306/", "dos|jdbc:mysql://h2:3306/"), filas());
        assertEquals(2, registros().size());
    }

    @Test
    public void importarConexionesYConsultas() throws Exception {
        iniciar();
        File dir = new File(Environment.getExternalStorageDirectory(), ".altetro");
        // One connection per line as server;port;user;password; the second line's password is a
        // single space.
        escribirArchivo(new File(dir, "data.txt"), "h1;3306;root;clave\nh2;3307;admin; \n");
        // Statements are separated by semicolons, and the last one has none after it.
        escribirArchivo(new File(dir, "datasql.txt"), "SELECT 1;SELECT 2");
        menu(R.id.menuimportardata);
        assertTrue(ShadowToast.showedCustomToast("Importación completada", R.id.text_toast));
        // Imported connections are named Conexión1 and Conexión2 by their order in the file.
        assertEquals(lista("Conexión1|jdbc:mysql://h1:3306/", "Conexión2|jdbc:mysql://h2:3307/"), filas());
        List<ConexionesModel> filas = registros();
        assertEquals("admin", filas.get(1).usuario);
        // The blank password is stored as an empty string, while clave is stored encrypted.
        assertEquals("", filas.get(1).password);
        assertEquals("clave", EncodeDecodeAES.decrypt(Inicio.seedkey, filas.get(0).password));
        List<QueriesModel> consultas = QueriesModel.model().findAll();
        assertEquals(2, consultas.size());
        // The second query is named Consulta2 by its position, and its text is kept without the
        // separator.
        assertEquals("Consulta2", consultas.get(1).nombre);
        assertEquals("SELECT 2", consultas.get(1).query);

        new File(dir, "data.txt").delete();
        new File(dir, "datasql.txt").delete();
        // With both files gone, import reports each missing file in its own toast and leaves the
        // stored rows alone.
        menu(R.id.menuimportardata);
        assertTrue(ShadowToast.showedCustomToast("No hay conexiones para restaurar", R.id.text_toast));
        assertTrue(ShadowToast.showedCustomToast("No hay consultas para restaurar", R.id.text_toast));
        assertEquals(2, registros().size());
    }

    @Test
    public void acercaDeYSalir() {
        iniciar();
        menu(R.id.menuacercade);
        assertEquals("Acerca de", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulodialogo)).getText().toString());
        // Only the start of the text is compared, so whatever follows the name and version may
        // change.
        assertTrue(textoDialogo(), textoDialogo().startsWith("MySQL Client 2.00"));

        // About leaves the popup menu open: its OK closes the dialog and Exit is pressed there.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
        // Clears any earlier kill records so that wasKilled reflects only the Exit press.
        ShadowProcess.clearKilledProcesses();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menusalir).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Saves a row straight into the model store, bypassing the editor. The password is stored as
     * given, so callers pass it encrypted when it must be decrypted later.
     */
    private static void guardar(String nombre, String servidor, String puerto, String usuario, String password) {
        ConexionesModel conexion = new ConexionesModel();
        conexion.nombre = nombre;
        conexion.servidor = servidor;
        conexion.puerto = puerto;
        conexion.usuario = usuario;
        conexion.password = password;
        assertTrue(conexion.save());
    }

    private static List<ConexionesModel> registros() {
        // The model keeps a cache, and clearing it first makes findAll read the stored rows,
        // including changes the screens made.
        Cache.clear();
        return ConexionesModel.model().findAll();
    }

    private static List<String> lista(String... filas) {
        List<String> lista = new ArrayList<String>();
        for (String fila : filas) {
            lista.add(fila);
        }
        return lista;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void iniciar() {
        // setup brings the screen up to resumed, and idle then runs any work it posted while
        // starting.
        controller = Robolectric.buildActivity(Inicio.class).setup().visible();
        inicio = controller.get();
        idle();
    }

    /** Returns to Inicio as after closing the editor. */
    private void volver() {
        // Pausing and then resuming repeats what happens when the editor closes and Inicio comes
        // back to the front, which reloads the list.
        controller.pause().resume();
        idle();
    }

    /** "name|jdbc string" of each row the list shows. */
    private List<String> filas() {
        ListView lista = (ListView) inicio.findViewById(R.id.listaconexiones);
        List<String> filas = new ArrayList<String>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter rather than taken from the laid-out
            // ListView.
            View fila = lista.getAdapter().getView(i, null, lista);
            filas.add(((TextView) fila.findViewById(R.id.txtNombre)).getText() + "|"
                    + ((TextView) fila.findViewById(R.id.txtCadena)).getText());
        }
        return filas;
    }

    /** Taps the row, then the quick action's item (0 delete, 1 edit, 2 connect). */
    private void accion(int fila, int item) {
        ListView lista = (ListView) inicio.findViewById(R.id.listaconexiones);
        // Tapping a row opens a popup window whose items sit in the R.id.tracks group, picked here
        // by child index.
        lista.performItemClick(lista.getChildAt(fila), fila, lista.getAdapter().getItemId(fila));
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        items.getChildAt(item).performClick();
    }

    /** Opens the popup menu and presses one of its buttons. */
    private void menu(int boton) {
        // The more button opens the popup menu, and each entry is reached by id in the latest
        // popup window.
        inicio.findViewById(R.id.btn_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(boton).performClick();
        idle();
    }

    private conexion abrirNueva() {
        inicio.findViewById(R.id.btn_nuevaconexion).performClick();
        return abrir();
    }

    private conexion abrirEdicion(int fila) {
        accion(fila, 1);
        return abrir();
    }

    private conexion abrir() {
        // Robolectric only records the started intent, so the editor is built from it here; this
        // also checks that conexion is the screen that was started.
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        assertEquals(conexion.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(conexion.class, intent).setup().visible().get();
    }

    private static void escribir(conexion editor, String nombre, String servidor, String puerto, String usuario, String password) {
        ((EditText) editor.findViewById(R.id.txtnombre)).setText(nombre);
        ((EditText) editor.findViewById(R.id.txtservidor)).setText(servidor);
        ((EditText) editor.findViewById(R.id.txtpuerto)).setText(puerto);
        ((EditText) editor.findViewById(R.id.txtusuario)).setText(usuario);
        ((EditText) editor.findViewById(R.id.txtpassword)).setText(password);
    }

    private static String textoDialogo() {
        // The app's dialogs put their text in R.id.textview, read here from the latest dialog
        // shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview)).getText().toString();
    }

    private Intent esperarActividad() throws InterruptedException {
        // Polls for up to 30 seconds. peekNextStartedActivity leaves the intent queued, and the
        // final get takes it, or returns null if none came in time.
        long limite = System.currentTimeMillis() + 30000;
        while (shadowOf(inicio).peekNextStartedActivity() == null && System.currentTimeMillis() < limite) {
            Thread.sleep(50);
        }
        return shadowOf(inicio).getNextStartedActivity();
    }

    private static void escribirArchivo(File archivo, String texto) throws Exception {
        // Creates the .altetro folder when it is missing, since the import test writes into it
        // before the app does.
        archivo.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(archivo);
        writer.write(texto);
        writer.close();
    }
}
