/*
 * Supplies Equipo descriptions to a selector-style widget: getView draws the closed, chosen item
 * and getDropDownView draws each entry of the open list. Both inflate the same single-label layout
 * and tag it with an EquipoHolder, so a view recycled by either path casts back to the same holder
 * type. Only the drop-down entries get the alternating background.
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
import es.landezo.gservicios.entities.Equipo;

import java.util.List;

public class EquipoAdapter extends BaseAdapter {

    private Context context;
    private List<Equipo> equipos;

    public EquipoAdapter(Context context, List<Equipo> equipos) {
        this.context = context;
        this.equipos = equipos;
    }

    @Override
    public int getCount() {
        if (equipos != null) {
            return equipos.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return equipos.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // The id is the position, not an equipo key.
        return arg0;
    }

    private class EquipoHolder {
        TextView equipo;
    }

    @Override
    public View getDropDownView(final int position, View view, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        EquipoHolder holder;

        if (view == null) {
            view = li.inflate(R.layout.list_simple_string, parent, false);
            holder = new EquipoHolder();

            holder.equipo = view.findViewById(R.id.lblListSimpleString);
            view.setTag(holder);
        } else {
            holder = (EquipoHolder) view.getTag();
        }

        holder.equipo.setText(equipos.get(position).getDescripcion());

        // Drop-down stripes: position 0 gets the fixed color, 1 is transparent, 2 colored again.
        if (position % 2 == 0) {
            view.setBackgroundColor(Color.parseColor("#D3D3D3"));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        EquipoHolder holder;

        if (view == null) {
            view = li.inflate(R.layout.list_simple_string, parent, false);
            holder = new EquipoHolder();

            holder.equipo = view.findViewById(R.id.lblListSimpleString);
            view.setTag(holder);
        } else {
            holder = (EquipoHolder) view.getTag();
        }

        // No background is set here, so the closed item keeps the layout's own background.
        holder.equipo.setText(equipos.get(position).getDescripcion());

        return view;
    }
}
