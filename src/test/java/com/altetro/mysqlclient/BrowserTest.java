/*
 * Robolectric tests that drive the app's database browser against a real MySQL server reached
 * through TestServer. Each test rebuilds the i4_tienda database, connects through Inicio's
 * saved-connection list and Connect button, and then taps through basesdedatos2, verconsulta,
 * Advanced and viewTable as a user would. The screens do their loading on worker threads and
 * report back through toasts, dialogs and new adapters, so every check runs behind esperar or
 * trabajar. Those helpers keep running the main looper until a condition holds or 20 seconds pass.
 * The tests share state through the controlador field, the static Inicio.datosdeconexion
 * connection and Robolectric's shadow records of toasts, dialogs and started activities.
 */
package com.altetro.mysqlclient;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The database browser, driven from a connection opened by Inicio's Connect against the real server. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Each test drops and recreates this database in servidor, and limpiar drops it again, so a
     * database of this name on the test server never survives a run.
     */
    private static final String DB = "i4_tienda";
    /**
     * The app's private folder where the design action writes temporalhtml.html and
     * temporalcsv.csv, which leer reads back.
     */
    private static final String CARPETA = "/data/data/com.altetro.mysqlclient/";
    /**
     * Set by conectar. avanzadoYDesconectar uses it to run the browser screen through pause, stop
     * and destroy and then check that the connection is closed.
     */
    private ActivityController<basesdedatos2> controlador;

    /**
     * Runs before every test, so each one starts from the same schema and rows, whatever earlier
     * tests inserted, edited or deleted.
     */
    @Before
    public void servidor() throws Exception {
        TestServer.deviceFolders();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device with its card
        // Each table serves one case. productos has an auto-increment key and three rows; notas
        // has no primary key; tipos mixes column types; claves has a text key with no
        // auto_increment; vacia is empty. The view caros keeps only cafe at 12.50 and leche at
        // 8.25, because precio > 5 drops azucar at 3.00.
        TestServer.exec("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB,
                "CREATE TABLE " + DB + ".productos (id INT AUTO_INCREMENT PRIMARY KEY, nombre VARCHAR(40) NOT NULL, precio DECIMAL(8,2), stock INT DEFAULT 0)",
                "INSERT INTO " + DB + ".productos (nombre, precio, stock) VALUES ('cafe', 12.50, 10), ('azucar', 3.00, 0), ('leche', 8.25, 5)",
                "CREATE TABLE " + DB + ".notas (texto VARCHAR(100))",
                "INSERT INTO " + DB + ".notas VALUES ('hola')",
                "CREATE VIEW " + DB + ".caros AS SELECT nombre, precio FROM " + DB + ".productos WHERE precio > 5",
                "CREATE TABLE " + DB + ".tipos (n FLOAT, d DOUBLE, t TEXT, f DATE, h TIME, e ENUM('x','y'))",
                "INSERT INTO " + DB + ".tipos VALUES (1.5, 2, 'uno', '2024-01-02', '10:00:00', 'x'), (0.5, 9, 'dos', '2024-03-04', '11:00:00', 'y'), (7, 1, 'dos', '2024-05-06', '12:00:00', 'x')",
                "CREATE TABLE " + DB + ".claves (codigo VARCHAR(10) PRIMARY KEY, cantidad INT)",
                "INSERT INTO " + DB + ".claves VALUES ('A', 1), ('B', 2)",
                "CREATE TABLE " + DB + ".vacia (id INT AUTO_INCREMENT PRIMARY KEY, nombre VARCHAR(10))");
    }

    /**
     * Fails the test if a dialog titled exactly Error or Exception is still on record with any
     * text other than "Escriba un nombre", the one error disenoYExportar asks for. Tests that
     * expect other errors clear the record first with ShadowDialog.reset.
     */
    @After
    public void limpiar() throws Exception {
        // Iterates over a copy of the list of shown dialogs.
        for (Dialog d : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) { // no error the job did not ask for
            TextView titulo = (TextView) d.findViewById(R.id.titulodialogo), texto = (TextView) d.findViewById(R.id.textview);
            // Dialogs without a textview, such as progress dialogs, are skipped. A dialog that has
            // one is expected to have a titulodialogo too. String.matches needs the whole title to
            // match, so a title like "Error de red" is not caught.
            if (texto != null && titulo.getText().toString().matches("Error|Exception")) {
                assertEquals("Escriba un nombre", texto.getText().toString());
            }
        }
        TestServer.exec("DROP DATABASE IF EXISTS " + DB, "DROP DATABASE IF EXISTS i4_nueva");
    }

    /**
     * Checks the database spinner and the table list. Choosing a database also makes it current on
     * the app's own connection. A database created on the server shows up after the refresh
     * button, and one dropped disappears after the menu's Actualizar.
     */
    @Test
    public void listaBasesYTablas() throws Exception {
        basesdedatos2 pantalla = conectar();
        Spinner spinner = (Spinner) pantalla.findViewById(R.id.cmbdbs);
        List<String> bases = elementos(spinner);
        assertTrue(bases.contains(DB));
        assertTrue(bases.contains("mysql"));
        // System schemas are hidden from the spinner, while the mysql database is listed.
        assertFalse(bases.contains("information_schema"));
        assertFalse(bases.contains("performance_schema"));

        ListView tablas = elegirBase(pantalla, DB);
        // filas sorts the rows, so only the set of entries matters, not the adapter's order. The
        // view caros is typed VISTA and the five tables TABLA.
        assertEquals("caros|VISTA claves|TABLA notas|TABLA productos|TABLA tipos|TABLA vacia|TABLA", filas(tablas));
        assertEquals(DB, consulta("SELECT DATABASE()"));

        TestServer.exec("CREATE DATABASE i4_nueva");
        // The adapter object is captured so the wait below can tell that the refresh installed a
        // new one, even when the table list is the same.
        Object antes = tablas.getAdapter();
        pantalla.findViewById(R.id.btnrefresh).performClick();
        esperarBase(spinner, "i4_nueva", true);
        esperar("tables of the first database again", () -> tablas.getAdapter() != antes);
        TestServer.exec("DROP DATABASE i4_nueva");
        pantalla.findViewById(R.id.btnmenu).performClick();
        tocar("Actualizar");
        esperarBase(spinner, "i4_nueva", false);
    }

    /**
     * The design action opens verconsulta with the table's column description as both HTML and
     * CSV. Exporting copies those temp files to /sdcard under the typed name and then offers a
     * share chooser for the copy.
     */
    @Test
    public void disenoYExportar() throws Exception {
        // A snapshot of the running threads, passed to TestServer.terminan at the end.
        Set<Thread> hilos = TestServer.hilos();
        basesdedatos2 pantalla = conectar();
        elegirBase(pantalla, DB);
        accion(pantalla, "productos", "Diseño");
        Intent intent = iniciada(verconsulta.class);
        assertEquals(DB, intent.getStringExtra("db"));
        assertEquals("productos", intent.getStringExtra("table"));
        String html = leer(CARPETA + "temporalhtml.html");
        // The header names Field, Type, Null, Key, Default and Extra are those of MySQL's column
        // description output. The style string must match the app's inline style character for
        // character.
        assertTrue(html, html.contains("<th style='border: 1px solid black;padding:10px;white-space: nowrap;'>Field</th>"));
        assertTrue(html, html.contains(">auto_increment</td>"));
        String csv = leer(CARPETA + "temporalcsv.csv");
        // The leading newline shows that the header is not the first line of the CSV.
        assertTrue(csv, csv.contains("\nField,Type,Null,Key,Default,Extra\n"));
        // nombre has no key, so the Key cell is empty. A missing default is written as the word
        // null, and Extra is empty.
        assertTrue(csv, csv.contains("\nnombre,varchar(40),NO,,null,\n")); // no empty first column
        assertTrue(csv, csv.contains("\nprecio,\"decimal(8,2)\",YES,,null,\n")); // a comma in a value is quoted

        verconsulta web = Robolectric.buildActivity(verconsulta.class, intent).setup().visible().get();
        // The page counts as loaded once the WebView's last loaded URL is the temp HTML file.
        esperar("the HTML loaded", () -> ("file://" + CARPETA + "temporalhtml.html").equals(shadowOf((android.webkit.WebView) web.findViewById(R.id.web)).getLastLoadedUrl()));

        // Export: an empty name shows the error and copies nothing
        new File("/sdcard/i4_diseno.csv").delete();
        new File("/sdcard/i4_diseno.html").delete();
        // The export items are reached through btn_more's menu. The files were deleted beforehand
        // so the reads below see only what this export wrote.
        web.findViewById(R.id.btn_more).performClick();
        tocar("Exportar CSV");
        Dialog pedir = ShadowDialog.getLatestDialog();
        pedir.findViewById(R.id.guardararchivo).performClick();
        idle();
        assertEquals("Escriba un nombre", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview)).getText().toString());
        // Nothing may be started, so the empty name blocks both the copy and the share chooser.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();

        ((TextView) pedir.findViewById(R.id.txtfile)).setText("i4_diseno");
        pedir.findViewById(R.id.guardararchivo).performClick();
        idle();
        // The exported file must equal the temp CSV byte for byte.
        assertEquals(csv, leer("/sdcard/i4_diseno.csv"));
        assertEquals("Guardado en /sdcard/i4_diseno.csv", ultimoToast());
        compartido("file:///sdcard/i4_diseno.csv");

        // No new tap on btn_more is needed, because the menu stays open over the screen.
        tocar("Exportar HTML"); // the menu stays open over the screen
        pedir = ShadowDialog.getLatestDialog();
        ((TextView) pedir.findViewById(R.id.txtfile)).setText("i4_diseno");
        pedir.findViewById(R.id.guardararchivo).performClick();
        idle();
        assertEquals(html, leer("/sdcard/i4_diseno.html"));
        assertEquals("Guardado en /sdcard/i4_diseno.html", ultimoToast());
        compartido("file:///sdcard/i4_diseno.html");
        new File("/sdcard/i4_diseno.csv").delete();
        new File("/sdcard/i4_diseno.html").delete();

        tocar("Regresar");
        assertTrue(web.isFinishing());
        // Checks that every thread started since the snapshot at the start has finished.
        TestServer.terminan(hilos); // nor do the loads, the design and the page's thread
    }

    /**
     * The quick action passes the chosen table as columna. The menu's query builder passes an
     * empty string instead. Leaving the screen asks for confirmation, and destroying it closes the
     * shared connection with a toast.
     */
    @Test
    public void avanzadoYDesconectar() throws Exception {
        basesdedatos2 pantalla = conectar();
        elegirBase(pantalla, DB);
        accion(pantalla, "productos", "Consulta avanzada");
        Intent avanzado = iniciada(Advanced.class);
        assertEquals(DB, avanzado.getStringExtra("db"));
        assertEquals("productos", avanzado.getStringExtra("columna"));
        pantalla.findViewById(R.id.btnmenu).performClick();
        tocar("Generador de consultas");
        avanzado = iniciada(Advanced.class);
        assertEquals(DB, avanzado.getStringExtra("db"));
        // The extra is the empty string, not a missing extra, so getStringExtra returns "" rather
        // than null.
        assertEquals("", avanzado.getStringExtra("columna"));

        pantalla.findViewById(R.id.btn_guardar).performClick();
        assertEquals("guardando...", ultimoToast());
        pantalla.findViewById(R.id.btnmenu).performClick();
        tocar("Regresar");
        assertEquals("Desconectar?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview)).getText().toString());
        tocar("Cancelar");
        assertFalse(pantalla.isFinishing());

        // a second screen on the same connection: cancel closes it
        basesdedatos2 otra = pantalla(new Intent(RuntimeEnvironment.getApplication(), basesdedatos2.class)).get();
        otra.findViewById(R.id.btn_cancelar).performClick();
        assertTrue(otra.isFinishing());

        pantalla.findViewById(R.id.btnback).performClick();
        tocar("Aceptar");
        assertTrue(pantalla.isFinishing());
        // The connection is closed and the toast shown during this lifecycle, as the asserts after
        // it show.
        controlador.pause().stop().destroy();
        assertTrue(Inicio.datosdeconexion.getConn().isClosed());
        assertEquals("Desconectado", ultimoToast());
    }

    /**
     * viewTable shows one record at a time in its fields. The first record appears with a count
     * toast. Next at the last record and previous at the first leave the record unchanged.
     */
    @Test
    public void verRegistros() throws Exception {
        viewTable tabla = verTabla("productos");
        // The labels are the column names in table order.
        assertEquals("id nombre precio stock", textos(tabla, TextView.class));
        assertEquals("1 cafe 12.50 10", registro(tabla));
        assertEquals("3 registros", ultimoToast());
        tabla.findViewById(R.id.btn_next).performClick();
        assertEquals("2 azucar 3.00 0", registro(tabla));
        tabla.findViewById(R.id.btn_last).performClick();
        assertEquals("3 leche 8.25 5", registro(tabla));
        tabla.findViewById(R.id.btn_next).performClick(); // stays on the last
        assertEquals("3 leche 8.25 5", registro(tabla));
        tabla.findViewById(R.id.btn_previous).performClick();
        assertEquals("2 azucar 3.00 0", registro(tabla));
        tabla.findViewById(R.id.btn_first).performClick();
        assertEquals("1 cafe 12.50 10", registro(tabla));
        tabla.findViewById(R.id.btn_previous).performClick(); // stays on the first
        assertEquals("1 cafe 12.50 10", registro(tabla));
    }

    /**
     * Tapping a column label opens an ORDER BY dialog. Ascending by precio gives 3.00, 8.25,
     * 12.50, so azucar comes first and leche second. Descending by nombre gives leche, cafe,
     * azucar, so leche comes first and azucar last.
     */
    @Test
    public void ordenar() throws Exception {
        viewTable tabla = verTabla("productos");
        etiqueta(tabla, "precio").performClick();
        Dialog orden = ShadowDialog.getLatestDialog();
        assertEquals("ORDER BY precio", ((TextView) orden.findViewById(R.id.titulodialogo)).getText().toString());
        trabajar(null, () -> orden.findViewById(R.id.menu_orderbyasc).performClick());
        assertEquals("2 azucar 3.00 0", registro(tabla));
        tabla.findViewById(R.id.btn_next).performClick();
        assertEquals("3 leche 8.25 5", registro(tabla));
        etiqueta(tabla, "nombre").performClick();
        trabajar(null, () -> ShadowDialog.getLatestDialog().findViewById(R.id.menu_orderbydesc).performClick());
        assertEquals("3 leche 8.25 5", registro(tabla));
        tabla.findViewById(R.id.btn_last).performClick();
        assertEquals("2 azucar 3.00 0", registro(tabla));
    }

    /**
     * The test expects ids 1 to 5001. In descending order the first record is 5001, but the last
     * one shown is 2, not 1, so only 5000 rows are loaded even after sorting.
     */
    @Test
    public void ordenarUnaTablaGrandeGuardaElLimite() throws Exception {
        TestServer.exec("CREATE TABLE " + DB + ".grande (id INT PRIMARY KEY) SELECT seq AS id FROM " + DB + ".seq_1_to_5001");
        viewTable tabla = verTabla("grande");
        etiqueta(tabla, "id").performClick();
        trabajar(null, () -> ShadowDialog.getLatestDialog().findViewById(R.id.menu_orderbydesc).performClick());
        assertEquals("5001", registro(tabla));
        tabla.findViewById(R.id.btn_last).performClick();
        assertEquals("2", registro(tabla)); // the first 5000 rows, not the whole table
    }

    @Test
    public void sinConexionViewTableSeCierra() {
        // With the static connection data set to null, viewTable must finish during setup instead
        // of loading.
        Inicio.datosdeconexion = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewTable.class).putExtra("tabla", "productos");
        assertTrue(Robolectric.buildActivity(viewTable.class, intent).setup().get().isFinishing());
    }

    /**
     * Filters the records with a value and an operator. Index 2 in the numeric operator list is
     * ">", so precio > 5 keeps cafe and leche, 2 records. LIKE is the first text operator and the
     * default one, and "zz" matches nothing.
     */
    @Test
    public void filtrar() throws Exception {
        viewTable tabla = verTabla("productos");
        Dialog filtro = filtro(tabla, "precio");
        assertEquals("Filtrar por PRECIO", ((TextView) filtro.findViewById(R.id.labelfilter)).getText().toString());
        // precio is DECIMAL, so it gets the numeric operators without LIKE.
        assertEquals("[=, <, >, <=, >=, <>]", elementos((Spinner) filtro.findViewById(R.id.combofilter)).toString());
        ((Spinner) filtro.findViewById(R.id.combofilter)).setSelection(2);
        ((TextView) filtro.findViewById(R.id.txtfilter)).setText("5");
        trabajar("2 registros", () -> filtro.findViewById(R.id.btn_acceptdialog).performClick());
        assertEquals("1 cafe 12.50 10", registro(tabla));
        tabla.findViewById(R.id.btn_next).performClick();
        assertEquals("3 leche 8.25 5", registro(tabla));

        Dialog texto = filtro(tabla, "nombre");
        assertEquals("[LIKE, =, <, >, <=, >=, <>]", elementos((Spinner) texto.findViewById(R.id.combofilter)).toString());
        ((TextView) texto.findViewById(R.id.txtfilter)).setText("zz");
        trabajar("0 registros", () -> texto.findViewById(R.id.btn_acceptdialog).performClick());
        // Four empty fields joined by single spaces give three spaces.
        assertEquals("   ", registro(tabla));
        // With no records, navigation is disabled, and removing the filter enables it again.
        assertFalse(tabla.findViewById(R.id.btn_next).isEnabled());

        tabla.findViewById(R.id.btnmenu).performClick();
        trabajar("3 registros", () -> tocar("Quitar filtro"));
        assertEquals("1 cafe 12.50 10", registro(tabla));
        assertTrue(tabla.findViewById(R.id.btn_next).isEnabled());
    }

    /**
     * A new record shows the text auto_increment in the key field, empty nombre and precio, and 0
     * from stock's DEFAULT. Joined, the fields give "auto_increment", "", "", "0", which is
     * "auto_increment   0". The saved row gets id 4, precio stays NULL and stock 0.
     */
    @Test
    public void nuevoRegistro() throws Exception {
        viewTable tabla = verTabla("productos");
        tabla.findViewById(R.id.btnmenu).performClick();
        tocar("Nuevo");
        assertEquals("auto_increment   0", registro(tabla));
        assertEquals(View.VISIBLE, tabla.findViewById(R.id.layoutsave).getVisibility());
        campo(tabla, "nombre").setText("pan");
        trabajar("4 registros", () -> tabla.findViewById(R.id.btn_guardar).performClick());
        assertEquals(View.GONE, tabla.findViewById(R.id.layoutsave).getVisibility());
        assertEquals("pan null 0", consulta("SELECT concat_ws(' ', nombre, ifnull(precio, 'null'), stock) FROM " + DB + ".productos WHERE id = 4"));
    }

    /**
     * Saving writes the typed values to the row. Cancelling restores the shown record and leaves
     * the database as it was. The typed "13" comes back as 13.00 from the DECIMAL(8,2) column.
     */
    @Test
    public void editarRegistro() throws Exception {
        Set<Thread> hilos = TestServer.hilos();
        viewTable tabla = verTabla("productos");
        tabla.findViewById(R.id.btnmenu).performClick();
        tocar("Editar");
        assertEquals(View.VISIBLE, tabla.findViewById(R.id.layoutsave).getVisibility());
        campo(tabla, "nombre").setText("cafe molido");
        campo(tabla, "precio").setText("13");
        trabajar("3 registros", () -> tabla.findViewById(R.id.btn_guardar).performClick());
        assertEquals("1 cafe molido 13.00 10", registro(tabla));
        assertEquals("cafe molido 13.00", consulta("SELECT concat_ws(' ', nombre, precio) FROM " + DB + ".productos WHERE id = 1"));

        tabla.findViewById(R.id.btnmenu).performClick();
        tocar("Editar");
        campo(tabla, "nombre").setText("otro");
        // The cancel also ends with a reload, which shows the count toast again.
        trabajar("3 registros", () -> tabla.findViewById(R.id.btn_cancelar).performClick());
        assertEquals("1 cafe molido 13.00 10", registro(tabla));
        assertEquals("cafe molido", consulta("SELECT nombre FROM " + DB + ".productos WHERE id = 1"));

        // a cleared number is saved as NULL, and a quote stays in the text
        tabla.findViewById(R.id.btnmenu).performClick();
        tocar("Editar");
        campo(tabla, "nombre").setText("cafe d'oro");
        campo(tabla, "precio").setText("");
        trabajar("3 registros", () -> tabla.findViewById(R.id.btn_guardar).performClick());
        // The empty precio field becomes NULL rather than 0 or an error, and the apostrophe in
        // "d'oro" is stored as typed.
        assertEquals("cafe d'oro null", consulta("SELECT concat_ws(' ', nombre, ifnull(precio, 'null')) FROM " + DB + ".productos WHERE id = 1"));
        TestServer.terminan(hilos); // the reloads and saves end their threads
    }

    /**
     * Without a primary key, Editar and Eliminar only show a warning. The save bar never appears
     * and the single row is left untouched.
     */
    @Test
    public void sinClavePrimaria() throws Exception {
        viewTable tabla = verTabla("notas");
        assertEquals("hola", registro(tabla));
        for (String opcion : new String[] {"Editar", "Eliminar"}) {
            tabla.findViewById(R.id.btnmenu).performClick();
            tocar(opcion);
            Dialog aviso = ShadowDialog.getLatestDialog();
            assertEquals("La tabla no tiene clave primaria", ((TextView) aviso.findViewById(R.id.textview)).getText().toString());
            aviso.dismiss();
        }
        assertEquals(View.GONE, tabla.findViewById(R.id.layoutsave).getVisibility());
        assertEquals("hola", consulta("SELECT group_concat(texto) FROM " + DB + ".notas"));
    }

    /**
     * The confirmation names the key column and the current record's key value. After the delete
     * of id 1, the list reloads and azucar, id 2, becomes the first record.
     */
    @Test
    public void eliminarRegistro() throws Exception {
        viewTable tabla = verTabla("productos");
        tabla.findViewById(R.id.btnmenu).performClick();
        tocar("Eliminar");
        tocar("Cancelar");
        tabla.findViewById(R.id.btnmenu).performClick();
        tocar("Eliminar");
        assertEquals("Eliminar : id = 1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview)).getText().toString());
        trabajar("2 registros", () -> tocar("Aceptar"));
        assertEquals("2 azucar 3.00 0", registro(tabla));
        assertEquals("2", consulta("SELECT count(*) FROM " + DB + ".productos"));
    }

    /**
     * FLOAT and DOUBLE get the numeric operators. TEXT, DATE and TIME get the text list with LIKE.
     * The ENUM column gets no operators at all, and accepting that empty filter shows a "Filtro no
     * válido" dialog.
     */
    @Test
    public void reglasDelTipoDeColumna() throws Exception {
        viewTable tabla = verTabla("tipos");
        for (String numero : new String[] {"n", "d"}) {
            Dialog filtro = filtro(tabla, numero);
            assertEquals("[=, <, >, <=, >=, <>]", elementos((Spinner) filtro.findViewById(R.id.combofilter)).toString());
            filtro.dismiss();
        }
        for (String texto : new String[] {"t", "f", "h"}) {
            Dialog filtro = filtro(tabla, texto);
            assertEquals("[LIKE, =, <, >, <=, >=, <>]", elementos((Spinner) filtro.findViewById(R.id.combofilter)).toString());
            filtro.dismiss();
        }
        Dialog ninguno = filtro(tabla, "e"); // neither number nor text: no filter
        assertEquals(0, ((Spinner) ninguno.findViewById(R.id.combofilter)).getCount());
        ninguno.findViewById(R.id.btn_acceptdialog).performClick();
        idle();
        assertEquals("Filtro no válido", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulodialogo)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // a text filter with "=", then an order within the filtered rows
        Dialog filtro = filtro(tabla, "t");
        ((Spinner) filtro.findViewById(R.id.combofilter)).setSelection(1);
        ((TextView) filtro.findViewById(R.id.txtfilter)).setText("dos");
        // Index 1 in the text list is "=". t = 'dos' matches the second and third rows, 2 records.
        trabajar("2 registros", () -> filtro.findViewById(R.id.btn_acceptdialog).performClick());
        etiqueta(tabla, "n").performClick();
        trabajar(null, () -> ShadowDialog.getLatestDialog().findViewById(R.id.menu_orderbydesc).performClick());
        // Sorting by n descending orders the filtered rows 7 then 0.5, so the order applies within
        // the filter. FLOAT 0.5 and DOUBLE 9 are shown without padding zeros.
        assertEquals("7 1 dos 2024-05-06 12:00:00 x", registro(tabla));
        tabla.findViewById(R.id.btn_last).performClick();
        assertEquals("0.5 9 dos 2024-03-04 11:00:00 y", registro(tabla));
    }

    /**
     * With no auto_increment, Nuevo shows two empty fields, so the key is typed. After the insert
     * the current record is A, which is first edited to 5 and then deleted. Only B:2 and the new
     * C:3 remain.
     */
    @Test
    public void claveDeTexto() throws Exception {
        viewTable tabla = verTabla("claves");
        tabla.findViewById(R.id.btnmenu).performClick();
        tocar("Nuevo");
        assertEquals(" ", registro(tabla)); // no auto_increment: the key is typed
        campo(tabla, "codigo").setText("C");
        campo(tabla, "cantidad").setText("3");
        trabajar("3 registros", () -> tabla.findViewById(R.id.btn_guardar).performClick());

        tabla.findViewById(R.id.btnmenu).performClick();
        tocar("Editar");
        campo(tabla, "cantidad").setText("5");
        trabajar("3 registros", () -> tabla.findViewById(R.id.btn_guardar).performClick());
        tabla.findViewById(R.id.btnmenu).performClick();
        tocar("Eliminar");
        assertEquals("Eliminar : codigo = A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview)).getText().toString());
        trabajar("2 registros", () -> tocar("Aceptar"));
        assertEquals("B:2,C:3", consulta("SELECT group_concat(codigo, ':', cantidad ORDER BY codigo) FROM " + DB + ".claves"));
    }

    /**
     * An empty table reports 0 records and disables navigation. Inserting a first record through
     * Nuevo enables navigation, and the record shows the id the server assigned.
     */
    @Test
    public void tablaVacia() throws Exception {
        viewTable tabla = verTabla("vacia");
        assertEquals("0 registros", ultimoToast());
        assertFalse(tabla.findViewById(R.id.btn_first).isEnabled());
        tabla.findViewById(R.id.btnmenu).performClick();
        tocar("Nuevo");
        // The id field shows auto_increment and nombre is empty, joined as "auto_increment ".
        assertEquals("auto_increment ", registro(tabla));
        campo(tabla, "nombre").setText("primero");
        trabajar("1 registros", () -> tabla.findViewById(R.id.btn_guardar).performClick());
        assertEquals("1 primero", registro(tabla));
        assertTrue(tabla.findViewById(R.id.btn_first).isEnabled());
    }

    /**
     * An empty database lists no tables and still becomes current. A listing that fails on the
     * closed connection must clear the list, which held six entries from DB before. It must also
     * report the failure in an Error dialog.
     */
    @Test
    public void baseSinTablas() throws Exception {
        TestServer.exec("CREATE DATABASE i4_nueva");
        basesdedatos2 pantalla = conectar();
        assertEquals(0, elegirBase(pantalla, "i4_nueva").getAdapter().getCount());
        assertEquals("i4_nueva", consulta("SELECT DATABASE()"));

        // a listing that fails, here on a lost connection, lists no tables, not the last ones
        elegirBase(pantalla, DB);
        Inicio.datosdeconexion.getConn().close();
        assertEquals(0, elegirBase(pantalla, "i4_nueva").getAdapter().getCount());
        assertEquals("Error", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulodialogo)).getText().toString());
        // Without this reset, limpiar would fail on the Error dialog that this test expects.
        ShadowDialog.reset(); // the errors of this failure are expected
    }

    // ---- helpers ----

    /** Does something viewTable answers on a worker, and waits for the toast (if any) and the end of its progress bar. */
    private static void trabajar(String toast, Runnable accion) throws Exception {
        // Clears old toasts so that an earlier count toast with the same text cannot end the wait
        // too soon.
        ShadowToast.reset();
        accion.run();
        // Done once the expected toast, if any, has been shown and no progress dialog is still
        // showing. With a null toast, only the progress dialog is checked.
        esperar(toast == null ? "the screen's work" : toast, () -> {
            if (toast != null && !toast.equals(ultimoToast())) {
                return false;
            }
            for (Dialog d : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
                if (d instanceof android.app.ProgressDialog && d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        // Runs what the worker posted to the main thread before its progress dialog went away.
        idle(); // what the worker posted before its progress bar went
    }

    /** The label of a column, and the field after it. */
    private static TextView etiqueta(viewTable tabla, String columna) {
        // The fields layout alternates a label and its field, so labels sit at even indexes and
        // only those are compared with the column name.
        ViewGroup campos = (ViewGroup) tabla.findViewById(R.id.layoutprincipal);
        for (int i = 0; i < campos.getChildCount(); i += 2) {
            if (((TextView) campos.getChildAt(i)).getText().toString().equals(columna)) {
                return (TextView) campos.getChildAt(i);
            }
        }
        // An AssertionError, not a null, so a wrong column name fails at once.
        throw new AssertionError("no column " + columna);
    }

    private static TextView campo(viewTable tabla, String columna) {
        ViewGroup campos = (ViewGroup) tabla.findViewById(R.id.layoutprincipal);
        // The field is the child right after its label.
        return (TextView) campos.getChildAt(campos.indexOfChild(etiqueta(tabla, columna)) + 1);
    }

    private static Dialog filtro(viewTable tabla, String columna) {
        // A long press on a field opens the filter dialog for its column. The idle lets the dialog
        // show before it is fetched.
        campo(tabla, columna).performLongClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Connects, chooses DB, opens the table with the quick action "Ver tabla" and waits for its first record. */
    private viewTable verTabla(String nombre) throws Exception {
        basesdedatos2 pantalla = conectar();
        elegirBase(pantalla, DB);
        accion(pantalla, nombre, "Ver tabla");
        Intent intent = iniciada(viewTable.class);
        assertEquals(nombre, intent.getStringExtra("tabla"));
        // A one-element array, because the lambda cannot assign a local variable directly.
        viewTable[] tabla = new viewTable[1];
        // The activity is built inside trabajar because setup starts the first load on a worker,
        // and the record is only there once its progress dialog has gone.
        trabajar(null, () -> tabla[0] = Robolectric.buildActivity(viewTable.class, intent).setup().visible().get());
        return tabla[0];
    }

    /** The texts of the screen's labels (TextView) or fields (EditText), in order. */
    private static String textos(viewTable tabla, Class<?> tipo) {
        ViewGroup campos = (ViewGroup) tabla.findViewById(R.id.layoutprincipal);
        List<String> textos = new ArrayList<String>();
        for (int i = 0; i < campos.getChildCount(); i++) {
            View v = campos.getChildAt(i);
            // The comparison uses the exact class, so asking for TextView skips EditText, its
            // subclass, and asking for EditText skips the labels.
            if (v.getClass() == tipo) {
                textos.add(((TextView) v).getText().toString());
            }
        }
        // Empty texts leave adjacent spaces, which the expected strings in the tests count on.
        return android.text.TextUtils.join(" ", textos);
    }

    private static String registro(viewTable tabla) {
        return textos(tabla, android.widget.EditText.class);
    }

    /** Saves a connection, taps it in Inicio, taps Connect and builds the started basesdedatos2. */
    private basesdedatos2 conectar() throws Exception {
        // Needs the saved connection to be the first row of the list, since the tap goes to child
        // 0.
        TestServer.guardarConexion("i4");
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().visible().get();
        idle();
        ListView lista = (ListView) inicio.findViewById(R.id.listaconexiones);
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        tocar("Conectar");
        // iniciada waits for Inicio to start basesdedatos2 after the connection opens.
        controlador = pantalla(iniciada(basesdedatos2.class));
        return controlador.get();
    }

    /** Builds basesdedatos2 and waits until the tables of the first database are listed. */
    private static ActivityController<basesdedatos2> pantalla(Intent intent) throws Exception {
        // The table list's adapter stays null until the first database's tables are listed.
        ActivityController<basesdedatos2> c = Robolectric.buildActivity(basesdedatos2.class, intent).setup().visible();
        ListView tablas = (ListView) c.get().findViewById(R.id.lstTables);
        esperar("tables of the first database", () -> tablas.getAdapter() != null);
        return c;
    }

    /** Taps a table's row and the quick action's item with the given title. */
    private static void accion(basesdedatos2 pantalla, String tabla, String titulo) {
        ListView tablas = (ListView) pantalla.findViewById(R.id.lstTables);
        for (int i = 0; i < tablas.getAdapter().getCount(); i++) {
            // Rows are matched by their ListaTablas name. The tap opens the quick action, and
            // tocar picks its item by title.
            if (((ListaTablas) tablas.getAdapter().getItem(i)).getNombre().equals(tabla)) {
                tablas.performItemClick(tablas.getChildAt(i), i, 0);
                tocar(titulo);
                return;
            }
        }
        fail("no table " + tabla);
    }

    /** The next activity started (waiting for a worker thread), which must be of the given class. */
    private static Intent iniciada(Class<?> clase) throws Exception {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity. A second check for the same start would not find it.
        esperar(clase.getSimpleName() + " started", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(clase.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** The share chooser was offered for the file. */
    private static void compartido(String uri) {
        // No wait here, because the chooser is started on the main thread by the save that the
        // test has already idled through.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    private static void esperarBase(Spinner spinner, String base, boolean esta) throws Exception {
        // Ends once the spinner's contains result equals esta, so the same helper waits for a
        // database to appear or to vanish.
        esperar(base + (esta ? " listed" : " gone"), () -> elementos(spinner).contains(base) == esta);
    }

    private static String leer(String ruta) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File(ruta).toPath()), "UTF-8");
    }

    /** Chooses a database in the spinner and waits for its tables. */
    private static ListView elegirBase(basesdedatos2 pantalla, String base) throws Exception {
        // The base must be in the spinner.
        Spinner spinner = (Spinner) pantalla.findViewById(R.id.cmbdbs);
        ListView tablas = (ListView) pantalla.findViewById(R.id.lstTables);
        Object antes = tablas.getAdapter();
        spinner.setSelection(elementos(spinner).indexOf(base));
        // Waits for a new adapter object, not for different contents, so an unchanged table list
        // still counts once it is reinstalled.
        esperar("tables of " + base, () -> tablas.getAdapter() != antes);
        return tablas;
    }

    /**
     * Collects each item's toString, which for the database spinner is the database name.
     */
    private static List<String> elementos(Spinner spinner) {
        List<String> lista = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            lista.add(spinner.getItemAtPosition(i).toString());
        }
        return lista;
    }

    /**
     * Each row becomes name|type, and the rows are sorted so that the result does not depend on
     * the adapter's order.
     */
    private static String filas(ListView lista) {
        List<String> filas = new ArrayList<String>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            ListaTablas t = (ListaTablas) lista.getAdapter().getItem(i);
            filas.add(t.getNombre() + "|" + t.getTipo());
        }
        java.util.Collections.sort(filas);
        return android.text.TextUtils.join(" ", filas);
    }

    /** A value read on the app's own connection. */
    private static String consulta(String sql) throws Exception {
        // Runs on the app's own connection, so it sees the database the browser made current. It
        // returns the first column of the first row.
        java.sql.ResultSet rs = Inicio.datosdeconexion.getConn().createStatement().executeQuery(sql);
        rs.next();
        return rs.getString(1);
    }

    /** Taps the topmost shown view whose text is the given one (or its clickable parent). */
    private static void tocar(String texto) {
        // Tapping a view at the top of the window list shown by the window manager. The idle first
        // lets pending popups and dialogs appear. Windows are scanned from last to first, so the
        // most recently added one wins when a text appears twice.
        idle();
        ArrayList<View> ventanas = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = ventanas.size() - 1; i >= 0; i--) {
            View v = buscar(ventanas.get(i), texto);
            if (v != null) {
                // The text is often on a child of the clickable row, so the climb stops at the
                // first ancestor with a click listener, or at the root.
                while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                v.performClick();
                idle();
                return;
            }
        }
        // Fails instead of doing nothing, so a missing menu item or button is reported by its
        // text.
        fail("nothing shows " + texto);
    }

    /**
     * Depth-first in child order, and the text must match exactly as a whole, not as a part.
     */
    private static View buscar(View v, String texto) {
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hallado = buscar(((ViewGroup) v).getChildAt(i), texto);
                if (hallado != null) {
                    return hallado;
                }
            }
        }
        return null;
    }

    private static String ultimoToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown since the last reset. Otherwise it reads the
        // app's own toast layout through text_toast.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text_toast)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper so far, including those that worker threads
        // post back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 milliseconds for up to 20 seconds, about a thousand checks, and runs the main
     * looper before each check so that work posted by workers can finish. The description names
     * the wait in the timeout failure.
     */
    private static void esperar(String que, Callable<Boolean> condicion) throws Exception {
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condicion.call()) {
                return;
            }
            if (System.currentTimeMillis() > fin) {
                fail("timed out waiting for " + que);
            }
            Thread.sleep(20);
        }
    }
}
