/*
 * List adapter that shows each Version as one text row, built from the title and version joined by
 * a dash. Android sizes the list through getCount and asks getView for each visible row. Rows are
 * recycled with a tag holder and alternate rows are shaded.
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
import es.landezo.gservicios.entities.Version;

import java.util.List;

public class VersionesAdapter extends BaseAdapter {

    private Context context;
    /**
     * May be null, which getCount reports as an empty list.
     */
    private List<Version> lista;

    public VersionesAdapter(Context context, List<Version> lista)
    {
        this.context = context;
        this.lista = lista;
    }

    @Override
    public int getCount() {
        int count = 0;

        if(lista!=null)
            count = this.lista.size();

        return count;
    }

    @Override
    public Object getItem(int i) {
        return this.lista.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder viewHolder;

        // Without a recycled view the row layout is inflated once and its TextView cached in the
        // holder tag; later calls fetch it with getTag.
        if(view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_simple_text, viewGroup, false);
            viewHolder = new Holder();
            viewHolder.texto = view.findViewById(R.id.lblListSimpleText);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (Holder) view.getTag();
        }

        // For example, title "Gestor" and version "2.1" display as "Gestor - 2.1".
        String texto = this.lista.get(i).getTitulo() + " - " + this.lista.get(i).getVersion();

        viewHolder.texto.setText(texto);

        // Even rows are grey and odd rows transparent; both branches are set so a reused view
        // doesn't keep the shade of another row.
        if (i % 2 == 0)
            view.setBackgroundColor(Color.parseColor("#D3D3D3"));
        else
            view.setBackgroundColor(Color.TRANSPARENT);

        return view;
    }


    private class Holder {
        TextView texto;
    }

}
