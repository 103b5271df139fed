/*
 * Feeds ListaHistory entries to a ListView. Each row inflates the listahistory layout and shows
 * only the query text.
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

public class ListaHistoryAdapter extends BaseAdapter {

    private List<ListaHistory> items;
    private int numItems = 0;
    private Context context;

    public ListaHistoryAdapter(List<ListaHistory> items, Context context) {
        this.items = items;
        this.context = context;

        // The count is captured once here, so later changes to the list need a new adapter.
        this.numItems = items.size();
    }

    @Override
    public int getCount() {

        return numItems;
    }

    @Override
    public ListaHistory getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every position reports id 0, so callers must identify rows through getItem or the
        // position.
        ListaHistory item = items.get(position);

        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListaHistory item = items.get(position);
        // A new row is inflated on every call, without reusing convertView.
        RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.listahistory, parent, false);

        TextView txtQuery = (TextView) itemLayout.findViewById(R.id.txtQuery);
        txtQuery.setText(item.getQuery());

        return itemLayout;
    }
}
