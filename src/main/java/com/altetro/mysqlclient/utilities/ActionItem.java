/*
 * Plain holder of an icon and a title that QuickAction.addActionItem reads when it builds the
 * item's row. The no-argument constructor leaves both null until the setters run.
 */
package com.altetro.mysqlclient.utilities;

import android.graphics.drawable.Drawable;

/**
 * One entry of a {@link QuickAction}: an icon and a title.
 */
public class ActionItem {

    private Drawable icon;
    private String title;

    public ActionItem() {
    }

    public ActionItem(Drawable icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }
}
