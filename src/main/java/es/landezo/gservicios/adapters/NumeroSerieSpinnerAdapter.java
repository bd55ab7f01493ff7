/*
 * Feeds a spinner with a list of serial-number strings, one per row, using the single-text row
 * layout. getCount, getItem and getView all read the list the caller passed, held by reference
 * rather than copied. getView builds the closed spinner's face without any shading.
 * getDropDownView builds the rows of the open list and shades even positions. Both methods recycle
 * rows through a holder kept in the view's tag.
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

public class NumeroSerieSpinnerAdapter extends BaseAdapter {

    private Context context;
    /**
     * A null list reads as zero rows, so the spinner then asks for no views.
     */
    private List<String> numerosSerie;

    public NumeroSerieSpinnerAdapter(Context context, List<String> numerosSerie) {
        this.context = context;
        this.numerosSerie = numerosSerie;
    }

    @Override
    public int getCount() {
        return (numerosSerie != null) ? numerosSerie.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return numerosSerie.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is just the position, so it changes whenever the list is reordered.
        return pos;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        NumeroSerieHolder ntsholder;
        if (convertView == null) {
            // Create or inflate the View for the row type
            LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.list_simple_string, parent, false);
            ntsholder = new NumeroSerieHolder();
            ntsholder.numeroSerie = convertView.findViewById(R.id.lblListSimpleString);
            // Keeping the holder in the tag lets a recycled row skip findViewById on later calls,
            // and the cast in the else branch relies on it.
            convertView.setTag(ntsholder);
        } else {
            ntsholder = (NumeroSerieHolder) convertView.getTag();
        }

        ntsholder.numeroSerie.setText(numerosSerie.get(pos));
        return convertView;
    }

    public View getDropDownView(int pos, View convertView, ViewGroup parent) {
        NumeroSerieHolder ntsholder;
        if (convertView == null) {
            // Create or inflate the View for the row type
            LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.list_simple_string, parent, false);
            ntsholder = new NumeroSerieHolder();
            ntsholder.numeroSerie = convertView.findViewById(R.id.lblListSimpleString);
            convertView.setTag(ntsholder);
        } else {
            ntsholder = (NumeroSerieHolder) convertView.getTag();
        }
        ntsholder.numeroSerie.setText(numerosSerie.get(pos));

        // Both branches set a background because a recycled row may still carry the previous row's
        // colour. Positions 0, 2 and 4 get the shade, while 1, 3 and 5 are set transparent.
        if (pos % 2 == 0) {
            convertView.setBackgroundColor(Color.parseColor("#D3D3D3"));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    private class NumeroSerieHolder {
        TextView numeroSerie;
    }
}
