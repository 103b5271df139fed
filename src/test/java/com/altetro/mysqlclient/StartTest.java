package com.altetro.mysqlclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchIntentShowsInicioWithSavedConnections() throws Exception {
        // The connection is saved before Inicio is built, so it is already present when Inicio
        // fills its list on creation.
        TestServer.guardarConexion("local");

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Inicio.class.getName(), launch.getComponent().getClassName());

        Activity inicio = Robolectric.buildActivity(Inicio.class, launch).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) inicio.findViewById(R.id.listaconexiones);
        assertEquals(1, list.getAdapter().getCount());
        // The row is made straight from the adapter; its name view shows "local" and its URL view
        // shows the TestServer host and port.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("local", ((TextView) row.findViewById(R.id.txtNombre)).getText().toString());
        assertEquals("jdbc:mysql://" + TestServer.HOST + ":" + TestServer.PORT + "/",
                ((TextView) row.findViewById(R.id.txtCadena)).getText().toString());
    }
}
