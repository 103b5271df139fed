/*
 * Saves, finds, filters and deletes ConexionesModel rows through the ORM in two settings. The
 * first test uses whatever database the runner provides. The second first creates by hand a
 * conexiones table with only three columns and one old row. Both tests share the roundTrip helper,
 * so the second shows the model still works on a table that lacks some of its fields.
 */
package pl.briletia.androyiid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.altetro.mysqlclient.models.ConexionesModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import pl.briletia.androyiid.base.AndroYiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ModelRoundTripTest {

    @Test
    public void roundTripOnFreshDatabase() {
        roundTrip();
    }

    @Test
    public void roundTripOnExistingTable() {
        Context context = RuntimeEnvironment.getApplication();
        // The ORM is disposed before a raw SQLite handle opens the same mysqlclient.db file, and
        // it is initialized again only after that handle is closed, so it starts over on the
        // hand-made schema.
        AndroYiid.dispose();
        SQLiteDatabase db = context.openOrCreateDatabase("mysqlclient.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE conexiones (Id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, servidor TEXT)");
        db.execSQL("INSERT INTO conexiones (nombre, servidor) VALUES ('old', 'host')");
        db.close();
        AndroYiid.initialize(context);

        // The pre-existing row stays readable through the model, with the values it was inserted
        // with.
        ConexionesModel old = ConexionesModel.model().find(new DbCriteria().addCondition("nombre", "old"));
        assertEquals("host", old.servidor);
        roundTrip();
    }

    private static void roundTrip() {
        ConexionesModel first = connection("produccion");
        ConexionesModel second = connection("pruebas");
        assertNotNull(first.getId());

        // The id is turned into a string because addCondition takes string values.
        ConexionesModel found = ConexionesModel.model().find(new DbCriteria().addCondition("id", first.getId() + ""));
        assertEquals("produccion", found.nombre);
        assertEquals("3306", found.puerto);

        // addLikeCondition matches part of the name: 'prue' finds only 'pruebas', not
        // 'produccion'.
        List<ConexionesModel> filtered = ConexionesModel.model().findAll(new DbCriteria().addLikeCondition("nombre", "prue"));
        assertEquals(1, filtered.size());
        assertEquals(second.getId(), filtered.get(0).getId());

        found.delete();
        assertNull(ConexionesModel.model().find(new DbCriteria().addCondition("id", first.getId() + "")));
    }

    private static ConexionesModel connection(String nombre) {
        ConexionesModel model = new ConexionesModel();
        model.nombre = nombre;
        model.servidor = "127.0.0.1";
        model.puerto = "3306";
        model.usuario = "root";
        model.password = "";
        model.save();
        return model;
    }
}
