/*
 * Lists rates with code, description and amount, and highlights the row whose code equals the
 * condicion passed in. The constructor prepares one currency formatter for Spain in euros, and
 * every getView call reuses it. Rows are recycled through a holder kept in the view's tag.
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
import es.landezo.gservicios.entities.Tarifa;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import lr.utiles.Matematicas;

public class TarifaAdapter extends BaseAdapter {
    private final Context context;
    private final List<Tarifa> tarifas;
    /**
     * The code of the row to highlight. A null value matches no row, since equals returns false
     * for null.
     */
    private String condicion;
    private NumberFormat numberFormat;

    public TarifaAdapter(Context context, List<Tarifa> tarifas, String condicion) {
        this.context = context;
        this.tarifas = tarifas;
        this.condicion = condicion;
        // Built once and shared by every row. The Spanish locale gives comma decimals, and the
        // currency is fixed to the euro.
        numberFormat = NumberFormat.getCurrencyInstance(new Locale("es", "ES"));
        numberFormat.setCurrency(Currency.getInstance("EUR"));
    }

    @Override
    public int getCount() {
        return (tarifas != null) ? tarifas.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return tarifas.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Uses the rate id, so the id stays with the rate whatever its position.
        return tarifas.get(pos).getIdTarifa();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        ViewHolder localHolder;

        // Exist a reference for reuse?
        if (convertView == null) {
            // Create or inflate the View for the row type
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.listtarifas, parent, false);
            localHolder = new ViewHolder();
            localHolder.txtCodigo = convertView.findViewById(R.id.txtListTarifasCodigo);
            localHolder.txtNombre = convertView.findViewById(R.id.txtListTarifasNombre);
            localHolder.txtImporte = convertView.findViewById(R.id.txtListTarifasImporte);
            convertView.setTag(localHolder);
        } else {
            localHolder = (ViewHolder) convertView.getTag();
        }


        // Pone los colores:
        // La línea seleccionada es la 'Condicion'
        if (tarifas.get(pos).getCodigo().equals(condicion)) {
            // Equality is exact and case-sensitive, and each rate needs a non-null code. The
            // matching row gets its own colour in place of the alternating shade.
            convertView.setBackgroundColor(Color.rgb(192, 220, 192));
        } else {
            // Other rows alternate, with even positions shaded and odd ones transparent, which
            // also clears a highlight left on a recycled row.
            if (pos % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#D3D3D3"));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        localHolder.txtCodigo.setText(tarifas.get(pos).getCodigo());
        localHolder.txtNombre.setText(tarifas.get(pos).getDescripcion());
        // The amount goes through Matematicas.redondea with 2 before the shared formatter lays it
        // out as currency.
        String importe = numberFormat.format(Matematicas.redondea(tarifas.get(pos).getImporte(), 2));
        localHolder.txtImporte.setText(importe);

        // Devuelve el objeto
        return convertView;
    }

    static class ViewHolder {
        TextView txtCodigo;
        TextView txtNombre;
        TextView txtImporte;
    }
}
