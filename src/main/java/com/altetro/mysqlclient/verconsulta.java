/*
 * Shows a query result page, stored as a local HTML file, in a WebView and lets the user export it
 * as CSV or HTML to external storage and share it. onCreate sets up the WebView through
 * configuracionweb, then a background thread posts the page load to the main-thread handler.
 * myWebClient keeps link navigation inside the WebView and shows a progress dialog while each page
 * loads; that dialog is tracked in the bar field, which onSaveInstanceState also dismisses.
 * ExportarCSV or ExportarHTML sets the static tipo field before MostrarDialogo opens a filename
 * dialog. Its save button copies the matching temporary file to /sdcard and hands it to
 * enviararchivo for a share chooser.
 */
package com.altetro.mysqlclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altetro.mysqlclient.utilities.MainActivity;

public class verconsulta extends MainActivity
{
	private static final int GUARDAR_ARCHIVO = 1;
	/**
	 * Static, so the export type chosen last is shared by every instance; the save button in
	 * MostrarDialogo reads it when clicked, not when the dialog opens.
	 */
	private static String tipo = "";
	private WebView web = null;
	private ProgressDialog bar = null;
	/**
	 * Created in the field initializer on the main thread, so it is bound to that thread's looper
	 * and runs posted tasks there.
	 */
	private Handler handler = new Handler();
	private Context context;
	private ImageButton more;
	private LayoutInflater inflater;
	private View popupView;
	private PopupWindow pw;
	private convertir convertir;
	String consulta;
	String showquery;
	private Mensajes msg;
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		context = this;
		// Records this activity's class name in a static field of Inicio.
		Inicio.ACTIVIDAD = this.getClass().getName();
		msg = new Mensajes(context);
		more = (ImageButton) findViewById(R.id.btn_more);
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		popupView = inflater.inflate(R.layout.menuweb, null, false);

		web = (WebView) findViewById(R.id.web);
		configuracionweb();		
		// Takes the converter held by basesdedatos2; the xls branch of the save dialog reads its
		// HTML.
		convertir = basesdedatos2.convertir;
		consulta = getString(R.string.consulta);
		showquery = getString(R.string.showquery);
		more.setOnClickListener(new menuclick());
		new Thread()
		{
			public void run()
			{
				Looper.prepare();
				// The WebView is only touched on the main thread, so this looper has nothing to run.
				handler.post(new Runnable()
				{
					public void run()
					{
						try
						{
							// The page is read from the app's private data directory; a failure is
							// reported in an error dialog instead of propagating.
							web.loadUrl("file:///data/data/com.altetro.mysqlclient/temporalhtml.html");
						} catch (Exception ex)
						{
							msg.DialogMsg(ex.getMessage(), "Error");
						}
					}
				});
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			// bar is still null until a page has started loading; the resulting exception is
			// ignored so that state saving continues.
			bar.dismiss();
		} catch (Exception ex)
		{}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (isFinishing())
		{}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves this activity's class name under the key actividad on every pause; commit writes
		// synchronously.
		preferences = this.getSharedPreferences(Inicio.shared, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("actividad", this.getClass().getName());
		editor.commit();
	}

	public void ExportarCSV(View view)
	{
		// Must be set before MostrarDialogo, whose save handler branches on it.
		tipo = "csv";
		MostrarDialogo();
	}

	public void ExportarHTML(View view)
	{
		tipo = "html";
		MostrarDialogo();
	}

	public void Regresar(View view)
	{
		finish();
	}

	class menuclick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			showPopup(v);
		}
	}
	public void showPopup(View view)
	{
		// A new PopupWindow is built on each tap, reusing the single popupView inflated in
		// onCreate.
		pw = new PopupWindow(context);
		pw.setTouchable(true);
		pw.setFocusable(true);
		pw.setOutsideTouchable(true);
		// Close the popup when the user touches outside of it
		pw.setTouchInterceptor(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					pw.dismiss();
					return true;
				} else
				{
					// Returning false lets touches inside the popup reach its content.
					return false;
				}
			}
		});
		pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setOutsideTouchable(false);
		pw.setContentView(popupView);

		// With BOTTOM|RIGHT gravity, the y offset is measured up from the bottom edge. A 48 px
		// button therefore places the popup 48 px above the bottom.
		int h = view.getHeight();
		pw.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT, 0, h);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event)
	{
		super.onKeyDown(keycode, event);
		// Back first walks the WebView's history, and only when there is none does the key go to
		// the activity.
		if ((keycode == KeyEvent.KEYCODE_BACK) && web.canGoBack())
		{
			web.goBack();
			return true;
		} else
		{
			return super.onKeyDown(keycode, event);
		}
	}

	class myWebClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView v,String url)
		{
			super.shouldOverrideUrlLoading(v, url);
			// Every URL is loaded in this same WebView and true is returned, so links never open
			// an outside browser.
			v.loadUrl(url);
			return true;
		}
		@Override
		public void onPageStarted(WebView view,String url,Bitmap favicon)
		{
			// Any dialog left from an earlier page is dismissed first, so only one stays on
			// screen.
			if (bar != null)
				bar.dismiss();
			bar = msg.barraprogreso(consulta, showquery, false, context);
			bar.show();
			super.onPageStarted(view, url, favicon);

		}
		@Override
		public void onPageFinished(WebView view,String url)
		{
			bar.dismiss();
			super.onPageFinished(view, url);
		}
	}

	class myWebChrome extends WebChromeClient
	{
		@Override
		public boolean onJsAlert(WebView v,String url,String message,JsResult result)
		{
			super.onJsAlert(v, url, message, result);
			// Alerts from page JavaScript become toasts; confirm() releases the script, and
			// returning true stops the WebView from showing its own dialog.
			msg.ToastMsg(message);
			result.confirm();
			return true;
		}
	}


	private void configuracionweb()
	{
		// JavaScript is enabled so page alerts reach myWebChrome, and both clients are set here
		// before onCreate loads the page.
		web.setWebChromeClient(new myWebChrome());
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new myWebClient());
		web.getSettings().setDefaultFontSize(12);
		web.setBackgroundColor(getResources().getColor(R.color.White));
		web.getSettings().setSupportZoom(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setPluginsEnabled(true);
		web.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	}

	class javaScriptFunction
	{
		public void showMsg(String message)
		{
			msg.ToastMsg(message);
		}
	}

	public void MostrarDialogo()
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.inputbox);
		final TextView text = (TextView) dialog.findViewById(R.id.txtfile);
		String saveon = context.getString(R.string.saveon);
		Button btnguardar = (Button) dialog.findViewById(R.id.guardararchivo);
		Button btncancelar = (Button) dialog.findViewById(R.id.cancelardialogo);
		btnguardar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String valor = text.getText().toString();
				// An empty name shows an error and leaves the dialog open for another try.
				if (valor.length() < 1)
				{
					msg.DialogMsg(getString(R.string.typevalue), "Error");
				} else
				{
					if (tipo.equals("xls"))
					{
						excel xls = new excel(context);
						// Builds the .xls from the converter's HTML rather than from a temporary
						// file.
						xls.escribirExcel(convertir.get_html(), valor + ".xls", getString(R.string.resconsulta));
						msg.ToastMsg(saveon + " /sdcard/" + valor + ".xls");
						enviararchivo("/sdcard/" + valor + ".xls");
						dialog.dismiss();
						text.setText("");
					}
					if (tipo.equals("csv"))
					{
						guardararchivo csv = new guardararchivo(context);
						// checarmemory returns two flags that must both be true before copying;
						// otherwise the return leaves the dialog open and nothing is shared.
						boolean[] memoriadisp = csv.checarmemory();
						if (memoriadisp[0] && memoriadisp[1])
						{
							// For example, the name ventas copies the temporary CSV to
							// /sdcard/ventas.csv, which is then announced in a toast and shared.
							csv.copiararchivo("/data/data/com.altetro.mysqlclient/temporalcsv.csv", "/sdcard/" + valor +".csv");
						} else
						{
							msg.DialogMsg("Memoria externa no disponible o solo lectura", "Error Memoria");
							return;
						}
						msg.ToastMsg(saveon + " /sdcard/" + valor + ".csv");
						enviararchivo("/sdcard/" + valor + ".csv");
						text.setText("");
						dialog.dismiss();
					}

					if (tipo.equals("html"))
					{
						// Same flow as the csv branch, but it copies the temporary HTML file that
						// the WebView shows.
						guardararchivo csv = new guardararchivo(context);
						boolean[] memoriadisp = csv.checarmemory();
						if (memoriadisp[0] && memoriadisp[1])
						{
							csv.copiararchivo("/data/data/com.altetro.mysqlclient/temporalhtml.html", "/sdcard/" + valor +".html");
						} else
						{
							msg.DialogMsg("Memoria externa no disponible o solo lectura", "Error Memoria");
							return;
						}
						msg.ToastMsg(saveon + " /sdcard/" + valor + ".html");
						enviararchivo("/sdcard/" + valor + ".html");
						text.setText("");
						dialog.dismiss();
					}
				}
			}
		});
		btncancelar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void enviararchivo(String archivo)
	{
		String send = context.getString(R.string.enviarfile);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/*");
		intent.putExtra(Intent.EXTRA_SUBJECT,"Archivo");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + archivo ));
		intent = Intent.createChooser(intent, send);
		startActivity(intent); 
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case GUARDAR_ARCHIVO:
		}
	}

}
