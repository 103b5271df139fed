/*
 * A JUnit entry point for viewing a screen rather than a test with assertions. It builds the
 * launch activity, or the one named by the activity property, prints the visible texts of its view
 * tree depth-first and saves a full-window PNG.
 */
package com.altetro.mysqlclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: the package's launch intent (or the activity named by
 * -Dactivity=...), made visible, its texts printed and a screenshot saved to target/screen.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dactivity=principal]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestServer.deviceFolders();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String other = System.getProperty("activity", "");
        // The property is a simple class name, which is appended to the package; for example
        // -Dactivity=principal resolves to the package name plus ".principal".
        if (!other.isEmpty()) {
            intent = new Intent().setClassName(context, context.getPackageName() + "." + other);
        }
        // An unknown name makes Class.forName throw, and a class that is not an Activity makes
        // asSubclass throw, so the run fails before anything is drawn.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + type.getSimpleName());
        printTexts(root);
        // Each size is raised to at least 1 pixel because Bitmap.createBitmap rejects a zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints one line per visible view that has something to show. A view that is not VISIBLE is
     * skipped together with its children. A TextView prints its text, or its hint when the text is
     * empty; any other view prints its content description.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
