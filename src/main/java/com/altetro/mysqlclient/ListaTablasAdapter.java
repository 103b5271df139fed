/*
 * Adapts a list of ListaTablas entries to rows of a list view, each row inflated from the
 * listatablas layout and showing the entry's name and type.
 */
package com.altetro.mysqlclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ListaTablasAdapter extends BaseAdapter {

	private Context context;
	private List<ListaTablas> items;
	/**
	 * Fixed at construction, so items added to or removed from the list later do not change
	 * getCount.
	 */
	private int numItems = 0;

	public ListaTablasAdapter(List<ListaTablas> items, Context context) {
		this.items = items;
		this.context = context;
		this.numItems = items.size();
	}

	public int getCount() {
		return numItems;
	}

	public ListaTablas getItem(int i) {
		return items.get(i);
	}

	public long getItemId(int i) {
		ListaTablas e = items.get(i);
		// Every item id is 0; the lookup before it only throws for an index outside the list.
		return (long) 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListaTablas item = items.get(position);
		// Each call inflates a new row and never reuses convertView.
		RelativeLayout itemLayout =(RelativeLayout) LayoutInflater.from(context).inflate(R.layout.listatablas,parent,false);
		TextView txtNombre=(TextView) itemLayout.findViewById(R.id.txtNombre);
		txtNombre.setText(item.getNombre());
		TextView txtTipo=(TextView)itemLayout.findViewById(R.id.txtTipo);
		txtTipo.setText(item.getTipo());
		return itemLayout;
	}
}
