/*
 * Shows messages to the user through a stored context: a centered custom toast, a one-button
 * dialog, and a status-bar notification that opens principal. It also builds progress dialogs.
 * ToastMsg and DialogMsg may be called from any thread, because off the main thread they post
 * themselves to the main looper and return. The call then runs again there with the same
 * arguments.
 */
package com.altetro.mysqlclient;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

class Mensajes {
	
	public Context context;
	
	public Mensajes(Context context){
		this.context=context;
		
	}
	public void ToastMsg(final String mensaje){	
		// Off the main thread the message is shown on it, so a worker thread may end its looper.
		if(Looper.myLooper()!=Looper.getMainLooper()){
			new Handler(Looper.getMainLooper()).post(new Runnable(){ public void run(){ ToastMsg(mensaje); } });
			return;
		}
		// Get the layout inflater
	    LayoutInflater inflater =(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // With a null parent and attachToRoot false, inflate returns the customtoast root itself,
	    // which becomes the toast's whole view.
	    View v = inflater.inflate(R.layout.customtoast, (ViewGroup) null,false);
	    
	    // set text within layout
	    TextView text = (TextView) v.findViewById(R.id.text_toast);
	    text.setText(mensaje);
	    
	    Toast toast = new Toast(this.context);
	    // Centered vertically with zero x and y offsets.
	    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setView(v);
	    toast.show();
	}
	
	public void DialogMsg(final String mensaje,final String title){
		// Same re-posting as ToastMsg: a call off the main thread returns at once and the dialog
		// appears later on the main thread.
		if(Looper.myLooper()!=Looper.getMainLooper()){
			new Handler(Looper.getMainLooper()).post(new Runnable(){ public void run(){ DialogMsg(mensaje,title); } });
			return;
		}
		final CharSequence message=mensaje;
		final CharSequence titleText=title;
		final Dialog dialog = new Dialog(this.context);
		 // The window title bar is removed, so the title goes into the titulodialogo view of the
		 // alertbox layout instead.
		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 dialog.setContentView(R.layout.alertbox);
		 TextView text=(TextView)dialog.findViewById(R.id.textview);
		 TextView titulo=(TextView)dialog.findViewById(R.id.titulodialogo);
		 text.setText(message);
		 titulo.setText(titleText);
		 final Button btnguardar = (Button) dialog.findViewById(R.id.btnok);
         btnguardar.setOnClickListener(new OnClickListener()
         {
               @Override
               public void onClick(View v)
               {   
            	   // The OK button only closes the dialog; nothing is reported back to the caller.
            	   dialog.dismiss();
               }
         });
		 dialog.show();
	}
	
	
	/**
	 * msegundos is passed as the notification's timestamp. Every call uses notification id 0, so a
	 * new notification replaces the previous one.
	 */
	public void NotificationMsg(int icon, String mensaje, String titulo, long msegundos, boolean cancelar){
			
			
			NotificationManager NM = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notifIntent =new Intent(this.context,principal.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching pending intent
			// and updates it.
			PendingIntent PI = PendingIntent.getActivity(this.context,0,notifIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notification =  new Notification(icon, mensaje, msegundos);
			// Adds vibration and lights to the defaults without clearing the flags already set.
			notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
			notification.setLatestEventInfo(this.context, titulo, mensaje, PI);	
			if(cancelar){
				// With auto-cancel the notification is removed when the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
	        NM.notify(0,notification);

	}
	
	/**
	 * Uses the context argument rather than the stored field, and returns the dialog unshown, so
	 * the caller must call show.
	 */
	public ProgressDialog barraprogreso(String titulo,String message,boolean Cancel,Context context){
		ProgressDialog bar = new MyProgressDialog(context);
		bar.setCancelable(Cancel);
		bar.setMessage(message);
		bar.setTitle(titulo);
		return bar;
	}

}
