/*
 * Adapts Gremio entries in one of two modes fixed at construction. With seleccion true, each row
 * is a checkbox whose state is copied into the entry's seleccionado flag and whose label is cut to
 * 20 characters. With seleccion false, rows are plain labels. getDropDownView always uses the
 * plain label layout, so the adapter can also back a drop-down list, and every path stripes rows
 * by position parity.
 */
package es.landezo.gservicios.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import es.landezo.gservicios.R;
import es.landezo.gservicios.entities.Gremio;

import java.util.List;

public class GremioAdapter extends BaseAdapter {
	private final Context context;
	private final List<Gremio> lineas;
	/**
	 * Set once, so every getView call of an adapter takes the same branch.
	 */
	private final boolean seleccion;

	public static class ViewHolder {
		public CheckBox chkItem;
	}

	public GremioAdapter(Context context, List<Gremio> lineas, boolean seleccion) {
		this.context = context;
		this.lineas = lineas;
		this.seleccion = seleccion;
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
		// Ids come from each entity's idGremio rather than the position, so they stay with an item
		// if the list order changes.
		return lineas.get(position).getIdGremio();
	}

	private class GremioHolder {
		TextView gremio;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GremioHolder gremioHolder;
		
		// Selection mode ignores the passed view and inflates a new row on every call, so each row
		// gets its own ViewHolder and listener and none is shared with another position.
		if (this.seleccion) {
			view = li.inflate(R.layout.listgremios, parent, false);
			final ViewHolder holder = new ViewHolder();

			holder.chkItem = view.findViewById(R.id.cbGremios);
			// The listener is attached before setChecked, so the next line fires it once and
			// writes the model's own value back to the same entry.
			holder.chkItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					lineas.get(position).setSeleccionado(holder.chkItem.isChecked());
				}
			});
			holder.chkItem.setChecked(lineas.get(position).isSeleccionado());

			view.setTag(holder);

			// Names longer than 20 characters show only their first 20, so a 25-character
			// denominación loses its last 5; shorter ones show whole.
			if (lineas.get(position).getDenominacion().length() > 20)
				holder.chkItem.setText(lineas.get(position).getDenominacion().substring(0, 20));
			else
				holder.chkItem.setText(lineas.get(position).getDenominacion());
			
			if (position % 2 == 0) {
				view.setBackgroundColor(Color.parseColor("#D3D3D3"));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			// Plain mode reuses recycled rows and reads back the GremioHolder stored when the row
			// was first inflated.
			if (view == null) {
				view = li.inflate(R.layout.list_simple_string, parent, false);
				gremioHolder = new GremioHolder();
	
				gremioHolder.gremio = view.findViewById(R.id.lblListSimpleString);
				view.setTag(gremioHolder);
			} else {
				gremioHolder = (GremioHolder) view.getTag();
			}

			gremioHolder.gremio.setText(lineas.get(position).getDenominacion());
			
			if (position % 2 == 0) {
				view.setBackgroundColor(Color.parseColor("#D3D3D3"));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		return view;
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GremioHolder gremioHolder;
		
		if (view == null) {
			view = li.inflate(R.layout.list_simple_string, parent, false);
			gremioHolder = new GremioHolder();

			gremioHolder.gremio = view.findViewById(R.id.lblListSimpleString);
			view.setTag(gremioHolder);
		} else {
			gremioHolder = (GremioHolder) view.getTag();
		}

		// The drop-down shows the full denominación, without the 20-character cut used in
		// selection mode.
		gremioHolder.gremio.setText(lineas.get(position).getDenominacion());
		
		if (position % 2 == 0) {
			view.setBackgroundColor(Color.parseColor("#D3D3D3"));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		return view;

	}
}
