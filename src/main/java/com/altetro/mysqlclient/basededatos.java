/*
 * An Android screen that lets the user pick a database and a table on an open MySQL connection,
 * build or type an SQL statement, and run it. Startup loads the database list. Choosing a database
 * loads its tables, choosing a table fills the statement-type spinner, and choosing a type writes
 * a skeleton statement into the shared sql field. Query work runs on new threads that each prepare
 * a Looper, and spinner updates are posted to the main handler. Results go through the shared
 * consulta field to convertir and then to verconsulta, and closing the screen for good closes the
 * connection.
 */
package com.altetro.mysqlclient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.altetro.mysqlclient.utilities.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class basededatos extends MainActivity {
	/**
	 * bd holds the database names from getDbs. tabla holds entries such as "name (TABLA)" or "name
	 * (VISTA)", or the single marker [""] when there are no tables, and the listeners test
	 * tabla[0] for that marker.
	 */
	String[] bd, tabla;
	private Spinner dbs = null, tablas = null, consultas = null;
	private Button estructura = null, vertabla = null;
	private ImageButton ejecutar = null, limpiar = null, historialsql = null,
			avanzado = null;
	private CheckBox gquery = null;
	/**
	 * ejecutado is the affected-row count from getExec. rows is the row count shown to the user
	 * and also the maximum of the conversion progress bar.
	 */
	private int ejecutado = 0, rows = 0;
	/**
	 * The last result set, written by the query threads and read by the converting thread started
	 * after OK.
	 */
	private ResultSet consulta;
	private ArrayAdapter<String> adapterdb, adaptertable;
	private ArrayAdapter<CharSequence> adaptertipo;
	/**
	 * The conversion progress dialog. The query thread's dismiss listener checks it to tell
	 * whether the conversion is still running before quitting the thread's looper.
	 */
	public static ProgressDialog pb;
	static EditText sql = null;
	private Context context;
	private Mensajes msg;
	private datosdeconexion datosdeconexion;
	private Handler handler;
	static convertir convertir;
	/**
	 * Each action replaces this with its own progress dialog, and its thread dismisses whichever
	 * dialog is current when the work ends.
	 */
	private ProgressDialog bar;
	private modelcampos campos = null;
	/**
	 * Column descriptions from DESCRIBE, cleared before each table view and handed to viewTable
	 * through basesdedatos2.
	 */
	public static ArrayList<modelcampos> listCampos = new ArrayList<modelcampos>();
	/**
	 * Set to 1 when the 2500-row cap was applied, so that the notice toast is shown; reset to 0 on
	 * each run.
	 */
	private Integer limite = 0;
	
	/**
	 * Binds the views, builds a connection helper over Inicio's connection, and loads the database
	 * list off the main thread behind a progress dialog.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basesdedatos);
		dbs = (Spinner) findViewById(R.id.dbs);
		tablas = (Spinner) findViewById(R.id.tablas);
		consultas = (Spinner) findViewById(R.id.consultas);
		sql = (EditText) findViewById(R.id.sql);
		ejecutar = (ImageButton) findViewById(R.id.ejecutar);
		limpiar = (ImageButton) findViewById(R.id.limpiar);
		historialsql = (ImageButton) findViewById(R.id.historialsql);
		avanzado = (ImageButton) findViewById(R.id.avanzado);
		estructura = (Button) findViewById(R.id.estructura);
		vertabla = (Button) findViewById(R.id.vertabla);
		gquery = (CheckBox) findViewById(R.id.gquery);
		handler = new Handler();
		context=this;
		// Records this screen as the current activity in Inicio.
		Inicio.ACTIVIDAD = this.getClass().getName();
		msg = new Mensajes(context);
		datosdeconexion = new datosdeconexion(context,
				Inicio.datosdeconexion.getConn());
		String msg = getString(R.string.db);
		bar = ProgressDialog.show(context, msg, msg);
		Thread d = new Thread() {
			@Override
			public void run() {
				// Looper.prepare gives this worker thread a looper. It shows nothing itself, so the
				// looper is quit at the end of run and Looper.loop returns at once.
				Looper.prepare();
				datosdeconexion.obtenerdbs();
				bd = datosdeconexion.getDbs();
				// Spinners may only be changed on the main thread, so the combo is filled through
				// the handler created on it.
				handler.post(new Runnable() {
					public void run() {

						llenarcombodbs();

					}
				});
				// The listeners are attached after the database list has been requested, and the
				// progress dialog is closed once both steps are done.
				asignaraccion();
				bar.dismiss();
				Looper.myLooper().quit();
				Looper.loop();
			}

		};
		d.start();
	}

	/**
	 * Builds the table spinner from tabla and must run on the main thread. The [""] marker
	 * disables the controls and shows a toast, and any real list enables them again.
	 */
	private void llenarcombotablas() {
		adaptertable = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, tabla);
		adaptertable
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		String tables = context.getString(R.string.tabla);
		tablas.setPrompt(tables);
		tablas.setAdapter(adaptertable);
		if (tabla.length == 1 && tabla[0].equals("")) {
			habilitar(false);
			String sintablas = context.getString(R.string.sintablas);
			msg.ToastMsg(sintablas);
		} else
			habilitar(true);
	}

	/**
	 * Loads the statement types from the tipoconsulta array. Setting the adapter lets the
	 * consultas listener write a template for the selected position.
	 */
	private void llenarcomboconsulta() {
		adaptertipo = ArrayAdapter.createFromResource(context,
				R.array.tipoconsulta, android.R.layout.simple_spinner_item);
		adaptertipo
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		consultas.setAdapter(adaptertipo);
		String consulta = context.getString(R.string.consulta);
		consultas.setPrompt(consulta);
	}

	/**
	 * Does nothing when no database list was returned. Setting the adapter lets the spinner report
	 * its first item as selected, which starts the table load.
	 */
	private void llenarcombodbs() {
		if (bd != null) {
			TextView datadb = (TextView) findViewById(R.id.acercade);
			CharSequence datadbs = getString(R.string.db);
			datadb.setText(datadbs);

			adapterdb = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item, bd);
			adapterdb
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			CharSequence db = getString(R.string.db);
			dbs.setPrompt(db);
			dbs.setAdapter(adapterdb);
		}
	}

	/**
	 * Saves this class name under "actividad" in the Inicio.shared preferences, and commit writes
	 * it synchronously.
	 */
	protected void onPause() {
		super.onPause();
		SharedPreferences pref = getSharedPreferences(Inicio.shared, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("actividad", this.getClass().getName());
		editor.commit();
	}

	/**
	 * The connection is closed only when the activity is really finishing, not on a configuration
	 * change. The notification is shown only when getCerrado reports the close, and any exception
	 * is ignored.
	 */
	public void onDestroy() {

		super.onDestroy();
		if (isFinishing()) {
			try {
				datosdeconexion.cerrarConexion();
				if (datosdeconexion.getCerrado()) {

					String desconectado = context
							.getString(R.string.desconectado);
					msg.NotificationMsg(R.drawable.icon, desconectado,
							"Cliente Mysql", System.currentTimeMillis(), true);
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * The tipoconsulta spinner position less one (0 is its prompt) picks: 0 SELECT, 1 INSERT, 2 UPDATE, 3
	 * DELETE, and any other value SELECT. "WHERE 1=1" lets conditions be added with AND. The table
	 * name is quoted with backticks.
	 */
	private void ponerdatosenquery(int i, String tablaseleccionada) {
		switch (i) {
		case 0:
			sql.setText("SELECT *\nFROM `" + tablaseleccionada + "`\nWHERE 1=1");
			break;
		case 1:
			sql.setText("INSERT INTO `" + tablaseleccionada + "`( )\nVALUES( )");
			break;
		case 2:
			sql.setText("UPDATE `" + tablaseleccionada
					+ "`\nSET \nWHERE 1=1");
			break;
		case 3:
			sql.setText("DELETE FROM `" + tablaseleccionada
					+ "`\nWHERE 1=1");
			break;
		default:
			sql.setText("SELECT *\nFROM `" + tablaseleccionada + "`\nWHERE 1=1");
		}
	}

	public void guardarconexion() {
		// With "save query" ticked, the statement is appended to filesql, where sqls reads the
		// statements separated by ';'.
		if (gquery.isChecked()) {
			try {
				// The file is opened in append mode, so each saved statement adds to the history
				// and the bytes use the platform default charset.
				FileOutputStream fo = new FileOutputStream(principal.filesql, true);
				fo.write((sql.getText().toString().trim() + ";").getBytes());
				fo.close();
			} catch (IOException e) {
				msg.DialogMsg("" + e, "IOException");
			}
		}
	}

	/**
	 * Attaches the listeners that chain database, table and statement-type selection and run each
	 * button's work.
	 */
	public void asignaraccion() {

		dbs.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				final String dbselected = parent.getItemAtPosition(position)
						.toString().trim();
				CharSequence msg = getString(R.string.tabla);
				bar = ProgressDialog.show(context, msg, msg);
				Thread d = new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						// The table list is fetched first, and then usardb switches the connection
						// to the chosen database, so later unqualified statements run against it.
						datosdeconexion.consultarTablas(dbselected);
						tabla = datosdeconexion.getTablas();
						// "name|TABLA" becomes "name (TABLA)", and no tables becomes [""].
						if (tabla == null)
							tabla = new String[] { "" };
						for (int t = 0; t < tabla.length; t++)
							tabla[t] = tabla[t].replaceAll("\\|(TABLA|VISTA)$", " ($1)");
						datosdeconexion.usardb(dbselected);
						handler.post(new Runnable() {
							public void run() {

								llenarcombotablas();
							}
						});
						bar.dismiss();
						Looper.myLooper().quit();
						Looper.loop();
					}

				};
				d.start();

			}

			public void onNothingSelected(AdapterView<?> parent) {
				String sinbd = context.getString(R.string.sinbd);
				msg.ToastMsg(sinbd);
			}
		});
		tablas.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Without real tables, no statement types are offered.
				if (!tabla[0].equals(""))
					llenarcomboconsulta();

			}

			public void onNothingSelected(AdapterView<?> parent) {
				String notabla = context.getString(R.string.notabla);
				msg.ToastMsg(notabla);
			}
		});
		consultas.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (!tabla[0].equals("")) {
					String tablaseleccionada = "";
					// This local tabla shadows the field and holds the words of the selected
					// spinner entry.
					String[] tabla = tablas
							.getItemAtPosition(
									tablas.getSelectedItemPosition())
							.toString().trim().split(" ");

					// Rejoins every word except the last, which is the "(TABLA)" or "(VISTA)" tag,
					// so "my table (TABLA)" gives "my table".
					int i = 0, longitud = tabla.length;
					while (i < longitud - 1) {
						tablaseleccionada += tabla[i] + " ";
						i++;
					}
					tablaseleccionada = tablaseleccionada.trim();
					// Only tables get the chosen template; a view always gets a plain SELECT with
					// no WHERE, whatever type was picked.
					if (tabla[tabla.length - 1].equals("(TABLA)")) {

						// Position 0 of tipoconsulta is the prompt.
						ponerdatosenquery(position - 1, tablaseleccionada);
						sql.setEnabled(true);
					} else {
						sql.setText("SELECT *\nFROM `" + tablaseleccionada + "`");
						sql.setEnabled(true);
					}

				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		ejecutar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sql.length() > 0) {
					// The statement type is the first word, up to a space or line break, compared
					// case-insensitively. Only SELECT, DESCRIBE and SHOW take the result-set path.
					// Everything else goes through ejecutarquery and reports an affected-row
					// count.
					String d[] = sql.getText().toString().trim().split("\\s+");
					// split on \s+ after trim means leading spaces or line breaks never give an
					// empty first word.
					final String tipo = d[0].trim();
					limite=0;
					if (tipo.toUpperCase().equals("SELECT")
							|| tipo.toUpperCase().equals("DESCRIBE")
							|| tipo.toUpperCase().equals("SHOW")) {

						String consulting = context
								.getString(R.string.consulting);
						String queryprocess = context
								.getString(R.string.queryprocess);
						bar = ProgressDialog.show(context, consulting,
								queryprocess);

						// The result-set path runs on its own looper thread, because the
						// confirmation dialog is created here and needs this looper to run.
						Thread a = new Thread() {
							public void run() {
								Looper.prepare();
								// Kept so that dialog listeners can end this thread's loop later.
								final Looper hilo = Looper.myLooper();
								rows = 0;
								int posicion = 0;
								int posicionlimite=0;
								String querytotal = "";
								if (tipo.toUpperCase().equals("SELECT")) {
									// The first FROM in the upper-cased text gives an index that
									// is reused on the typed text, so the count query keeps the
									// user's casing.
									posicion = sql
											.getText().toString().toUpperCase()
											.trim().indexOf("FROM");
									posicionlimite= sql
											.getText().toString().toUpperCase()
											.trim().indexOf("LIMIT");
									// A row count is prepared only when the SELECT has a FROM and
									// no LIMIT. indexOf returns -1 when LIMIT is absent. FROM
									// can't sit at 0, because the text starts with SELECT. The
									// select list is swapped for COUNT(*), keeping the text from
									// FROM onwards as typed, so "select a from t where x=1"
									// becomes "SELECT COUNT(*) AS cantidad from t where x=1".
									if (posicion > 0 && posicionlimite <=0) {
										querytotal = "SELECT COUNT(*) AS cantidad "
												+ sql.getText()
														.toString()
														.trim()
														.substring(posicion);

									}

									// The count runs as its own query. If reading cantidad fails,
									// rows stays 0 and the cursor count below is used instead.
									if (!querytotal.equals("")) {
										datosdeconexion
												.consultarquery(querytotal);
										consulta = datosdeconexion
												.getConsulta();
										rows = 0;
										try {
											consulta.first();
											rows = consulta.getInt("cantidad");
										} catch (Exception e) {
										}
									}
								}
								// Queries without their own LIMIT are capped at 2500 rows
								if(posicion>0 && posicionlimite<=0)
								{
									
									// Above 2500 counted rows, the query reruns with " LIMIT 2500"
									// appended in place of any final ';'. rows is set to 2500 to match
									// the capped result, and limite=1 triggers the notice toast. For example, a count
									// of 10000 gives rows=2500.
									if (rows>2500)	{
										limite=1;
										rows=2500;
										datosdeconexion.consultarquery(sql
												.getText().toString().trim().replaceFirst(";$", "")+" LIMIT 2500");
										
									}
									else
									{
										datosdeconexion.consultarquery(sql.getText()
												.toString().trim());
									}
								}
								else
								datosdeconexion.consultarquery(sql.getText()
										.toString().trim());
								// For DESCRIBE and SHOW, posicion stays 0, so the statement ran
								// unchanged in the else branch above.
								consulta = datosdeconexion.getConsulta();

								if (consulta != null) {
									try {
										// When no count was taken, or it came out 0, rows is found
										// by moving to the last row and reading its number, for
										// example 42 for 42 rows; beforeFirst then rewinds so the
										// conversion starts at the first row.
										if (rows == 0)

											rows = (consulta.last()) ? consulta
													.getRow() : 0;

										consulta.beforeFirst();
									} catch (SQLException e) {
									}

									// The statement is saved to the history only when it returned
									// a result set.
									guardarconexion();
									bar.dismiss();
									
									if (limite==1){
										msg.ToastMsg(getString(R.string.Limite));
									}
									
									// Tells the user how many rows will be processed before the
									// slower HTML conversion starts.
									final String msg = getString(R.string.procesar)
											+ " " + rows+" "+getString(R.string.procesar1);
									final String title = getString(R.string.consulta);
									AlertDialog.Builder builder = new AlertDialog.Builder(
											context);
									builder.setIcon(R.drawable.icon);
									builder.setTitle(title);
									builder.setMessage(msg);
									builder.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// The progress bar runs from 0 to rows. Its
													// dismissal quits the query thread's looper, so that
													// thread ends once the conversion finishes.
													pb = new MyProgressDialog(
															context);

													pb.setMax(rows);
													pb.setCancelable(false);
													pb.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
													pb.setProgress(0);
													pb.setTitle(consulting);
													pb.setMessage(queryprocess);
													pb.setOnDismissListener(new DialogInterface.OnDismissListener() {
														public void onDismiss(DialogInterface d) {
															hilo.quit();
														}
													});
													pb.show();
													// Converts the result to HTML with progress, closes
													// the result set, and opens verconsulta. The db and
													// table extras come from the spinners, not from the
													// statement text.
													Thread b = new Thread() {
														public void run() {
															Looper.prepare();
															convertir = new convertir(context);
															convertir.pasarahtml(consulta, pb);
															try {
																consulta.close();
															} catch (Exception e) {
															}

															Intent abrirconsulta = new Intent(
																	context,
																	verconsulta.class);
															abrirconsulta
																	.putExtra(
																			"db",
																			dbs.getItemAtPosition(
																					dbs.getSelectedItemPosition())
																					.toString()
																					.trim());
															abrirconsulta
																	.putExtra(
																			"table",
																			tablas.getItemAtPosition(
																					tablas.getSelectedItemPosition())
																					.toString()
																					.trim());
															startActivity(abrirconsulta);

															pb.dismiss();
															Looper.myLooper().quit();
															Looper.loop();

														}
													};
													b.start();

												}
											});
									// Cancel does nothing itself; the dialog's dismiss listener
									// then ends the thread.
									builder.setNegativeButton(R.string.cancelar,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
												}
											});
									AlertDialog dialog = builder.create();
									// The dialog belongs to this thread: its looper ends when the dialog closes,
									// or after OK when the progress dialog closes.
									dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										public void onDismiss(DialogInterface d) {
											if (pb == null || !pb.isShowing())
												hilo.quit();
										}
									});
									dialog.show();
								} else {
									// With no result set, the thread quits its looper at once and
									// no dialog is shown.
									bar.dismiss();
									hilo.quit();
								}
								// Blocks until one of the quit calls runs. On the no-result branch
								// quit already ran, so loop returns at once.
								Looper.loop();
							}

						};
						a.start();
					} else {
						String execute = context.getString(R.string.execute);
						String executeconsulta = context
								.getString(R.string.executeconsulta);
						bar = ProgressDialog.show(context, execute,
								executeconsulta);

						// Other statements report only an affected-row count. A count of 0 shows
						// the no-rows message and the statement is not saved to the history.
						Thread c = new Thread() {
							@Override
							public void run() {
								Looper.prepare();
								datosdeconexion.ejecutarquery(sql.getText()
										.toString().trim());
								ejecutado = datosdeconexion.getExec();
								bar.dismiss();
								if (ejecutado != 0) {
									String affected = context
											.getString(R.string.affected);
									String registros = context
											.getString(R.string.registros);
									String ejecutar = context
											.getString(R.string.ejecutar);
									msg.DialogMsg(affected + " " + ejecutado
											+ " " + registros, ejecutar);
									guardarconexion();

									
								} else {
									String noaffected = context
											.getString(R.string.noaffected);
									String info = context
											.getString(R.string.info);
									msg.DialogMsg(noaffected, info);
								}
								Looper.myLooper().quit();
								Looper.loop();
							}

						};
						c.start();
					}
				} else {
					String emptyquery = context.getString(R.string.emptyquery);
					msg.DialogMsg(emptyquery, "Error");
				}

			}
		});

		// Runs DESCRIBE on the selected table (its name rebuilt as in the consultas listener) and
		// shows the result through convertir and verconsulta, using bar as the progress dialog.
		estructura.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] tabla = tablas
						.getItemAtPosition(tablas.getSelectedItemPosition())
						.toString().trim().split(" ");
				String tablaseleccionada = "";
				int i = 0;
				int longitud = tabla.length;

				while (i < longitud - 1) {
					tablaseleccionada += tabla[i] + " ";
					i++;
				}
				tablaseleccionada = tablaseleccionada.trim();
				final String nombretabla = tablaseleccionada;
				String design = context.getString(R.string.design);
				String estructure = context.getString(R.string.structure);
				bar = ProgressDialog.show(context, design, estructure);
				Thread z = new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						String c = "DESCRIBE `" + nombretabla + "`";
						datosdeconexion.consultarquery(c);
						consulta = datosdeconexion.getConsulta();

						if (consulta != null) {
							convertir = new convertir(context);
							convertir.pasarahtml(consulta, bar);
							Intent abrirestructura = new Intent(context,
									verconsulta.class);
							abrirestructura.putExtra("db", dbs
									.getItemAtPosition(
											dbs.getSelectedItemPosition())
									.toString().trim());
							abrirestructura.putExtra(
									"table",
									tablas.getItemAtPosition(
											tablas.getSelectedItemPosition())
											.toString().trim());
							startActivity(abrirestructura);

						}
						// Dismissed whether or not DESCRIBE returned a result.
						bar.dismiss();
						Looper.myLooper().quit();
						Looper.loop();
					}
				};
				z.start();
			}
		});
		// Opens Advanced with the current statement, the database and the table name, which is
		// passed under the "columna" key.
		avanzado.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final String dbselected = dbs
						.getItemAtPosition(dbs.getSelectedItemPosition())
						.toString().trim();

				final String tabla[] = tablas
						.getItemAtPosition(tablas.getSelectedItemPosition())
						.toString().trim().split(" ");
				String tablaseleccionada = "";
				int i = 0;
				int longitud = tabla.length;

				while (i < longitud - 1) {
					tablaseleccionada += tabla[i] + " ";
					i++;
				}
				tablaseleccionada = tablaseleccionada.trim();
				final String nombretabla = tablaseleccionada;
				Intent abriravanzado = new Intent(context, Advanced.class);
				abriravanzado.putExtra("sql", sql.getText().toString().trim());
				abriravanzado.putExtra("db", dbselected);
				abriravanzado.putExtra("columna", nombretabla);
				startActivity(abriravanzado);
			}
		});
		// Asks for confirmation before clearing the statement field.
		limpiar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(context);
				adb.setTitle(R.string.consulta)
						.setMessage(R.string.deletesql)
						.setPositiveButton(R.string.si,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										sql.setText("");
									}

								}).setNegativeButton(R.string.no, null);
				adb.create();
				adb.show();

			}
		});
		// Opens sqls, which reads the statements saved by guardarconexion.
		historialsql.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent abrirsql = new Intent(context, sqls.class);
				startActivity(abrirsql);

			}
		});
		// Reads the table's columns with DESCRIBE into listCampos and opens viewTable for the
		// table.
		vertabla.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String tabla[] = tablas
						.getItemAtPosition(tablas.getSelectedItemPosition())
						.toString().trim().split(" ");
				String tablaseleccionada = "";
				int i = 0;
				int longitud = tabla.length;
				while (i < longitud - 1) {
					tablaseleccionada += tabla[i] + " ";
					i++;
				}
				tablaseleccionada = tablaseleccionada.trim();
				final String nombretabla = tablaseleccionada;
				// Cleared first so that columns from an earlier table do not carry over.
				listCampos.clear();
				String vtabla = context.getString(R.string.vertabla);
				bar = ProgressDialog.show(context, vtabla, vtabla);
				Thread y = new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						String c = "DESCRIBE `" + nombretabla + "`";
						datosdeconexion.consultarquery(c);
						consulta = datosdeconexion.getConsulta();
						if (consulta != null) {
							try {
								consulta.beforeFirst();
								while (consulta.next()) {
									// Each DESCRIBE row becomes one modelcampos holding Field,
									// Type, Null, Key, Default and Extra, in that order.
									campos = new modelcampos(
											consulta.getString("Field"),
											consulta.getString("Type"),
											consulta.getString("Null"),
											consulta.getString("Key"),
											consulta.getString("Default"),
											consulta.getString("Extra"));
									listCampos.add(campos);
								}
								// viewTable reads the columns from basesdedatos2.listCampos.
								basesdedatos2.listCampos = listCampos;
								Intent abrirtabla = new Intent(context,
										viewTable.class);
								abrirtabla.putExtra("tabla", nombretabla);
								startActivity(abrirtabla);
							} catch (Exception e) {
								// Any failure while reading the rows or starting viewTable is
								// shown as a dialog, and the progress dialog is still dismissed
								// below.
								msg.DialogMsg("" + e, "Exception");

							}
						}
						bar.dismiss();
						Looper.myLooper().quit();
						Looper.loop();

					};
				};

				y.start();
			}

		});

	}

	/**
	 * Turns the table-dependent controls on or off together. The dbs spinner and avanzado are not
	 * changed here.
	 */
	public void habilitar(boolean b) {
		tablas.setEnabled(b);
		consultas.setEnabled(b);
		sql.setEnabled(b);
		ejecutar.setEnabled(b);
		estructura.setEnabled(b);
		limpiar.setEnabled(b);
		historialsql.setEnabled(b);
		vertabla.setEnabled(b);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Adds the menudb items to the menu.
		new MenuInflater(context).inflate(R.menu.menudb, menu);
		return (true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		// Finishing here makes isFinishing true in onDestroy, which closes the connection.
		case R.id.dx:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);

		}
	}

}
