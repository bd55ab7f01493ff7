/*
 * List adapter that shows one operator per row by company name, taking rows straight from the list
 * passed to the constructor. Android calls getCount to size the list and getView for each visible
 * row. getView recycles row views through a tag holder and shades alternate rows.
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
import es.landezo.gservicios.entities.Operario;

import java.util.List;

public class TramitadoraAdapter extends BaseAdapter {


    private Context context;
    /**
     * May be null; getCount then reports zero rows, so getView and getItem are never reached.
     */
    private List<Operario> tramitadoras;

    public TramitadoraAdapter(Context context, List<Operario> tramitadoras)
    {
        this.context = context;
        this.tramitadoras = tramitadoras;
    }

    @Override
    public int getCount() {
        int count = 0;

        if(tramitadoras!=null)
            count = this.tramitadoras.size();

        return count;
    }

    @Override
    public Object getItem(int i) {
        return tramitadoras.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids change whenever the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        TramitadoraHolder viewHolder;

        // A null view means Android has no recycled row to offer, so the layout is inflated and
        // its label cached in a holder stored as the view's tag.
        if(view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_simple_string, viewGroup, false);
            viewHolder = new TramitadoraHolder();
            viewHolder.tramitadora = view.findViewById(R.id.lblListSimpleString);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (TramitadoraHolder)view.getTag();
        }

        // The label reads the operator's Persona and its DenominacionSocial on every call, because
        // a recycled view still shows the previous row's text.
        viewHolder.tramitadora.setText(this.tramitadoras.get(i).getPersona().getDenominacionSocial());

        // Even positions (0, 2, 4) get grey and odd ones transparent; both branches must set a
        // colour or a recycled row would keep its old shade.
        if (i % 2 == 0)
            view.setBackgroundColor(Color.parseColor("#D3D3D3"));
        else
            view.setBackgroundColor(Color.TRANSPARENT);

        return view;
    }

    private class TramitadoraHolder {
        TextView tramitadora;
    }
}
