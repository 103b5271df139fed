/*
 * Subclasses ProgressDialog, adding only a constructor that passes the context on.
 */
package com.altetro.mysqlclient;

import android.app.ProgressDialog;
import android.content.Context;

class MyProgressDialog extends ProgressDialog{
	 public MyProgressDialog(Context context) 
	    {
	        super(context);
	    }
}
