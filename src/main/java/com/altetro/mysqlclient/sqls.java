/*
 * Lists the SQL statements saved in principal.filesql, one per row. Tapping a row puts the trimmed
 * statement into basededatos.sql and closes this screen. Long-pressing asks for confirmation,
 * removes that statement and rewrites the file from the remaining list. The menu can clear the
 * whole list and recreate the file empty.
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

public class sqls extends ListActivity{
	Context context;
	public ItemsAdapter adapter;
	Activity act=null;
	Mensajes msg=null;
	/**
	 * Shared with the adapter: once the adapter is built, its items and this field are the same
	 * list, so edits through either show in both.
	 */
	ArrayList<String> archivo=null;
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		context=this;
		msg=new Mensajes(context);
		archivo=new ArrayList<String>();
		// The adapter exists even for an empty list, so that the menu's delete-all finds it.
		boolean hayDatos=obtenerarchivo() && archivo.size()>0;
		adapter=new ItemsAdapter(context,R.layout.list,archivo);
		if(hayDatos){
			setListAdapter(adapter);
		}else{
			String sinsql=getString(R.string.sinsql);
			msg.ToastMsg(sinsql);
		}
		act=this;
	}
	
	/**
	 * All lines are joined with "\n", trimmed and split on ';', dropping empty pieces. For example
	 * "SELECT 1;\nSHOW TABLES;" yields "SELECT 1" and "\nSHOW TABLES". The leading newline stays
	 * and is trimmed only when a row is tapped. On a missing or unreadable file it returns false
	 * and archivo keeps its previous list.
	 */
	public boolean obtenerarchivo(){
		BufferedReader br=null;
		String texto="",total="";
		
		try{
			br=new BufferedReader(new FileReader(principal.filesql));
			ArrayList<String> lista=new ArrayList<String>();
			while((texto=br.readLine())!=null){					
				total+=texto+"\n";				
			}
			
			// Sentences in the file are separated by ';'
			String vector[]=total.trim().split(";");
			for (int i=0;i<vector.length;i++){
				if(!vector[i].equals("")){
					lista.add(vector[i]);
				}
			}
			archivo=lista;
			return true;
		} catch(FileNotFoundException e){			
		}catch(IOException e){			
		}finally{
			try{ if(br!=null) br.close(); }catch(IOException e){}
		}
		return false;		
	}
	
	/**
	 * Holds the list by reference, so removals made through items change the data shown and
	 * written to the file.
	 */
	private class ItemsAdapter extends BaseAdapter{
		ArrayList<String> items;
		Context context;
		LayoutInflater layout;
		
		public ItemsAdapter(Context context, int textViewResourceId, ArrayList<String> items){
			super();
			this.items=items;
			this.context=context;
			this.layout=LayoutInflater.from(context);			
		}
		
		public int getCount(){
			return items.size();
		}
		
		public String getItem(int posicion){
			return items.get(posicion);
		}
		
		public long getItemId(int posicion){
			return posicion;
		}
		
		private class clicklargo implements View.OnLongClickListener{
			int posicion=0;
			public clicklargo(int i){
				posicion=i;
			}
			@Override
			public boolean onLongClick(View v) {				
				AlertDialog.Builder alertbox=new AlertDialog.Builder(context);
				String str=context.getString(R.string.deletesql);
				alertbox.setMessage(str);
				alertbox.setTitle(R.string.eliminar);
				alertbox.setIcon(R.drawable.txt);				
				alertbox.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener(){			
					@Override
					public void onClick(DialogInterface dialog, int which) {								
						// posicion is the row index captured when the view was bound; it is used
						// as is, so it must still match the list when OK is pressed.
						adapter.items.remove(posicion);
						setListAdapter(adapter);						
						BufferedWriter fo=null;
						try{
							// FileWriter without the append flag truncates the file. Each
							// remaining statement is written followed by ';', so the file reads
							// back through obtenerarchivo in the same order.
							fo=new BufferedWriter(new FileWriter(principal.filesql));						
							for(int i=0;i<adapter.items.size();i++){
								fo.write(adapter.items.get(i)+";");
							}
							fo.close();
						} catch (FileNotFoundException e) {
							msg.DialogMsg(""+e,"FileNotFound");
						} catch (IOException e) {
							msg.DialogMsg(""+e,"IOException");
						}
					}
				});
				alertbox.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});			
				alertbox.show();				
				return true;
			}				
		}		
		private class clickconexion implements View.OnClickListener{
			int posicion=0;
			public clickconexion(int i){
				posicion=i;
			}
			@Override
			public void onClick(View v) {				
				String sql=items.get(posicion).trim();
				// Writes straight into the static field of basededatos, then finishes this
				// activity so that screen shows the chosen statement.
				basededatos.sql.setText(sql);
				act.finish();
			}							
		}	
		
		/**
		 * Clears the list in place and reattaches the adapter to redraw the now empty list. The
		 * file itself is handled by the menu code that calls this.
		 */
		public boolean eliminartodo(){			
			adapter.items.clear();				
			setListAdapter(adapter);
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder auxholder=null;
			
			int i=position;
			System.out.println("getView "+i+" "+convertView);
			View item=convertView;					
			// Recycled rows reuse the cached TextView from the holder. Listeners are still
			// replaced on every bind, because a recycled view would otherwise keep the old row's
			// position.
			if(item==null){
				auxholder=new holder();
				item=layout.inflate(R.layout.list,parent,false);
				auxholder.conexion=(TextView)item.findViewById(R.id.t_name);
				item.setTag(auxholder);
			}else{
				auxholder=(holder)item.getTag();
			}
			auxholder.conexion.setOnClickListener(new clickconexion(i));
			auxholder.conexion.setOnLongClickListener(new clicklargo(i));										
			auxholder.conexion.setText(items.get(i));				
			return item;
		}
	}
	static class holder{
		public TextView conexion;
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
		switch (item.getItemId()) {	         
         	case R.id.eliminarconexiones:	            
	            AlertDialog.Builder alertbox=new AlertDialog.Builder(context);
	            String str=context.getString(R.string.deleteallsql);
	            alertbox.setMessage(str);
	            alertbox.setTitle(R.string.eliminart);
	            alertbox.setIcon(R.drawable.txt);
	            alertbox.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener(){			
	            	@Override
	            	public void onClick(DialogInterface dialog, int which) {
	            		adapter.eliminartodo();
	            		// The empty file is recreated only if deletion succeeded. If delete
	            		// returns false, only the in-memory list is cleared and no toast is shown.
	            		File f=new File(principal.filesql);
	            		if(f.delete()){	            			
	            			String deleted=context.getString(R.string.deletedsql);
	            			msg.ToastMsg(deleted);
	            			BufferedWriter fo=null;
    						try{
    							fo=new BufferedWriter(new FileWriter(principal.filesql));						
    							// Writing an empty string leaves a zero-length file, which
    							// obtenerarchivo reads as a list with no statements.
    							fo.write("");
    							fo.close();
    						} catch (IOException e) {
    							msg.DialogMsg(""+e,"IOException");
    						}
	            		}						
	            	}
	            });
	            alertbox.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener(){
	            	@Override
	            	public void onClick(DialogInterface dialog, int which) {
	            		dialog.dismiss();
	            	}	            	
	            });				
	            alertbox.show();
	            break;	         
	         default:	        	 
	             return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
