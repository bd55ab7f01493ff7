/*
 * Lists service observations, each row showing the operator's display name above the observation
 * text, with alternate rows shaded. Every method reads the list the caller passed, by reference.
 * Rows are recycled through a holder stored in the view's tag, so the two text views are looked up
 * only when a row is first inflated.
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
import es.landezo.gservicios.entities.ServicioObservaciones;

import java.util.List;

public class ObservacionesAdapter extends BaseAdapter {

	private final Context context;
	private final List<ServicioObservaciones> obs;

	public ObservacionesAdapter(Context context, List<ServicioObservaciones> obs) {
		this.context = context;
		this.obs = obs;
	}

	@Override
	public int getCount() {
		return (obs != null) ? obs.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return obs.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ObservacionesHolder holder;
		if (convertView == null) {
			// Create or inflate the View for the row type
			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.listobservaciones, parent, false);
			holder = new ObservacionesHolder();
			holder.nombreOperario = convertView.findViewById(R.id.nombreOperario);
			holder.textoObservaciones = convertView.findViewById(R.id.textoObservaciones);
			convertView.setTag(holder);
		} else {
			holder = (ObservacionesHolder) convertView.getTag();
		}

		// The name is reached through observation, operator and person, so every observation shown
		// needs an operator that has a person.
		holder.nombreOperario.setText(obs.get(pos).getOperario().getPersona().getDenominacionSocial());
		holder.textoObservaciones.setText(obs.get(pos).getObservaciones());

		// Even positions get the shade and odd ones are reset to transparent, which also clears
		// any colour left on a recycled row.
		if (pos % 2 == 0) {
			convertView.setBackgroundColor(Color.parseColor("#D3D3D3"));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	static class ObservacionesHolder {
		TextView nombreOperario;
		TextView textoObservaciones;
	}
}
