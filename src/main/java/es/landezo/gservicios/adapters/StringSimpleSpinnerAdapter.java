/*
 * Feeds a spinner from a list of strings, using the single-text row layout for both the closed
 * spinner and its open list. getView paints the selected value without touching its background.
 * getDropDownView shades even rows of the open list. Both methods read the same list by reference
 * and recycle rows through a holder kept in the view's tag.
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

public class StringSimpleSpinnerAdapter extends BaseAdapter {

    private Context context;
    private List<String> lista;

    public StringSimpleSpinnerAdapter(Context context, List<String> lista) {
        this.context = context;
        this.lista = lista;
    }

    @Override
    public int getCount() {
        // A null list reads as empty, so the spinner has nothing to show or select.
        return (lista != null) ? lista.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return lista.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id equals the position.
        return pos;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        Holder phholder;
        if (convertView == null) {
            // Create or inflate the View for the row type
            LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.list_simple_string, parent, false);
            phholder = new Holder();
            phholder.string = convertView.findViewById(R.id.lblListSimpleString);
            convertView.setTag(phholder);
        } else {
            phholder = (Holder) convertView.getTag();
        }
        // No background is set here, so the closed face keeps the layout's own background.
        phholder.string.setText(lista.get(pos));

        return convertView;
    }

    public View getDropDownView(int pos, View convertView, ViewGroup parent) {
        Holder phholder;
        if (convertView == null) {
            // Create or inflate the View for the row type
            LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.list_simple_string, parent, false);
            phholder = new Holder();
            phholder.string = convertView.findViewById(R.id.lblListSimpleString);
            convertView.setTag(phholder);
        } else {
            phholder = (Holder) convertView.getTag();
        }
        phholder.string.setText(lista.get(pos));

        // Both branches set a colour because recycled drop-down rows keep their last background.
        // Even positions get the shade.
        if (pos % 2 == 0) {
            convertView.setBackgroundColor(Color.parseColor("#D3D3D3"));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    private class Holder {
        TextView string;
    }

}
