package pl.briletia.androyiid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;

import pl.briletia.androyiid.TModelos.TMigra;
import pl.briletia.androyiid.base.AndroYiid;
import pl.briletia.androyiid.base.util.ModelMigrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OrmMigracionTest {

    @Test
    public void migrateModelAddsDropsAndRetypesColumnsKeepingTheRows() {
        Context context = RuntimeEnvironment.getApplication();
        AndroYiid.dispose();
        SQLiteDatabase db = context.openOrCreateDatabase("mysqlclient.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE t_migra (Id INTEGER PRIMARY KEY AUTOINCREMENT, nombre, numero TEXT, datos BLOB, viejo TEXT)");
        db.execSQL("INSERT INTO t_migra (nombre, numero, datos, viejo) VALUES ('Ana', '42', x'0102', 'x')");
        ModelMigrator.migrateModel(db, TMigra.class);
        // Expected after migration: nombre gains type TEXT, numero becomes INTEGER, viejo is gone
        // and nuevo is added last, while Id and datos keep their types.
        assertEquals("{Id=INTEGER, nombre=TEXT, numero=INTEGER, datos=BLOB, nuevo=TEXT}", columnas(db).toString());
        db.close();

        AndroYiid.initialize(context);
        TMigra leido = new TMigra().find();
        assertEquals("Ana", leido.nombre);
        assertEquals(42, leido.numero);
        assertArrayEquals(new byte[] { 1, 2 }, leido.datos);
        assertNull(leido.nuevo);
        leido.nuevo = "sí";
        leido.save();

        AndroYiid.dispose();
        AndroYiid.initialize(context);
        assertEquals("sí", new TMigra().findByPk(leido.getId()).nuevo);
    }

    /**
     * Maps each column name to its declared type in table order; a LinkedHashMap keeps that order,
     * so the toString comparison is exact.
     */
    private static LinkedHashMap<String, String> columnas(SQLiteDatabase db) {
        LinkedHashMap<String, String> columnas = new LinkedHashMap<String, String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(t_migra)", null);
        while (cursor.moveToNext()) {
            columnas.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("type")));
        }
        cursor.close();
        return columnas;
    }
}
