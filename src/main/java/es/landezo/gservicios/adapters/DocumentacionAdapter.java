/*
 * Lists Foto records as rows showing the foto text, a short date, the gremio and the
 * observaciones, reusing recycled rows via a holder in the view tag. Each bind overwrites all four
 * labels and the background, so nothing from a row's previous position survives recycling. Even
 * positions get a fixed background color and odd ones are transparent.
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
import es.landezo.gservicios.entities.Foto;

import java.util.List;

import lr.utiles.Fecha;

public class DocumentacionAdapter extends BaseAdapter {

    private Context context;
    private List<Foto> fotos;

    public DocumentacionAdapter(Context context, List<Foto> fotos) {
        this.context = context;
        this.fotos = fotos;
    }

    @Override
    public int getCount() {
        if (fotos != null) {
            return fotos.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return fotos.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // The id is just the position, so it does not follow an item when the list changes.
        return arg0;
    }

    private class DocumentacionHolder {
        TextView foto;
        TextView fecha;
        TextView gremio;
        TextView observaciones;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DocumentacionHolder holder;

        // A row is inflated and its labels looked up only when there is no recycled view to reuse.
        if (view == null) {
            view = li.inflate(R.layout.list_documentacion, parent, false);
            holder = new DocumentacionHolder();

            holder.foto = view.findViewById(R.id.lblDocumentacionFoto);
            holder.fecha = view.findViewById(R.id.lblDocumentacionFecha);
            holder.gremio = view.findViewById(R.id.lblDocumentacionGremio);
            holder.observaciones = view.findViewById(R.id.lblDocumentacionObservaciones);
            view.setTag(holder);
        } else {
            holder = (DocumentacionHolder) view.getTag();
        }

        holder.foto.setText(fotos.get(position).getFoto());
        // convierteFechaEngCalendar parses the stored date string into a Calendar, getTime gives a
        // Date, and formateaFechaCorta renders it; the string must be in the form the parser
        // expects.
        holder.fecha.setText(Fecha.formateaFechaCorta(Fecha.convierteFechaEngCalendar(fotos.get(position).getFecha()).getTime()));
        holder.observaciones.setText(fotos.get(position).getObservaciones());
        holder.gremio.setText(fotos.get(position).getGremio());

        if (position % 2 == 0) {
            view.setBackgroundColor(Color.parseColor("#D3D3D3"));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
    }
}
