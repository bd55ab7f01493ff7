/*
 * Shows operators in a single-line list, with alternate rows shaded. Each row reads as the
 * operator id, a dash and the person's trimmed display name. The list is read by reference on
 * every call. Each inflated row keeps its text view in a holder in its tag, so recycled rows avoid
 * repeated lookups.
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

public class OperarioAdapter extends BaseAdapter {
    private final Context context;
    private final List<Operario> operarios;

    public OperarioAdapter(Context context, List<Operario> operarios) {
        this.context = context;
        this.operarios = operarios;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows.
        return (operarios != null) ? operarios.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return operarios.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        OperarioHolder ntsholder;
        if (convertView == null) {
            // Create or inflate the View for the row type
            LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.list_simple_string, parent, false);
            ntsholder = new OperarioHolder();
            ntsholder.operario = convertView.findViewById(R.id.lblListSimpleString);
            convertView.setTag(ntsholder);
        } else {
            ntsholder = (OperarioHolder) convertView.getTag();
        }
        // Trimming removes padding around the name only. For id 7 and name "  Nombre " the row
        // reads "7 - Nombre". Each operator needs a person with a non-null name.
        String text = operarios.get(pos).getIdoperario() + " - " + operarios.get(pos).getPersona().getDenominacionSocial().trim();
        ntsholder.operario.setText(text);

        // Resetting odd rows to transparent undoes the shading a recycled even row still carries.
        if (pos % 2 == 0) {
            convertView.setBackgroundColor(Color.parseColor("#D3D3D3"));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    private class OperarioHolder {
        TextView operario;
    }
}
