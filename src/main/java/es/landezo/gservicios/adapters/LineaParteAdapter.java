/*
 * Shows the lines of a parte, each with its tarifa description and a "units x price = total" text.
 * The price part reads shared state: Comun.tarea must hold the current tarea, and tarifa prices
 * appear only when its servicio has no compania; otherwise zeros are printed. Rows are recycled
 * through a LineaParteHolder in the view tag and striped by position parity.
 */
package es.landezo.gservicios.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.landezo.gservicios.Comun;
import es.landezo.gservicios.R;
import es.landezo.gservicios.entities.Linea;

import java.util.List;

import lr.utiles.Matematicas;

public class LineaParteAdapter extends BaseAdapter {
	private final Context context;
	private final List<Linea> lineas;

	public LineaParteAdapter(Context context, List<Linea> lineas) {
		this.context = context;
		this.lineas = lineas;
	}

	@Override
	public int getCount() {
		if (lineas != null) {
			return this.lineas.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return lineas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are each line's idlinea, so they stay with the line if the order changes.
		return lineas.get(position).getIdlinea();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LineaParteHolder lineasparte;

		if (view == null) {
			view = li.inflate(R.layout.listlineasparte, parent, false);
			lineasparte = new LineaParteHolder();

			lineasparte.descripcion = view.findViewById(R.id.descripcion);
			lineasparte.unidades = view.findViewById(R.id.unidades);
			view.setTag(lineasparte);
		} else {
			lineasparte = (LineaParteHolder) view.getTag();
		}

		// The description is written only when the row has a descripcion view and the line has a
		// tarifa; otherwise the label is left as it is.
		if (lineasparte.descripcion != null && lineas.get(position).getTarifa() != null)
			lineasparte.descripcion.setText(lineas.get(position).getTarifa().getDescripcion());

		// Comun.tarea must already be set. With no compania and a tarifa, the row shows units x
		// importe = total, each rounded to 2 decimals. The total is rounded after multiplying, so
		// units 1.5 and importe 20 give 30.
		if (Comun.tarea.getServicio().getCompania() == null && lineas.get(position).getTarifa() != null)
			lineasparte.unidades.setText(String.valueOf(Matematicas.redondea(lineas.get(position).getUnidades(), 2)) + " x " + String.valueOf(Matematicas.redondea(lineas.get(position).
					getTarifa().getImporte(), 2)) + " = " + String.valueOf(Matematicas.redondea(lineas.get(position).getUnidades() * lineas.get(position).getTarifa().getImporte(), 2)));
		else
			lineasparte.unidades.setText(String.valueOf(Matematicas.redondea(lineas.get(position).getUnidades(), 2) + " x 0.00 = 0.00"));

		// Even positions get the fixed color and odd ones transparent, the same striping the other
		// adapters use.
		if (position % 2 == 0) {
			view.setBackgroundColor(Color.parseColor("#D3D3D3"));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		return view;
	}

	/**
	 * Caches the two labels found once at inflate time, so rebinding a recycled row skips
	 * findViewById.
	 */
	static class LineaParteHolder {
		TextView descripcion;
		TextView unidades;
	}
}
