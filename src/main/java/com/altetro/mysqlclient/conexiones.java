/*
 * List screen of connections read from data.txt in the app's data directory, one entry per line in
 * the form servidor;puerto;usuario;password. onCreate loads the lines through obtenerarchivo into
 * archivo, which ItemsAdapter shows as user@server:port rows. Tapping a row copies its fields into
 * the static fields of principal and closes the screen. A long press asks to delete that line and
 * rewrites the file from the remaining items, and the options menu asks to delete every line, so
 * these handlers keep the adapter's list and the file in step.
 */
package com.altetro.mysqlclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class conexiones extends ListActivity{
	
	private Context context;
	/**
	 * Holds each file line with its newline restored, so the lines can be written back unchanged
	 * when one is deleted.
	 */
	private ArrayList<String> archivo =  null;
    private ItemsAdapter adapter;
    /**
     * Fields of the last tapped row, split on semicolons by clickconexion.
     */
    private String[] datos;
    /**
     * Set to this activity at the end of onCreate so the row click handler can close it.
     */
    private Activity act;
    private Mensajes msg;
    
    public void onCreate(Bundle b){
    super.onCreate(b);
    this.context = this;
	msg = new Mensajes(context);
    archivo =  new ArrayList<String>();
       
    // The adapter exists even for an empty list, so that the menu's delete-all finds it.
    boolean hayDatos = obtenerarchivo() && archivo.size() > 0;
    adapter = new ItemsAdapter(context, R.layout.list, archivo);
    if(hayDatos){
    	
	    setListAdapter(adapter);
    }else{
    	String sinconn = getString(R.string.sinconn);
    	msg.ToastMsg(sinconn);
    }
    act = this;
	}
	
	//Obtener texto del archivo
	public boolean obtenerarchivo(){
		// Reads the whole file line by line; archivo is replaced only after a full read, so on a
		// missing file or read error it keeps its previous contents and the method returns false.
		// The reader is closed in finally on every path.
		BufferedReader br = null;
		try
		{   
			br = new BufferedReader(new FileReader("/data/data/com.altetro.mysqlclient/data.txt"));
			String x ;
			ArrayList<String> texto = new ArrayList<String>();
			while((x =  br.readLine())!= null)
			{
		      //PONGO EN LA LISTA CADA LINEA DEL ARCHIVO
			  	texto.add(x + "\n");
			}
			archivo = texto;
			return true;
	    }
	    catch(FileNotFoundException e){
	      
	    }
	    catch(IOException e){}
	    finally{
	    	try{ if(br != null) br.close(); }catch(IOException e){}
	    }
		return false;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = new MenuInflater(context);
        inflater.inflate(R.menu.menuconexion, menu);
        return true;
    }
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// fn is true when the delete-all item was handled here; other items go to the base class.
		boolean fn = false;
        switch(item.getItemId())
        {
        case R.id.eliminarconexiones:
        
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String deleteall = context.getString(R.string.deleteall);
            builder.setMessage(deleteall);
            builder.setTitle(R.string.eliminart);
            builder.setIcon(R.drawable.txt);
            builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int i){
                	// The on-screen list is emptied first, even if deleting the file fails below.
                	adapter.eliminartodo();
                	File f = new File("/data/data/com.altetro.mysqlclient/data.txt");
                	// Only after a successful delete is an empty data.txt created again, so later
                	// reads find an existing but empty file.
                	if(f.delete()){
                		String deleted = context.getString(R.string.deleted);
                		msg.ToastMsg(deleted);
                		 try {
         			      BufferedWriter fo = new BufferedWriter(new FileWriter("/data/data/com.altetro.mysqlclient/data.txt"));
         			  	  fo.write("");
         			  	  fo.close();
         				} 
         				catch (IOException e) {
         					msg.DialogMsg(""+e, "IOException");
         				}
                		
                	}
                }
            });
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {               
                public void onClick(DialogInterface dialogInterface, int i){
                    dialogInterface.dismiss();
                    
                }
            });
            builder.show();
            fn= true;
            break;
        default:
        	fn= super.onOptionsItemSelected(item);
        }   
        return fn;
    }   
	
	/**
	 * View holder stored as each row view's tag, so a recycled row reuses its TextView instead of
	 * looking it up again.
	 */
	static class holder
	{
		TextView conexion;
	}

	
	
    public class ItemsAdapter extends BaseAdapter
    {
        Context context;
        ArrayList<String> items;
        LayoutInflater layout;
        
        public ItemsAdapter(Context context, int textViewResourceId, ArrayList<String> items)
        {
            
            this.items = items;
            this.context=context;
            layout = LayoutInflater.from(context);
           
        }

		public int getCount() {
			return items.size();
		}

		public Object getItem(int posicion) {
			return items.get(posicion);
		}

		public long getItemId(int posicion) {
			return posicion;
		}
		
		/**
		 * Empties the shared item list and reattaches the adapter so the list view refreshes, also
		 * when onCreate attached no adapter.
		 */
		public boolean eliminartodo(){
			conexiones.this.adapter.items.clear();
	    	setListAdapter(conexiones.this.adapter);
			 return true;
		}
		
		/**
		 * Listeners are set on every call, not only when inflating, because a recycled view can be
		 * shown at another position. The row text takes fields 2, 0 and 1; for example the line
		 * localhost;3306;root;pw shows root@localhost:3306.
		 */
		public View getView(int i, View view, ViewGroup group)
        {    
		    View v=view;
		    holder viewholder;
			if (v==null)
			{
				viewholder=new holder();
				v=layout.inflate(R.layout.list, group, false);
				viewholder.conexion=(TextView)v.findViewById(R.id.t_name);
				v.setTag(viewholder);
			}
            else 
            {
            	viewholder=(holder)v.getTag();
            }
		    viewholder.conexion.setOnClickListener(new clickconexion(i));
		    viewholder.conexion.setOnLongClickListener(new clicklargo(i));
			String[] texto = items.get(i).split(";");
			viewholder.conexion.setText((texto[2].trim())+"@"+texto[0].trim()+":"+texto[1].trim());
		    return v;
        }

		/**
		 * Handles a tap on the row at posicion: copies the line's fields into principal's server,
		 * port, user and password fields, then closes this screen.
		 */
		private class clickconexion implements View.OnClickListener {
			int posicion;
			public clickconexion(int posicion) {
				this.posicion = posicion;
			}
			@Override
			public void onClick(View vista) {
				// Trimming drops the restored newline before splitting, so the last field carries
				// no line break.
				String item = items.get(posicion).trim();
				datos = item.split(";");
					// Fields are reset first, with the port defaulting to 3306, so a line with
					// fewer than four fields leaves the rest empty; e.g. db.local;3307 sets server
					// and port and clears user and password.
					principal.servidor.setText("");
					principal.puerto.setText("3306");
					principal.usuario.setText("");
					principal.password.setText("");
				for(int j = 0; j < datos.length; j++){
					switch(j){
						case 0:
							principal.servidor.setText(datos[j]);
							break;
						case 1:
							principal.puerto.setText(datos[j]);
							break;
						case 2:
							principal.usuario.setText(datos[j]);
							break;
						case 3:
							principal.password.setText(datos[j]);
							break;
					}
				}
			
				act.finish();
			}
		}
	}
	/**
	 * Long-press handler for the row at posicion: after confirmation it removes that line and
	 * rewrites the whole file.
	 */
	private class clicklargo implements View.OnLongClickListener {
		int posicion;
		public clicklargo(int posicion) {
			this.posicion = posicion;
		}
		@Override
		public boolean onLongClick(View v) { 
			 AlertDialog.Builder builder = new AlertDialog.Builder(context);
             String deleteconn = context.getString(R.string.deleteconn);
             builder.setMessage(deleteconn);
             builder.setTitle(R.string.eliminar);
             builder.setIcon(R.drawable.txt);
             builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener(){
                 public void onClick(DialogInterface dialogInterface, int i){
                	
                	 // Removing by index shifts later items; rebinding the adapter right away
                	 // redraws the rows so each gets listeners for its new position.
                	 conexiones.this.adapter.items.remove(posicion);
                     conexiones.this.setListAdapter(conexiones.this.adapter);
                    try {
        			      // FileWriter truncates the file, and each stored line already ends with
        			      // a newline, so writing the remaining items in order reproduces the file
        			      // minus the removed line.
        			      BufferedWriter fo = new BufferedWriter(new FileWriter("/data/data/com.altetro.mysqlclient/data.txt")); 			  	  
        			      for(int r= 0 ; r < conexiones.this.adapter.items.size(); r++){
        			    	  fo.write(conexiones.this.adapter.items.get(r));
     			        	  
        			      } 
        			      fo.close();
 					} 
 					catch (FileNotFoundException e) {
 						msg.DialogMsg(""+e, "FileNotFound");
 					}
 					catch (IOException e) {
 						msg.DialogMsg(""+e, "IOException");
 					}
                 }
             });
             builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {               
                 public void onClick(DialogInterface dialogInterface, int i){
                     dialogInterface.dismiss();
                 }
             });
             builder.show();
            	
            
			return true;
		}
	}
}
