/*
 * Shows suppliers, held as Cliente entities, one per row by the person's display name, with even
 * rows shaded. Every method reads the same list the caller passed. Each inflated row keeps its
 * text view in a holder in its tag so the row can be reused.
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
import es.landezo.gservicios.entities.Cliente;

import java.util.List;

public class ProveedoresAdapter extends BaseAdapter {

    private Context context;
    private List<Cliente> lista;

    public ProveedoresAdapter(Context context, List<Cliente> lista) {
        this.context = context;
        this.lista = lista;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows.
        return (lista != null) ? lista.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return lista.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position serves as the id, so ids are not stable when the list changes.
        return pos;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        ProveedoresHolder phholder;
        if (convertView == null) {
            // Create or inflate the View for the row type
            LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.list_simple_string, parent, false);
            phholder = new ProveedoresHolder();
            phholder.proveedor = convertView.findViewById(R.id.lblListSimpleString);
            convertView.setTag(phholder);
        } else {
            phholder = (ProveedoresHolder) convertView.getTag();
        }
        // Each Cliente must have a person, and the name is shown as-is, without trimming.
        phholder.proveedor.setText(lista.get(pos).getPersona().getDenominacionSocial());

        // Both branches set a colour because a recycled row would otherwise keep its old
        // background.
        if (pos % 2 == 0) {
            convertView.setBackgroundColor(Color.parseColor("#D3D3D3"));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    private class ProveedoresHolder {
        TextView proveedor;
    }
}
