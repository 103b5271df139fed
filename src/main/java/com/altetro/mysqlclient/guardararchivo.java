/*
 * Groups the file helpers used by the app: writing a string to the app's private data folder or to
 * the external storage root, copying a file, and reporting the external storage state. Failures
 * are caught and shown through a Mensajes dialog rather than thrown. The write methods return true
 * only after the data is written and the stream closed, and return false otherwise.
 */
package com.altetro.mysqlclient;

import android.content.Context;
import android.os.Environment;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class guardararchivo {

	private Mensajes msg;
	private Context context;
	
	public guardararchivo(Context context){
		msg=new Mensajes(context);
	}
	
	public boolean guardararchivolocal(String file,String data){
		
		try{
			
			String nombre=file;
			String ruta="/data/data/com.altetro.mysqlclient/";
			ruta=ruta+nombre;
			// FileOutputStream without append truncates an existing file, so each call replaces
			// its whole content.
			FileOutputStream fos=new FileOutputStream(ruta);
			fos.write(data.getBytes());
			fos.close();
			return true;
		}catch(Exception e){
			
			msg.DialogMsg(e.getMessage(),"Error");
		}
		
		return false;
	}
	
 
	/**
	 * Returns {available, writable}: mounted gives {true, true}, mounted read-only gives {true,
	 * false}, and any other state gives {false, false}.
	 */
	public boolean[] checarmemory(){
		 
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    
			// Leemos y escribimos a memoria externa
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		   
			// Solo leemos a la memoria externa
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} else {
		    // Ni de lectura ni de escritura 
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		boolean res[]={mExternalStorageAvailable,mExternalStorageWriteable};
		
		return res;
	}
	
	
	//Funcion para guardar informacion en archivos
	public boolean guardararchivomemory(String file,String data){
		//chequando memoria
		boolean res[]=checarmemory();
		
		if(res[0] && res[1]){
			try{
				//obteniendo ruta del ditectorio principal
				String ruta= Environment.getExternalStorageDirectory().getCanonicalPath();
				
				ruta=ruta+"/"+ file;
				FileOutputStream fos=new FileOutputStream(ruta);
				fos.write(data.getBytes());
				fos.close();
				return true;
			}catch(Exception e){
				//imprimir error
				msg.DialogMsg(e.getMessage(),"Error");
			}
		}else{
			// A card that is read-only or absent is reported to the user and the method returns
			// false.
			msg.DialogMsg("Memoria externa no disponible o solo lectura", "Error Memoria");
		}
		return false;
	}
	
	/**
	 * Errors are shown in a dialog, but the method returns nothing, so callers cannot tell whether
	 * the copy succeeded.
	 */
	public void copiararchivo(String fileo,String filed){
		
		try{
			FileInputStream in = new FileInputStream(fileo);
			FileOutputStream out = new FileOutputStream(filed);

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file, and the last chunk is usually shorter, so only len
			// bytes are written: a 2500-byte file copies as 1024, 1024 and 452.
			while ((len = in.read(buf)) != -1){
			  out.write(buf, 0, len);
			}
			in.close();
			out.close();
			
			
		}catch(Exception e){
			msg.DialogMsg(e.getMessage(),"Error");
		}
		
		
	}
}
