/*
 * Exercises the ORM's single-model API on the TModelos test models. The tests cover saving and
 * reloading each field type, the finder and count methods, DbCriteria conditions, joins, merges,
 * order and limits, bulk updates and deletes, a default scope, attribute setters, scenarios and
 * transactions. Each test seeds rows with the helpers at the bottom: libro saves a TLibro and
 * activo saves a TActivo. buscar and titulos turn a result into its titles in order for
 * comparison. The counts assume each test starts with empty tables.
 */
package pl.briletia.androyiid;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import pl.briletia.androyiid.TModelos.Estado;
import pl.briletia.androyiid.TModelos.TActivo;
import pl.briletia.androyiid.TModelos.TLibro;
import pl.briletia.androyiid.TModelos.TPintor;
import pl.briletia.androyiid.TModelos.TTipos;
import pl.briletia.androyiid.base.AndroYiid;
import pl.briletia.androyiid.base.Cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OrmModeloTest {

    @Test
    public void saveInsertsThenUpdatesAndLoadsEveryColumnType() {
        TPintor pintor = new TPintor();
        pintor.nombre = "Goya";
        // The painter is saved first so that it already has an id before tipos refers to it.
        assertTrue(pintor.saveOrThrow());

        TTipos tipos = new TTipos();
        tipos.texto = "hola";
        tipos.entero = -7;
        tipos.enteroObj = 8;
        // 1L << 40 is 1099511627776, beyond the int range, so this checks that the long column is
        // not narrowed.
        tipos.largo = 1L << 40;
        tipos.largoObj = 9L;
        // 300 does not fit in a byte and -2 and -3 are negative, so the short and byte fields are
        // checked for both range and sign.
        tipos.corto = 300;
        tipos.cortoObj = -2;
        tipos.octeto = 100;
        tipos.octetoObj = -3;
        tipos.flotante = 1.5f;
        tipos.doble = 2.25;
        tipos.logico = true;
        // 'ñ' lies outside ASCII, so this checks that a char survives storage beyond a single
        // byte.
        tipos.letra = 'ñ';
        tipos.datos = new byte[] { 1, 2, 3 };
        tipos.estado = Estado.BAJA;
        tipos.pintor = pintor;
        assertTrue(tipos.isNewRecord);
        assertTrue(tipos.save());
        assertNotNull(tipos.getId());
        assertFalse(tipos.isNewRecord);
        // After the first save the model becomes an existing record and its scenario switches to
        // update.
        assertEquals(BaseDbModel.SCENARIO_UPDATE, tipos.getScenario());

        tipos.texto = "adiós";
        // The second save must update the same row rather than insert a new one: the count stays
        // at 1.
        assertTrue(tipos.save(false));
        assertEquals(1, new TTipos().count());

        // The cache is cleared before reading back, so the checks below do not depend on anything
        // the cache holds.
        Cache.clear();
        TTipos leido = new TTipos().findByPk(tipos.getId());
        assertFalse(leido.isNewRecord);
        assertEquals("adiós", leido.texto);
        assertEquals(-7, leido.entero);
        assertEquals(Integer.valueOf(8), leido.enteroObj);
        assertEquals(1L << 40, leido.largo);
        assertEquals(Long.valueOf(9), leido.largoObj);
        assertEquals(300, leido.corto);
        assertEquals(Short.valueOf((short) -2), leido.cortoObj);
        assertEquals(100, leido.octeto);
        assertEquals(Byte.valueOf((byte) -3), leido.octetoObj);
        assertEquals(1.5f, leido.flotante, 0);
        assertEquals(2.25, leido.doble, 0);
        assertTrue(leido.logico);
        assertEquals('ñ', leido.letra);
        assertArrayEquals(new byte[] { 1, 2, 3 }, leido.datos);
        assertEquals(Estado.BAJA, leido.estado);
        // pintor comes back as a loaded model with its own nombre, not only as an id.
        assertEquals(pintor.getId(), leido.pintor.getId());
        assertEquals("Goya", leido.pintor.nombre);

        // After dispose and initialize the enum still reads as BAJA, so its stored form does not
        // rely on state kept since the save.
        AndroYiid.dispose();
        AndroYiid.initialize(RuntimeEnvironment.getApplication());
        assertEquals(Estado.BAJA, new TTipos().find().estado);
    }

    @Test
    public void findersReturnTheMatchingRows() {
        TLibro alfa = libro("Alfa", 100, "Ana");
        libro("Beta", 200, "Ana");
        TLibro gamma = libro("Gamma", 300, "Luis");

        assertEquals("Beta", new TLibro().find("paginas = 200").titulo);
        assertEquals("Gamma", new TLibro().find(new DbCriteria().addCondition("autor", "Luis")).titulo);
        assertNull(new TLibro().find(new DbCriteria().addCondition("autor", "Nadie")));
        assertEquals(3, new TLibro().findAll().size());
        assertEquals(2, new TLibro().findAll("autor = 'Ana'").size());
        // findByPk is tried with an int and with the value getId returns; both must find Gamma.
        assertEquals("Gamma", new TLibro().findByPk(gamma.getId().intValue()).titulo);
        assertEquals("Gamma", new TLibro().findByPk(gamma.getId()).titulo);
        assertEquals("Alfa", new TLibro().findByAttributes(new String[] { "autor", "paginas" }, new String[] { "Ana", "100" }).titulo);
        assertEquals(2, new TLibro().findAllByAttributes(new String[] { "autor" }, new String[] { "Ana" }).size());
        assertEquals(3, new TLibro().count());
        assertEquals(1, new TLibro().count("paginas > 250"));
        assertEquals(2, new TLibro().count(new DbCriteria().addCondition("autor", "Ana")));

        // The first argument is the limit and the second is the offset: (1, 1) skips Alfa and
        // returns Beta.
        assertEquals(Arrays.asList("Beta"), titulos(new TLibro().findAllWithLimit(1, 1)));
        assertEquals(Arrays.asList("Beta"), titulos(new TLibro().findAllWithLimit("autor = 'Ana'", 1, 1)));
        // On pages 300, 200 and 100 in descending order, (5, 1) skips Gamma and returns the two
        // rows that remain.
        assertEquals(Arrays.asList("Beta", "Alfa"),
                titulos(new TLibro().findAllWithLimit(new DbCriteria().setOrder("paginas DESC"), 5, 1)));

        Cursor todos = new TLibro().cursorFindAll();
        assertEquals(3, todos.getCount());
        todos.close();
        Cursor largos = new TLibro().cursorFindAll(new DbCriteria().addCondition("paginas", ">=200"));
        assertEquals(2, largos.getCount());
        largos.close();
        Cursor uno = new TLibro().cursorFindByPk(alfa.getId().intValue());
        assertTrue(uno.moveToFirst());
        // Cursor columns carry the table alias as a prefix, as in 't:titulo', which matches the
        // SELECT text checked below.
        assertEquals("Alfa", uno.getString(uno.getColumnIndex("t:titulo")));
        uno.close();

        TLibro porAutor = new TLibro();
        porAutor.getDbCriteria().addCondition("autor", "Ana");
        // The expected string fixes the exact SQL text, including the double space after WHERE, so
        // any change in formatting breaks this check.
        assertEquals("SELECT `t`.`Id` AS 't:Id', `t`.`titulo` AS 't:titulo', `t`.`paginas` AS 't:paginas', "
                + "`t`.`autor` AS 't:autor' FROM `t_libro` AS t WHERE  `t`.`autor` = Ana", porAutor.getSQL());
    }

    @Test
    public void dbCriteriaBuildsConditionsJoinsOrderAndLimits() {
        TLibro alfa = libro("Alfa", 100, "Ana");
        libro("Beta", 200, "Ana");
        libro("Gamma", 300, "Luis");
        // A title of '>' checks that a value made only of an operator sign still matches as text;
        // the titulo condition below finds it.
        libro(">", 400, "Eva");

        // Each '?' in the condition takes the next value from the array.
        assertEquals(Arrays.asList("Alfa", "Beta"), buscar(new DbCriteria().addCondition("autor = ?", new String[] { "Ana" })));
        // The third argument OR joins this condition to the previous one instead of AND: author
        // Luis or 100 pages gives Alfa and Gamma.
        assertEquals(Arrays.asList("Alfa", "Gamma"), buscar(new DbCriteria().addCondition("autor = 'Luis'")
                .addCondition("paginas = ?", new String[] { "100" }, "OR")));
        // A value that starts with <>, <=, <, >= or > is read as an operator plus a number. On
        // pages 100 to 400, <>200 leaves three rows, <=200 two, <200 one, >=300 two and >300 one.
        assertEquals(Arrays.asList("Alfa", "Gamma", ">"), buscar(new DbCriteria().addCondition("paginas", "<>200")));
        assertEquals(Arrays.asList("Alfa", "Beta"), buscar(new DbCriteria().addCondition("paginas", "<=200")));
        assertEquals(Arrays.asList("Alfa"), buscar(new DbCriteria().addCondition("paginas", "<200")));
        assertEquals(Arrays.asList("Gamma", ">"), buscar(new DbCriteria().addCondition("paginas", ">=300")));
        assertEquals(Arrays.asList(">"), buscar(new DbCriteria().addCondition("paginas", ">300")));
        assertEquals(Arrays.asList(">"), buscar(new DbCriteria().addCondition("titulo", ">")));

        // Both LIKE conditions must hold: only Gamma has an 'a' in its title and an 'i' in its
        // author, Luis.
        assertEquals(Arrays.asList("Gamma"), buscar(new DbCriteria().addLikeCondition("titulo", "a")
                .addLikeCondition("autor", "i")));
        assertEquals(Arrays.asList("Beta", "Gamma"), buscar(new DbCriteria().addInCondition("titulo", new String[] { "Beta", "Gamma" })));
        assertEquals(Arrays.asList("Alfa"), buscar(new DbCriteria().addInCondition("autor", Arrays.asList("Ana"))
                .addNotInCondition("titulo", new String[] { "Beta" })));
        // NOT IN Ana leaves Gamma (300) and '>' (400); ordering by pages descending puts '>'
        // first.
        assertEquals(Arrays.asList(">", "Gamma"), buscar(new DbCriteria().addNotInCondition("autor", Arrays.asList("Ana"))
                .setOrder("paginas DESC")));

        DbCriteria deAna = new DbCriteria().addCondition("autor", "Ana");
        // mergeWith with OR adds the other criteria's condition as an alternative: Gamma or author
        // Ana gives three rows, while the plain merge below narrows to both conditions.
        assertEquals(Arrays.asList("Alfa", "Beta", "Gamma"), buscar(new DbCriteria().addCondition("titulo", "Gamma").mergeWith(deAna, "OR")));
        assertEquals(Arrays.asList("Beta"), buscar(new DbCriteria().addCondition("paginas", ">100").mergeWith(
                new DbCriteria().addCondition("autor", "Ana"))));
        // Limit 2 with offset 1 on pages 400, 300, 200 and 100 skips '>' and returns Gamma and
        // Beta.
        assertEquals(Arrays.asList("Gamma", "Beta"), buscar(new DbCriteria().setOrder("paginas DESC").setLimit(2, 1)));
        DbCriteria deLuis = new DbCriteria().addCondition("autor", "Luis");
        // Merging deLuis into a new criteria and then extending that new one must leave deLuis
        // unchanged. The search below still finds Gamma (300 pages) instead of nothing.
        new DbCriteria().mergeWith(deLuis).addCondition("paginas", "100");
        assertEquals(Arrays.asList("Gamma"), buscar(deLuis));
        assertEquals(Arrays.asList("Alfa", "Gamma"), buscar(new DbCriteria().addCondition("autor", "Luis")
                .addInCondition("titulo", new String[] { "Alfa" }, "OR")));
        assertEquals(Arrays.asList("Beta", "Gamma"), buscar(new DbCriteria().addCondition("autor", "Luis")
                .addInCondition("titulo", Arrays.asList("Beta"), "OR")));
        // Author Luis, or author not among Ana and Luis, gives Gamma and '>' (Eva).
        assertEquals(Arrays.asList("Gamma", ">"), buscar(new DbCriteria().addCondition("autor", "Luis")
                .addNotInCondition("autor", Arrays.asList("Ana", "Luis"), "OR")));

        TPintor ana = new TPintor();
        ana.nombre = "Ana";
        ana.save();
        // setSelect adds an extra column beside the 't:' ones, and addLeftJoin matches painters by
        // name to the book's author, so Alfa's row carries Ana's painter id.
        Cursor unido = new TLibro().cursorFindAll(new DbCriteria().setSelect("p.Id AS pintorId")
                .addLeftJoin("`t_pintor` p ON p.nombre = t.autor").addCondition("paginas", "100"));
        assertTrue(unido.moveToFirst());
        assertEquals((long) ana.getId(), unido.getLong(unido.getColumnIndex("pintorId")));
        assertEquals("Alfa", unido.getString(unido.getColumnIndex("t:titulo")));
        unido.close();
        // setFrom adds t_pintor as a second table; the condition ties it to the book, so only the
        // books of painter Ana, Alfa and Beta, come back.
        assertEquals(Arrays.asList("Alfa", "Beta"), buscar(new DbCriteria().setFrom("`t_pintor` p")
                .addCondition("p.nombre = t.autor")));
        assertEquals(alfa.getId(), new TLibro().find(new DbCriteria().setFrom("`t_pintor` p")
                .addCondition("p.nombre = t.autor")).getId());
        // The merged condition combines the table link with a bound Id, which narrows the result
        // to Alfa.
        assertEquals(Arrays.asList("Alfa"), buscar(new DbCriteria().setFrom("`t_pintor` p").mergeWith(new DbCriteria()
                .addCondition("p.nombre = t.autor AND Id = ?", new String[] { "" + alfa.getId() }))));

        DbCriteria conAlias = new DbCriteria().addCondition("t.autor = ?", new String[] { "Ana" }).setOrder("t.paginas");
        // setAlias rewrites the 't.' prefix in the condition to the new alias; setting null brings
        // the 't.' form back.
        conAlias.setAlias("l");
        assertEquals("l", conAlias.getAlias());
        assertEquals("l.autor = ?", conAlias.getCondition(true));
        conAlias.setAlias(null);
        assertEquals("t.autor = ?", conAlias.getCondition(true));
    }

    @Test
    public void bulkChangesUpdateAndDeleteTheMatchingRows() throws Exception {
        TLibro alfa = libro("Alfa", 100, "Ana");
        libro("Beta", 200, "Ana");
        libro("Gamma", 300, "Luis");
        libro("Delta", 400, "Eva");
        libro("Épsilon", 500, "Eva");

        // The return value is the number of rows changed: Eva's two books get 50 pages.
        assertEquals(2, new TLibro().updateAllWithAttribute("paginas", "50", new DbCriteria().addCondition("autor", "Eva")));
        assertEquals(Arrays.asList("Delta", "Épsilon"), buscar(new DbCriteria().addCondition("paginas", "50")));
        // Ana's two books become Eva's, with 60 pages.
        assertEquals(2, new TLibro().updateAllWithAttributes(new String[] { "autor", "paginas" }, new String[] { "Eva", "60" },
                new DbCriteria().addCondition("autor", "Ana")));
        // Setting paginas to 0 does not pass validation: the plain call returns 0 rows and the
        // OrThrow variant throws with the message below.
        assertEquals(0, new TLibro().updateAllWithAttributes(new String[] { "paginas" }, new String[] { "0" }));
        try {
            new TLibro().updateAllWithAttributesOrThrow(new String[] { "paginas" }, new String[] { "0" });
            fail();
        } catch (Exception e) {
            assertEquals("Values does not validate !", e.getMessage());
        }
        // All five rows get the title Libro; then only the 300-page book, Gamma, becomes Único.
        assertEquals(5, new TLibro().updateAllWithAttributes(new String[] { "titulo" }, new String[] { "Libro" }));
        assertEquals(1, new TLibro().updateAllWithAttributesOrThrow(new String[] { "titulo" }, new String[] { "Único" },
                new DbCriteria().addCondition("paginas", "300")));
        // An empty criteria returns every row in insert order.
        assertEquals(Arrays.asList("Libro", "Libro", "Único", "Libro", "Libro"), buscar(new DbCriteria()));

        // borrados is static on TLibro, so it is reset before this test counts with it.
        TLibro.borrados = 0;
        TLibro primero = new TLibro().findByPk(alfa.getId());
        primero.borrable = false;
        // With borrable false, delete refuses and returns false; once it is true the delete goes
        // through and borrados counts one.
        assertFalse(primero.delete());
        primero.borrable = true;
        assertTrue(primero.deleteOrThrow());
        assertEquals(1, TLibro.borrados);
        try {
            // A new, unsaved TLibro cannot be deleted; deleteOrThrow throws a RuntimeException
            // whose message ends with the model's class name.
            new TLibro().deleteOrThrow();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Nie udalo sie usunac modelu z BD: TLibro", e.getMessage());
        }

        // After Alfa's removal, Beta is the only Eva book with 60 pages. The parameterized
        // deleteAll then removes Gamma, and the two 50-page books go after it.
        assertEquals(1, new TLibro().deleteAllByAttributes(new String[] { "autor", "paginas" }, new String[] { "Eva", "60" }));
        assertEquals(1, new TLibro().deleteAll("paginas = ?", new String[] { "300" }));
        assertEquals(2, new TLibro().deleteAll(new DbCriteria().addCondition("paginas", "50")));
        // An empty DbCriteria and the no-argument deleteAll each remove every row; each is checked
        // on a table that holds one fresh book.
        libro("Zeta", 1, "Eva");
        assertEquals(1, new TLibro().deleteAll(new DbCriteria()));
        libro("Eta", 1, "Eva");
        assertEquals(1, new TLibro().deleteAll());
        assertEquals(0, new TLibro().count());
        // The bulk deletes leave borrados at 1, so only the single-row delete above counted there.
        assertEquals(1, TLibro.borrados);
    }

    @Test
    public void defaultScopeAppliesToEveryQueryUntilReset() {
        activo("Ana", true);
        TActivo luis = activo("Luis", false);
        activo("Eva", true);

        // TActivo's default scope acts on findAll, count, find and findByPk: only the two active
        // rows appear, Eva first, and the inactive Luis is not found.
        List<TActivo> activos = new TActivo().findAll();
        assertEquals(2, activos.size());
        assertEquals("Eva", activos.get(0).nombre);
        assertEquals(2, new TActivo().count());
        assertNull(new TActivo().find("nombre = 'Luis'"));
        assertNull(new TActivo().findByPk(luis.getId()));
        // resetScopes drops the scope for that query: all three rows count, and Luis is found.
        assertEquals(3, new TActivo().resetScopes().count());
        assertEquals("Luis", new TActivo().resetScopes().findByPk(luis.getId()).nombre);
    }

    @Test
    public void deleteAllByInConditionStaysWithinTheDefaultScope() {
        activo("Ana", true);
        activo("Luis", false);
        activo("Eva", true);

        // The IN list names Ana and Luis, but the scope keeps Luis out of the delete, so only Ana
        // goes and two rows remain.
        assertEquals(1, new TActivo().deleteAll(new DbCriteria().addInCondition("nombre", new String[] { "Ana", "Luis" })));
        assertEquals(2, new TActivo().resetScopes().count());
        assertNull(new TActivo().resetScopes().find("nombre = 'Ana'"));
    }

    @Test
    public void attributesIdAndScenarioSetTheModel() {
        TLibro libro = new TLibro();
        // A name with no matching field, such as noExiste, is skipped without error, and the
        // string '120' is converted into the int field.
        libro.setAttributes(new String[] { "titulo", "paginas", "noExiste" }, new String[] { "Alfa", "120", "x" });
        assertEquals("Alfa", libro.titulo);
        assertEquals(120, libro.paginas);
        HashMap<String, String> valores = new HashMap<String, String>();
        valores.put("autor", "Ana");
        libro.setAttributes(valores);
        assertEquals("Ana", libro.autor);
        assertTrue(libro.save());

        TLibro copia = new TLibro();
        // With a name list, only those fields are copied. Without one, every field comes over
        // except the id, so the copy stays a new record and saving it adds a second row.
        copia.setAttributes(libro, new String[] { "titulo" });
        assertEquals("Alfa", copia.titulo);
        assertNull(copia.autor);
        copia.setAttributes(libro);
        assertEquals("Ana", copia.autor);
        assertNull(copia.getId());
        assertTrue(copia.isNewRecord);
        assertTrue(copia.save());
        assertEquals(2, new TLibro().count());

        // A fresh object given an existing id and isNewRecord false updates that row, as refresh
        // on the first object then shows.
        TLibro otra = new TLibro();
        otra.setId(libro.getId());
        otra.isNewRecord = false;
        otra.titulo = "Alfa 2";
        otra.autor = "Eva";
        otra.paginas = 7;
        assertTrue(otra.save());
        libro.refresh();
        assertEquals("Alfa 2", libro.titulo);
        assertEquals(7, libro.paginas);
        // setId also takes an int; the save then updates copia's row, whose title becomes Beta.
        otra.setId(copia.getId().intValue());
        otra.setAttributes(new String[] { "titulo" }, new String[] { "Beta" });
        assertTrue(otra.save());
        assertEquals("Beta", new TLibro().findByPk(copia.getId()).titulo);
        // unsetId together with isNewRecord true makes the next save insert a third row.
        otra.unsetId();
        otra.isNewRecord = true;
        assertTrue(otra.save());
        assertEquals(3, new TLibro().count());

        otra.setScenario("importar");
        assertEquals("importar", otra.getScenario());
        // setDefaultScenario picks update for a saved record and insert for a new one, whatever
        // scenario was set before.
        otra.setDefaultScenario();
        assertEquals(BaseDbModel.SCENARIO_UPDATE, otra.getScenario());
        TLibro nuevo = new TLibro();
        nuevo.setScenario("importar");
        nuevo.setDefaultScenario();
        assertEquals(BaseDbModel.SCENARIO_INSERT, nuevo.getScenario());
    }

    @Test
    public void transactionsCommitOrRollBack() {
        AndroYiid.beginTransaction();
        libro("Alfa", 1, "Ana");
        AndroYiid.setTransactionSuccessful();
        AndroYiid.endTransaction();
        // The second transaction ends without setTransactionSuccessful, so Beta's insert is rolled
        // back and only Alfa remains.
        AndroYiid.beginTransaction();
        libro("Beta", 2, "Ana");
        AndroYiid.endTransaction();
        assertEquals(Arrays.asList("Alfa"), buscar(new DbCriteria()));
    }

    private static TActivo activo(String nombre, boolean activo) {
        TActivo model = new TActivo();
        model.nombre = nombre;
        model.activo = activo;
        assertTrue(model.save());
        return model;
    }

    /**
     * Runs the criteria on TLibro and returns the titles in result order, which the assertions
     * compare as lists.
     */
    private static List<String> buscar(DbCriteria criteria) {
        return titulos(new TLibro().findAll(criteria));
    }

    private static TLibro libro(String titulo, int paginas, String autor) {
        TLibro libro = new TLibro();
        libro.titulo = titulo;
        libro.paginas = paginas;
        libro.autor = autor;
        assertTrue(libro.save());
        return libro;
    }

    private static List<String> titulos(List<TLibro> libros) {
        List<String> titulos = new java.util.ArrayList<String>();
        for (TLibro libro : libros) {
            titulos.add(libro.titulo);
        }
        return titulos;
    }
}
