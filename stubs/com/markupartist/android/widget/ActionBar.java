/*
 * Stand-in for the action bar widget of an outside widget library that no registry serves.
 * Advanced only declares a field of this type and calls none of its members, so the stand-in
 * has none.
 */
package com.markupartist.android.widget;

public class ActionBar {
}
