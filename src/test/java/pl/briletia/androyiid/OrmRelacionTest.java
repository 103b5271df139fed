/*
 * Tests relation loading on the TModelos painter models. TObra links to a TKit, which links to a
 * TPintor, and a painter has a taller, several kits and libros. with and addWith load relations
 * eagerly, along a dotted path as well. lazyLoadRelation loads one relation on demand, keeps it
 * until a reload is forced, and can take criteria. The last test checks the messages for a
 * relation a model does not declare and for a declared relation without its field.
 */
package pl.briletia.androyiid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pl.briletia.androyiid.TModelos.TKit;
import pl.briletia.androyiid.TModelos.TLibro;
import pl.briletia.androyiid.TModelos.TObra;
import pl.briletia.androyiid.TModelos.TPintor;
import pl.briletia.androyiid.TModelos.TRegla;
import pl.briletia.androyiid.TModelos.TTaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OrmRelacionTest {

    @Test
    public void withLoadsRelationsEagerlyAlongAPath() {
        TPintor goya = pintor("Goya");
        taller("Madrid", goya);
        TKit caprichos = kit("Caprichos", goya);
        kit("Retratos", pintor("Dalí"));
        TObra obra = new TObra();
        obra.titulo = "El sueño";
        obra.kitId = caprichos.getId();
        assertTrue(obra.save());

        // 'kit.pintor' loads the kit and, through it, the kit's painter in the same find; both
        // come back as saved records.
        TObra leida = new TObra().with("kit.pintor").find(new DbCriteria().addCondition("titulo", "El sueño"));
        assertTrue(leida.hasRelationLoaded("kit"));
        assertEquals("Caprichos", leida.kit.nombre);
        assertFalse(leida.kit.isNewRecord);
        assertEquals("Goya", leida.kit.pintor.nombre);

        // addWith on a criteria loads the relation just as with does; ordering on t.nombre puts
        // Caprichos (Goya) before Retratos (Dalí).
        List<TKit> kits = new TKit().findAll(new DbCriteria().addWith("pintor").setOrder("t.nombre"));
        assertEquals("Goya", kits.get(0).pintor.nombre);
        assertEquals("Dalí", kits.get(1).pintor.nombre);

        TPintor conTaller = new TPintor().with("taller").find(new DbCriteria().addCondition("nombre", "Goya"));
        assertEquals("Madrid", conTaller.taller.ciudad);
        // A condition on the relation alias 'kits' filters painters by their kits: only Dalí has
        // Retratos.
        List<TPintor> conRetratos = new TPintor().with("kits").findAll(new DbCriteria().addCondition("kits.nombre = 'Retratos'"));
        assertEquals(1, conRetratos.size());
        assertEquals("Dalí", conRetratos.get(0).nombre);
    }

    @Test
    public void lazyLoadRelationFetchesEachRelationOnceUnlessForced() {
        TPintor goya = pintor("Goya");
        taller("Madrid", goya);
        kit("Caprichos", goya);
        kit("Retratos", goya);
        // A kit owned by another painter checks that Goya's kits load only his two.
        TKit ajeno = kit("Relojes", pintor("Dalí"));

        TPintor leido = new TPintor().findByPk(goya.getId());
        assertFalse(leido.hasRelationLoaded("kits"));
        leido.lazyLoadRelation("kits");
        assertTrue(leido.hasRelationLoaded("kits"));
        assertEquals(2, leido.kits.size());
        leido.lazyLoadRelation("taller");
        assertEquals("Madrid", leido.taller.ciudad);
        TLibro libro = new TLibro();
        libro.titulo = "Los caprichos";
        libro.paginas = 80;
        libro.autor = "Goya";
        assertTrue(libro.save());
        leido.lazyLoadRelation("libros");
        assertEquals("Los caprichos", leido.libros.get(0).titulo);
        TKit relojes = new TKit().findByPk(ajeno.getId());
        relojes.lazyLoadRelation("pintor");
        assertEquals("Dalí", relojes.pintor.nombre);

        kit("Toros", goya);
        // A second lazy load without force keeps the two kits loaded earlier, even though Toros
        // now exists. Passing true reloads them and finds three, and a criteria narrows the forced
        // load to Toros.
        leido.lazyLoadRelation("kits");
        assertEquals(2, leido.kits.size());
        leido.lazyLoadRelation("kits", true);
        assertEquals(3, leido.kits.size());
        leido.lazyLoadRelation("kits", new DbCriteria().addCondition("nombre", "Toros"), true);
        assertEquals(1, leido.kits.size());
    }

    @Test
    public void undeclaredRelationsAreRefused() {
        TPintor goya = pintor("Goya");
        try {
            // lazyLoadRelation and hasRelationLoaded both throw for a relation the model does not
            // declare, with the same message.
            goya.lazyLoadRelation("obras");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Relation: obras is not defined in model: TPintor", e.getMessage());
        }
        try {
            goya.hasRelationLoaded("obras");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Relation: obras is not defined in model: TPintor", e.getMessage());
        }
        // Unlike the two calls above, with on an undeclared relation does not throw: the query
        // still returns the one painter.
        assertEquals(1, new TPintor().with("obras").findAll().size());

        // TRegla.relaciones is static and set only for this check. A relation whose field TRegla
        // lacks makes the constructor throw. The finally block restores an empty array so that
        // later code sees no relation.
        TRegla.relaciones = new ModelRelation[] { new ModelRelation("autor", ModelRelation.BELONGS_TO, TPintor.class, "autorId") };
        try {
            new TRegla();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Model: TRegla you need to declare private field TPintor autor for relation: autor", e.getMessage());
        } finally {
            TRegla.relaciones = new ModelRelation[0];
        }
    }

    private static TPintor pintor(String nombre) {
        TPintor pintor = new TPintor();
        pintor.nombre = nombre;
        assertTrue(pintor.save());
        return pintor;
    }

    /**
     * Saves a kit that refers to an already saved painter by id, so the painter must be saved
     * before this is called.
     */
    private static TKit kit(String nombre, TPintor pintor) {
        TKit kit = new TKit();
        kit.nombre = nombre;
        kit.pintorId = pintor.getId();
        assertTrue(kit.save());
        return kit;
    }

    private static void taller(String ciudad, TPintor pintor) {
        TTaller taller = new TTaller();
        taller.ciudad = ciudad;
        taller.pintorId = pintor.getId();
        assertTrue(taller.save());
    }
}
