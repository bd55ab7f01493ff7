/*
 * Shows a list of serial-number strings, one per row, on a single-label layout. Recycled rows are
 * reused through a holder in the view tag, a null list gives zero rows, and even positions get a
 * fixed background while odd ones are transparent.
 */
package es.landezo.gservicios.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.landezo.gservicios.R;

import java.util.List;

public class NumeroSerieListAdapter extends BaseAdapter {

    private Context context;
    private List<String> numerosSerie;

    public NumeroSerieListAdapter(Context context, List<String> numerosSerie) {
        this.context = context;
        this.numerosSerie = numerosSerie;
    }

    @Override
    public int getCount() {
        if (numerosSerie != null) {
            return numerosSerie.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return numerosSerie.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // The id is the position, since plain strings carry no key of their own.
        return arg0;
    }

    private class NumeroSerieHolder {
        TextView numeroSerie;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        NumeroSerieHolder holder;

        if (view == null) {
            view = li.inflate(R.layout.list_simple_string, parent, false);
            holder = new NumeroSerieHolder();

            holder.numeroSerie = view.findViewById(R.id.lblListSimpleString);
            view.setTag(holder);
        } else {
            holder = (NumeroSerieHolder) view.getTag();
        }

        // Each string is shown exactly as stored, with no trimming or formatting.
        holder.numeroSerie.setText(numerosSerie.get(position));

        if (position % 2 == 0) {
            view.setBackgroundColor(Color.parseColor("#D3D3D3"));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
    }
}
