/*
 * Feeds ListaConexiones rows to a ListView. Each row inflates the listaconexiones layout and fills
 * its name and connection-string text views.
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

public class ListaConexionesAdapter extends BaseAdapter {

    private List<ListaConexiones> items;
    private int numItems = 0;
    private Context context;

    public ListaConexionesAdapter(List<ListaConexiones> items, Context context) {
        this.items = items;
        this.context = context;

        // The count is fixed here, so items added to or removed from the list later are not
        // reflected in getCount. Inicio builds a new adapter on every reload instead.
        this.numItems = items.size();
    }

    @Override
    public int getCount() {

        return numItems;
    }

    @Override
    public ListaConexiones getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Returns the connection's database id, so row ids match stored records.
        ListaConexiones item = items.get(position);

        return (long) item.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListaConexiones item = items.get(position);
        // A new row view is inflated on every call; convertView is not reused.
        RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.listaconexiones, parent, false);

        TextView txtNombre = (TextView) itemLayout.findViewById(R.id.txtNombre);
        txtNombre.setText(item.getNombre());

        TextView txtCadena = (TextView) itemLayout.findViewById(R.id.txtCadena);
        txtCadena.setText(item.getCadena());

        return itemLayout;
    }
}
