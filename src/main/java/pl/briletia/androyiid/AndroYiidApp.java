package pl.briletia.androyiid;

import android.app.Application;
import android.content.Context;

import pl.briletia.androyiid.base.AndroYiid;

public class AndroYiidApp extends Application {

    /**
     * reference to application context
     */
    private static AndroYiidApp instance;

    /**
     * Set in the constructor rather than onCreate(), so getContext() already returns this
     * application while other objects are created before onCreate() runs.
     */
    public AndroYiidApp() {
        // initialize static reference
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize AndroYiid
        AndroYiid.initialize(this);
    }

    /**
     * The platform calls onTerminate() only in emulated processes, so dispose() here does not run
     * when a real device kills the process.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        AndroYiid.dispose();
    }


    /**
     * @return the reference to application context
     */
    public static Context getContext() {
        return instance;
    }
}
