/*
 * Supplies a grid with one fixed-size text cell per entry of the given string array, where the
 * position is both the index into the array and the item id. Cells are inflated from the griditem
 * layout only when no recycled view is offered, sized 80×50 dp through dimension.diptopx, and
 * their TextView is cached in a ViewHolder kept in the view tag. The array name passed to the
 * constructor decides the text size: "symbolos" gets 28sp.
 */
package com.altetro.mysqlclient;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

class gridAdapter extends BaseAdapter{
	
	private LayoutInflater inflater=null;
	private String datos[]=null;
	private Context gridcontext=null;
	private AbsListView.LayoutParams params=null;
	dimension dim=null;
	private String nombreArray=null;
	public gridAdapter(Context c,String d[],String array){
		
		this.gridcontext=c;
		inflater = LayoutInflater.from(this.gridcontext);
		datos=d;
		nombreArray=array;
		dim=new dimension(gridcontext);
	}
	
	@Override
	public int getCount() {
		return datos.length;
	}

	@Override
	public Object getItem(int i) {
		return datos[i];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final View v;
		ViewHolder holder;
		
		if(convertView==null){
			// Inflating with no parent gives the view no layout params, which is why they are set
			// explicitly below.
			v=inflater.inflate(R.layout.griditem, null);
			
			int ancho=dim.diptopx(80);
			int alto=dim.diptopx(50);
			params=new AbsListView.LayoutParams(ancho,alto);
			
			v.setLayoutParams(params);
			
			holder=new ViewHolder();
			
			holder.titulo=(TextView) v.findViewById(R.id.griditemtext);
			v.setTag(holder);
		}else{
			v=convertView;
			// Recycled views always carry the holder set when they were first inflated.
			holder=(ViewHolder)v.getTag();
		}
	
		holder.titulo.setText(datos[position]);
		
		// nombreArray is fixed per adapter, so either every cell gets 28sp or none does.
		if(nombreArray.equals("symbolos")){
			holder.titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		}
		
		return v;
	}
	
	
	class ViewHolder{
		TextView titulo;
		
	}
	
	

}
