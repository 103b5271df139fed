/*
 * Activity that lists saved SQL queries stored through QueriesModel, newest first, and filters
 * them by name as the user types. Tapping a row opens a quick-action menu. From there the query
 * can be deleted after confirmation, or returned to the caller as the "query" extra with result
 * code SQLQUERY. A popup menu backs up all queries into one ';'-separated file under .altetro on
 * external storage and restores them from it. Each restored piece is added as a new record. After
 * every change llenarlista rebuilds the adapter and posts it to the list view.
 */
package com.altetro.mysqlclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altetro.mysqlclient.models.QueriesModel;
import com.altetro.mysqlclient.utilities.ActionItem;
import com.altetro.mysqlclient.utilities.MainActivity;
import com.altetro.mysqlclient.utilities.QuickAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import pl.briletia.androyiid.DbCriteria;
import pl.briletia.androyiid.base.Cache;

public class Queries extends MainActivity {
	private Mensajes msg;
	private Class<?> activity;
	private dimension dim = null;
	private Handler handler;
	private ProgressDialog bar;
	private AutoCompleteTextView buscar;
	private LayoutInflater inflater;
	private PopupWindow pw;
	private ImageButton btnmenu;
	private ListView lstQueries;
	private ImageButton cancelar;
	private ImageButton aceptar;
	private View popupView;
	/**
	 * Set by the row click listener just before the quick-action menu is shown; the menu handler
	 * reads it.
	 */
	ListaQueries queryselected;
	QuickAction action;
	private ListaQueriesAdapter adapter;
	/**
	 * Replaced with a new list on each reload rather than cleared, so the previous adapter keeps
	 * its own list.
	 */
	ArrayList<ListaQueries> listaacargar = new ArrayList<ListaQueries>();
	/**
	 * Used as the result code passed to setResult, not as a request code.
	 */
	final int SQLQUERY = 1; // Identificador de la actividad secundaria para
							// saber que informacion se espera de esa
	// actividad cuando esta finalice su ejecucion
	private Context context;
	private conectarmysql mysql;
	/**
	 * Relative to .altetro/ on external storage; backup writes it and restore reads it.
	 */
	private String filesql = "datasql.txt";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.queries);
		context = this;
		// Records in Inicio.ACTIVIDAD the class name of the activity now in front.
		Inicio.ACTIVIDAD = this.getClass().getName();
		msg = new Mensajes(context);
		dim = new dimension(context);
		mysql = new conectarmysql(context);
		handler = new Handler();
		buscar = (AutoCompleteTextView) findViewById(R.id.searchqueries);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		lstQueries = (ListView) findViewById(R.id.listaqueries);
		// Inflated once here; each showPopup call puts this same view into a new PopupWindow.
		popupView = inflater.inflate(R.layout.menuqueries, null, false);
		btnmenu = (ImageButton) findViewById(R.id.btnmenu);
		asignaraccion();
		llenarlista();
	}

	public void showPopup(View view) {
		// RespaldarQuery and RestaurarQuery dismiss pw, so they expect this popup to have been
		// shown first, as they are its menu actions.
		pw = new PopupWindow(this.context);
		pw.setTouchable(true);
		pw.setFocusable(true);
		pw.setOutsideTouchable(true);
		pw.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				// A touch outside the popup closes it and is consumed.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pw.dismiss();
					handled = true;
				}
				return handled;
			}
		});
		pw.setWidth(LayoutParams.WRAP_CONTENT);
		pw.setHeight(LayoutParams.WRAP_CONTENT);
		pw.setOutsideTouchable(false);
		pw.setContentView(popupView);
		// Anchored at the top right corner, 75 dp down, converted to pixels by dim.diptopx.
		pw.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0,
				dim.diptopx(75));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Any failure here, including bar being null, is ignored so the state is still saved.
			bar.dismiss();
		} catch (Exception ex) {
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so on first start the list is loaded both here and in onCreate.
		llenarlista();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void RespaldarQuery(View view) {
		pw.dismiss();
		// las consultas guardadas, separadas por ';', como las leen Inicio.Importar y opciones
		StringBuilder texto = new StringBuilder();
		// Oldest first by Id, so a restore recreates the records in their original order.
		List<QueriesModel> registros = QueriesModel.model().findAll(
				new DbCriteria().setOrder("Id asc"));
		for (QueriesModel item : registros) {
			// Each query is followed by ";\n"; for example, "SELECT 1" and "SELECT 2" give "SELECT
			// 1;\nSELECT 2;\n".
			texto.append(item.query + ";\n");
		}
		// The toast appears only when the save reports success; a failed save shows nothing here.
		if (new guardararchivo(context).guardararchivomemory(".altetro/" + filesql,
				texto.toString())) {
			msg.ToastMsg(getString(R.string.backupcomplete));
		}
		llenarlista();
	}

	public void RestaurarQuery(View view) {
		pw.dismiss();
		try {
			File file = new File(Environment.getExternalStorageDirectory()
					.getCanonicalPath() + "/.altetro/" + filesql);
			if (file.exists() == false) {
				msg.ToastMsg(getString(R.string.nosqlrestored));
			} else {
				// como Inicio.Importar: se une el archivo y se separa por ';'
				BufferedReader br = new BufferedReader(new FileReader(file));
				StringBuilder textocompleto = new StringBuilder();
				String linea;
				while ((linea = br.readLine()) != null) {
					textocompleto.append(linea + "\n");
				}
				br.close();
				// Every ';' splits, so a saved query containing ';' comes back as several records.
				// Trace: "SELECT 1;\nSELECT 2;" splits into "SELECT 1" and "\nSELECT 2", and the
				// trailing empty piece is dropped by split.
				String[] datos = textocompleto.toString().trim().split(";");
				// Counts only non-empty pieces, naming them with the consulta string plus 1, 2 and
				// so on. Records are added, not replaced, so restoring twice duplicates them.
				int i = 1;
				for (String query : datos) {
					if (query.trim().length() > 0) {
						QueriesModel registro = new QueriesModel();
						registro.nombre = getString(R.string.consulta) + i;
						registro.query = query.trim();
						registro.save();
						i++;
					}
				}
				msg.ToastMsg(getString(R.string.restorecomplete));
			}
		} catch (Exception ex) {
			// Any read error is shown in a dialog, and the list is still reloaded afterwards.
			msg.DialogMsg(ex.getMessage(), getString(R.string.error));
		}
		llenarlista();
	}

	public void querygoback(View view) {
		finish();
	}

	public void asignaraccion() {
		btnmenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopup(v);
			}
		});
		buscar.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filtrarlista(s);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		action = new QuickAction(context);
		ActionItem iEliminar = new ActionItem(getResources().getDrawable(
				R.drawable.ic_action_discard));
		iEliminar.setTitle(getString(R.string.eliminar));
		ActionItem iAceptar = new ActionItem(getResources().getDrawable(
				R.drawable.ic_action_forward));
		iAceptar.setTitle(getString(R.string.seleccionar));
		action.addActionItem(iEliminar);
		action.addActionItem(iAceptar);
		action.setAnimStyle(4);
		action.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(int pos) {
				// pos follows the order of addActionItem: 0 is delete and 1 is select.
				String query = queryselected.getQuery();
				// Final so the confirm button's listener can use it after this method returns.
				final int id = queryselected.getId();
				switch (pos) {
				case 0: // Eliminar
					try {
						final Dialog dialog = new Dialog(context);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog
								.setContentView(R.layout.textviewbox);
						TextView text = (TextView) dialog
								.findViewById(R.id.textview);
						TextView titulo = (TextView) dialog
								.findViewById(R.id.titulodialogo);
						text.setText(getString(R.string.deletesql));
						titulo.setText(getString(R.string.consulta));
						final Button btnguardar = (Button) dialog
								.findViewById(R.id.btnok);
						final Button btncancelar = (Button) dialog
								.findViewById(R.id.cancelardialogo);
						btnguardar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// eliminarlainformacion
								if (eliminarconsulta(id)) {
									// Reloads only when the deletion succeeded; eliminarconsulta
									// shows its own error dialog otherwise. The dialog closes in
									// both cases.
									llenarlista();
								}
								dialog.dismiss();
							}
						});
						btncancelar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					} catch (Exception ex) {
						msg.DialogMsg(ex.getMessage(),
								getString(R.string.error));
					}
					break;
				case 1:// Seleccionar
					try {
						// Este funcionara para seleccionar la query con la que
						// se vaya a trabaar
						Intent intent = new Intent();
						intent.putExtra("query", query);
						// The caller receives SQLQUERY as the result code and the query text under
						// "query" once this activity finishes.
						setResult(SQLQUERY, intent);
						finish();
					} catch (Exception ex) {
						msg.DialogMsg(ex.getMessage(),
								getString(R.string.error));
					}
					break;
				default:
					break;
				}

			}
		});
		lstQueries.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Obtenemos la consulta clickeada
				queryselected = adapter.getItem(position);
				// queryselected must be set before the menu shows, because its item handler reads
				// it.
				action.show(view);
			}
		});
	}

	public boolean eliminarconsulta(int id) {
		boolean resultado = true;
		try {
			QueriesModel query = QueriesModel.model().find(
					new DbCriteria().addCondition("id", id + ""));
			if (query != null) {
				query.delete();
				query.save();
			} else {
				// With no matching record, the thrown message reaches the catch below, which shows
				// it in a dialog and returns false.
				resultado = false;
				throw new Exception("No existe el query");
			}
		} catch (Exception ex) {
			msg.DialogMsg(ex.getMessage(), getString(R.string.error));
			resultado = false;
		}
		return resultado;
	}

	public void filtrarlista(CharSequence search) {
		Cache.clear();
		listaacargar = new ArrayList<ListaQueries>();
		String filter = String.valueOf(search);
		List<QueriesModel> registros = null;
		// A blank or whitespace-only filter lists every record; otherwise a like condition on
		// nombre is applied.
		if (filter.trim().length() > 0) {
			registros = QueriesModel.model().findAll(
					new DbCriteria().addLikeCondition("nombre", filter)
							.setOrder("Id desc"));
		} else {
			registros = QueriesModel.model().findAll(
					new DbCriteria().setOrder("Id desc"));
		}

		for (QueriesModel item : registros) {
			listaacargar.add(new ListaQueries(item.getId().intValue(),
					item.nombre, item.query));
		}
		adapter = new ListaQueriesAdapter(listaacargar, context);
		// Posted to the handler created in onCreate on the main thread, so the list view is
		// updated there after the current callback ends.
		handler.post(new Runnable() {
			@Override
			public void run() {
				lstQueries.setAdapter(adapter);
			}
		});

	}

	/**
	 * Same as filtrarlista with an empty filter; it ignores the text in buscar, so a reload shows
	 * all queries even while a filter is typed.
	 */
	public void llenarlista() {
		Cache.clear();
		listaacargar = new ArrayList<ListaQueries>();
		List<QueriesModel> registros = QueriesModel.model().findAll(
				new DbCriteria().setOrder("Id desc"));
		for (QueriesModel item : registros) {
			listaacargar.add(new ListaQueries(item.getId().intValue(),
					item.nombre, item.query));

		}

		adapter = new ListaQueriesAdapter(listaacargar, context);
		handler.post(new Runnable() {
			@Override
			public void run() {
				lstQueries.setAdapter(adapter);
			}
		});
	}
}
