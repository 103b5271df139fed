package com.altetro.mysqlclient.utilities;

import android.preference.PreferenceActivity;

/**
 * Common base of the app's preference screens.
 */
public class MainPreferenceActivity extends PreferenceActivity {
}
