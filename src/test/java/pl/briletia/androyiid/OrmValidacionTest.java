/*
 * Checks the validation path of the TValida test model under a Robolectric runner. Each test
 * starts from valido(), whose values pass every rule that applies when no scenario is set, then
 * breaks fields and checks save(), validate() and the error map. A failed save must leave the
 * model new, without an id and absent from the table, while scenario names switch on extra rules.
 * The tests that change TRegla.reglas or the default Locale put them back in finally blocks, so
 * later tests see the defaults.
 */
package pl.briletia.androyiid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import pl.briletia.androyiid.TModelos.TRegla;
import pl.briletia.androyiid.TModelos.TValida;
import pl.briletia.androyiid.validators.RangeValidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OrmValidacionTest {

    @Test
    public void invalidModelIsNotSavedAndReportsItsErrors() {
        TValida model = valido();
        // The empty nombre and an edad of 10, below the minimum of 18, give exactly two attributes
        // with errors.
        model.nombre = "";
        model.edad = 10;
        assertFalse(model.save());
        // A rejected save leaves no trace: the model stays new, has no id, and the table still
        // counts zero rows.
        assertTrue(model.isNewRecord);
        assertNull(model.getId());
        assertEquals(0, new TValida().count());
        assertTrue(model.hasErrors());
        assertEquals(2, model.getErrors().size());
        assertEquals("Falta Nombre", model.getAttributeFirstError("nombre"));
        assertEquals(Arrays.asList("Field Edad must be greater than 18 and lower than 99."), model.getErrors("edad"));
        try {
            model.saveOrThrow();
            fail();
        } catch (RuntimeException e) {
            // The message starts with a fixed prefix that names the model class and goes on to
            // list the validation errors.
            assertTrue(e.getMessage().startsWith("Nie udalo sie zapisac do BD modelu: TValida. Bledy walidacji: "));
        }

        model.nombre = "Ana";
        // Eighteen passes, so the range rule's lower bound is inclusive.
        model.edad = 18;
        assertTrue(model.save());
        assertFalse(model.hasErrors());
        assertEquals(1, new TValida().count());
    }

    @Test
    public void eachValidatorChecksItsRuleAndGivesItsMessage() throws Exception {
        TValida model = valido();
        assertTrue(model.validate());
        model.web = "https://www.example.museum:8080/a/b?x=1";
        // A URL with a port, a path, a query and a long top-level domain passes, and the array
        // limits validation to the listed attribute.
        assertTrue(model.validate(new String[] { "web" }));
        // 5.0 lies inside 1..10 and passes, while 10.5f exceeds max=10 and fails even though no
        // min is given.
        assertTrue(RangeValidator.getValidator(model, 5.0, "min=1,max=10", null).validate());
        assertFalse(RangeValidator.getValidator(model, 10.5f, "max=10", null).validate());
        model.edad = 99;
        model.web = "https://www.example.com";
        model.color = "verde";
        // When fin equals inicio, neither date is strictly later or earlier, so both date rules
        // fail while edad 99 passes, which shows that the upper bound is inclusive too.
        model.fin = new Date(model.inicio.getTime());
        assertFalse(model.validate());
        assertEquals(Arrays.asList("fin", "inicio"), errores(model));

        model.nombre = null;
        // Each field now breaks one rule: codigo has 3 characters instead of 5, edad 100 is above
        // 99, login contains a digit, and fin at 0 is before inicio at 1000.
        model.codigo = "ABC";
        model.edad = 100;
        model.login = "Ana1";
        model.web = "no es url";
        model.color = "azul";
        model.fin = new Date(0);
        assertFalse(model.validate());
        // The rule's own template fills %1$s with the attribute label.
        assertEquals("Falta Nombre", model.getAttributeFirstError("nombre"));
        assertEquals("Field Código should be length of 5.", model.getAttributeFirstError("codigo"));
        assertEquals("Field Edad must be greater than 18 and lower than 99.", model.getAttributeFirstError("edad"));
        assertEquals("Field Login has wrong format.", model.getAttributeFirstError("login"));
        assertEquals("Field Web is not valid URL address.", model.getAttributeFirstError("web"));
        assertEquals("Field Color does not belog to set: rojo,verde", model.getAttributeFirstError("color"));
        assertEquals("Date field Fin must be later then field Inicio", model.getAttributeFirstError("fin"));
        assertEquals("Date field Inicio must be earlier then field Fin", model.getAttributeFirstError("inicio"));
        // An attribute without errors gives an empty string, not null.
        assertEquals("", model.getAttributeFirstError("otro"));

        assertFalse(model.validate(new String[] { "nombre" }));
        // Validating only nombre leaves errors only under nombre; the earlier keys are gone.
        assertEquals(Arrays.asList("nombre"), errores(model));
        model.nombre = "Ana";
        assertTrue(model.validate(new String[] { "nombre" }));

        Locale locale = Locale.getDefault();
        // A Polish default locale switches the message text, and the finally block restores the
        // old locale so that other tests keep the English messages.
        Locale.setDefault(new Locale("pl"));
        try {
            assertFalse(model.validate(new String[] { "edad" }));
            assertEquals("Pole Edad musi zawierać się w przedziale powyżej 18 i mniej niż 99.", model.getAttributeFirstError("edad"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void scenariosErrorsAndLabelsFollowTheModel() {
        TValida model = valido();
        // The alta scenario turns on the last rule, which requires color to equal verde, while
        // valido() sets rojo.
        model.setScenario("alta");
        assertFalse(model.validate());
        assertEquals("Fields Color and verde are not the same.", model.getAttributeFirstError("color"));
        model.setScenario("importar");
        // importar is also listed on that rule, so the save fails until color is verde.
        assertFalse(model.save());
        model.color = "verde";
        assertTrue(model.save());

        // addError appends, keeping the order of the calls.
        model.addError("nombre", "uno");
        model.addError("nombre", "dos");
        assertEquals(Arrays.asList("uno", "dos"), model.getErrors("nombre"));
        assertTrue(model.hasErrors("nombre"));
        model.clearErrors();
        assertFalse(model.hasErrors());
        // clearErrors drops the key itself, so getErrors returns null rather than an empty list.
        assertNull(model.getErrors("nombre"));
        assertEquals("Código", model.getAttributeLabel("codigo"));
        assertNull(model.getAttributeLabel("otro"));

        // A rule that has an attribute but no validator name is rejected.
        TRegla.reglas = new String[][] { { "nombre" } };
        try {
            new TRegla().validate();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Wrong validation rule declaration!"));
        }
        // A rule on an attribute the model lacks passes validation.
        TRegla.reglas = new String[][] { { "otro", "NotEmptyValidator" } };
        assertTrue(new TRegla().validate());
        // An unknown validator name throws a RuntimeException whose message is null.
        TRegla.reglas = new String[][] { { "nombre", "NoExisteValidator" } };
        try {
            new TRegla().validate();
            fail();
        } catch (RuntimeException e) {
            assertNull(e.getMessage());
        } finally {
            // Resets the static rules so that other tests see none.
            TRegla.reglas = new String[0][];
        }
    }

    /**
     * Returns the attribute names that have errors, sorted so that assertions do not depend on the
     * map's iteration order.
     */
    private static java.util.List<String> errores(TValida model) {
        java.util.List<String> errores = new java.util.ArrayList<String>(model.getErrors().keySet());
        java.util.Collections.sort(errores);
        return errores;
    }

    private static TValida valido() {
        TValida model = new TValida();
        model.nombre = "Ana";
        model.codigo = "ABCDE";
        model.edad = 30;
        model.login = "ana";
        model.web = "http://example.com";
        model.color = "rojo";
        model.inicio = new Date(1000);
        model.fin = new Date(2000);
        return model;
    }
}
