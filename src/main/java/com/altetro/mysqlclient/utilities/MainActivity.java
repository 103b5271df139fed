package com.altetro.mysqlclient.utilities;

import android.app.Activity;

/**
 * Common base of the app's screens.
 */
public class MainActivity extends Activity {
}
