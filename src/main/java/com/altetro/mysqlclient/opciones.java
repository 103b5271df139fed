/*
 * Preference screen that backs up and restores two app data files, datasql.txt and data.txt in the
 * app's private folder, to a .altetro folder on external storage. onCreate resolves and creates
 * that folder, then asignaraccion attaches four click handlers. The two save handlers copy a file
 * out only when it exists and is non-empty. The two restore handlers copy the backup back whenever
 * it exists. Every copy goes through guardararchivo.copiararchivo, and every outcome is reported
 * in a dialog titled by respaldotitle.
 */
package com.altetro.mysqlclient;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;

import com.altetro.mysqlclient.utilities.MainPreferenceActivity;

import java.io.File;
import java.io.IOException;

public class opciones extends MainPreferenceActivity{

	private Context context;
	
	private Mensajes msg;
	private Preference guardarsql;
	private Preference guardarconn;
	private Preference restaurarsql;
	private Preference restaurarconn;
	private String sqlfile;
	private String connfile;
	private guardararchivo archivo;
	private String dir="";


	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		addPreferencesFromResource(R.xml.opciones);
		//obteniendo el contexto
		context=this;
		msg=new Mensajes(context);
		archivo=new guardararchivo(context);
		guardarsql=findPreference("savesql");
		guardarconn=findPreference("saveconn");
		restaurarsql=findPreference("restoresql");
		restaurarconn=findPreference("restoreconn");
		
		
		// getName keeps only the bare file name, so the backup path is built as dir plus that
		// name.
		sqlfile=new File("/data/data/com.altetro.mysqlclient/datasql.txt").getName();
		connfile=new File("/data/data/com.altetro.mysqlclient/data.txt").getName();
		
		// If the storage path cannot be resolved, the IOException is ignored and dir stays "",
		// leaving the backup paths as bare file names.
		try {
			dir=Environment.getExternalStorageDirectory().getCanonicalPath();
			// The trailing slash is needed because file names are appended without a separator.
			dir=dir+"/.altetro/";
			File directorio = new File(dir);
			if(!directorio.exists()){
				directorio.mkdirs();
			}
		} catch (IOException e) {
			
		}
		
		asignaraccion();
	}

	//funcion para asignar acciones
	private void asignaraccion(){

		//al hacer clic en guardar sql
		guardarsql.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				File sql=new File("/data/data/com.altetro.mysqlclient/datasql.txt");
				String sqlsaved= getString(R.string.sqlsaved);
				String nosqlsaved = getString(R.string.nosqlsaved);

				if(sql.exists()){
					if(sql.length()>0){

							// The success message is shown regardless of the copy result, because
							// copiararchivo reports its own errors and returns no status; a failed
							// copy shows both dialogs.
							archivo.copiararchivo("/data/data/com.altetro.mysqlclient/datasql.txt", dir+sqlfile);
							msg.DialogMsg(sqlsaved,getString(R.string.respaldotitle));
					}else{
						msg.DialogMsg(nosqlsaved,getString(R.string.respaldotitle));
					}
				}else{
					msg.DialogMsg(nosqlsaved,getString(R.string.respaldotitle));
				}

				// Returning true marks the click as handled.
				return true;
			}
		});

		//al hacer clic en guardar conexiones
		guardarconn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				File conn=new File("/data/data/com.altetro.mysqlclient/data.txt");
				String connsaved = getString(R.string.connsaved);
				String noconnsaved = getString(R.string.noconnsaved);

				if(conn.exists()){
					if(conn.length()>0){
							archivo.copiararchivo("/data/data/com.altetro.mysqlclient/data.txt", dir+connfile);

							msg.DialogMsg(connsaved,getString(R.string.respaldotitle));
					}else{
						msg.DialogMsg(noconnsaved,getString(R.string.respaldotitle));
					}
				}else{
					msg.DialogMsg(noconnsaved,getString(R.string.respaldotitle));
				}
				return true;
			}
		});

		//restaurar SQL
		restaurarsql.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				File sql=new File(dir+sqlfile);

				String sqlrestored= getString(R.string.sqlrestored);
				String nosqlrestored= getString(R.string.nosqlrestored);

				// Restore checks only that the backup exists, not its length, so an empty backup
				// replaces the current file with an empty one.
				if(sql.exists()){
					archivo.copiararchivo(dir+sqlfile,"/data/data/com.altetro.mysqlclient/datasql.txt");
					msg.DialogMsg(sqlrestored,getString(R.string.respaldotitle));
				}else{
					msg.DialogMsg(nosqlrestored,getString(R.string.respaldotitle));
				}

				return true;
			}
		});

		//restaurar conexiones si existe el respaldo
		restaurarconn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				File conn = new File(dir + connfile);
				String connrestored = getString(R.string.connrestored);
				String noconnrestored = getString(R.string.noconnrestored);
				if (conn.exists()) {
					// The same rule applies here: any existing backup, even an empty one,
					// overwrites data.txt.
					archivo.copiararchivo(dir + connfile, "/data/data/com.altetro.mysqlclient/data.txt");
					msg.DialogMsg(connrestored, getString(R.string.respaldotitle));
				} else {
					msg.DialogMsg(noconnrestored, getString(R.string.respaldotitle));
				}
				return true;
			}
		});

	}

}
