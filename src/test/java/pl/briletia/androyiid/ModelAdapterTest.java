/*
 * Checks that a ModelAdapter subclass feeds saved TLibro rows to a ListView. The test adapter
 * supplies only getView, so the base class is expected to provide the rows, their ids, per-row
 * enabled flags and data replacement. The single test saves two books and lays the list out at a
 * fixed size so that it builds its child views. It then drives the flags and setData through edge
 * cases: a position past the end, null data and a null model.
 */
package pl.briletia.androyiid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.briletia.androyiid.TModelos.TLibro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelAdapterTest {

    /**
     * Minimal adapter: getView reuses convertView when the list hands one back, otherwise it
     * builds a TextView, and it shows the row's titulo.
     */
    static class LibrosAdapter extends ModelAdapter<TLibro> {
        LibrosAdapter(Context context, TLibro model) {
            super(context, model);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            view.setText(getItem(position).titulo);
            return view;
        }
    }

    @Test
    public void adapterListsTheModelRowsWithEnabledFlagsAndIds() {
        TLibro alfa = libro("Alfa");
        TLibro beta = libro("Beta");
        Context context = RuntimeEnvironment.getApplication();
        LibrosAdapter adapter = new LibrosAdapter(context, new TLibro());
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        // Measuring and laying out at 480 by 800 makes the ListView ask the adapter for views;
        // without this, getChildCount stays at zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        assertEquals("Beta", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals((long) alfa.getId(), list.getItemIdAtPosition(0));
        assertEquals((long) beta.getId(), adapter.getItemId(1));

        adapter.setAllItemsEnabled(true);
        adapter.setItemEnabled(1, false);
        // Position 2 is past the two rows; the test expects this call to be tolerated and
        // getItemId(2) to give -1.
        adapter.setItemEnabled(2, false);
        assertTrue(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(1));
        assertEquals(1, adapter.getObjectPosition(adapter.getItem(1)));
        assertEquals(-1, adapter.getItemId(2));

        // After the data is replaced, position 0 holds Beta; it reads as enabled and carries
        // Beta's id.
        adapter.setData(new TLibro().findAll("titulo = 'Beta'"));
        assertEquals(1, adapter.getCount());
        assertTrue(adapter.isEnabled(0));
        assertEquals((long) beta.getId(), adapter.getItemId(0));
        // Null data and a null model both give an empty adapter rather than an error.
        adapter.setData(null);
        assertEquals(0, adapter.getCount());
        assertEquals(0, new LibrosAdapter(context, null).getCount());
    }

    private static TLibro libro(String titulo) {
        TLibro libro = new TLibro();
        libro.titulo = titulo;
        libro.paginas = 1;
        assertTrue(libro.save());
        return libro;
    }
}
