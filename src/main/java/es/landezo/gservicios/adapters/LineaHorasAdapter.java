/*
 * Renders TareaHoras entries as rows with a start label and an end label. Each label is built from
 * a timestamp string that the Fecha helpers split into a formatted date and a time. Rows are
 * recycled through a HorasHolder kept in the view tag, and even positions get a fixed background
 * while odd ones are transparent.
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
import es.landezo.gservicios.entities.HorasHolder;
import es.landezo.gservicios.entities.TareaHoras;

import java.util.List;

import lr.utiles.Fecha;

public class LineaHorasAdapter extends BaseAdapter {
	private final Context context;
	private final List<TareaHoras> lineas;

	public LineaHorasAdapter(Context context, List<TareaHoras> lineas) {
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HorasHolder lineasparte;

		if (view == null) {
			view = li.inflate(R.layout.listhoras, parent, false);
			lineasparte = new HorasHolder();

			lineasparte.horaInicio = view.findViewById(R.id.horasHoraInicio);
			lineasparte.horaFin = view.findViewById(R.id.horasHoraFin);
			view.setTag(lineasparte);
		} else {
			lineasparte = (HorasHolder) view.getTag();
		}

		// Every part starts empty, so a missing timestamp leaves its label blank except for the
		// joining space.
		String fechaInicio = "";
		String fechaFin = "";
		String horaInicio = "";
		String horaFin = "";
		
		// An empty entry time skips parsing and the label reads " "; otherwise extraeFecha takes
		// the date part, formateaFecha formats it and extraeHora takes the time.
		if (!lineas.get(position).getHoraEntrada().equals("")) {
			fechaInicio = Fecha.formateaFecha(Fecha.extraeFecha(lineas.get(position).getHoraEntrada()));
			horaInicio = Fecha.extraeHora(lineas.get(position).getHoraEntrada());
		}

		// Same rule for the end: a row that has an entry but no exit yet shows only the start
		// label filled.
		if (!lineas.get(position).getHoraSalida().equals("")) {
			fechaFin = Fecha.formateaFecha(Fecha.extraeFecha(lineas.get(position).getHoraSalida()));
			horaFin = Fecha.extraeHora(lineas.get(position).getHoraSalida());
		}

		lineasparte.horaInicio.setText(fechaInicio + " " + horaInicio);
		lineasparte.horaFin.setText(fechaFin + " " + horaFin);

		if (position % 2 == 0) {
			view.setBackgroundColor(Color.parseColor("#D3D3D3"));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		return view;
	}
}
