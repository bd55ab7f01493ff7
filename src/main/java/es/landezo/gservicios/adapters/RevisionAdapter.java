/*
 * Lists revisions by client name, town and address, and filters them in place by a search text.
 * The constructor snapshots the given list into original. filter then clears the caller's list and
 * refills it with the matching entries from that snapshot, so getCount, getItem and getView always
 * show the current result. Only entries present at construction can come back through filter.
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
import es.landezo.gservicios.entities.Revision;

import java.util.ArrayList;
import java.util.List;

public class RevisionAdapter extends BaseAdapter {

	private final Context context;
	private final List<Revision> revisiones;
	/**
	 * A fixed copy of the list taken at construction; filter reads from it and never changes it.
	 */
	private ArrayList<Revision> original;

	public RevisionAdapter(Context context, List<Revision> revisiones) {
		this.context = context;
		this.revisiones = revisiones;
		original = new ArrayList<Revision>();
		// Copying needs a non-null list here, even though getCount tolerates null.
		original.addAll(revisiones);
	}

	@Override
	public int getCount() {
		return (revisiones != null) ? revisiones.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return revisiones.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Uses the revision id, so a row keeps its id when filtering moves it to another position.
		return revisiones.get(pos).getIdRevision();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		RevisionHolder holder;
		if (convertView == null) {
			// Create or inflate the View for the row type
			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.listrevisiones, parent, false);
			holder = new RevisionHolder();
			holder.nombrePersona = convertView.findViewById(R.id.revisionesNombrePersona);
			holder.direccionPersona = convertView.findViewById(R.id.revisionesDireccionPersona);
			holder.poblacionPersona = convertView.findViewById(R.id.revisionesPoblacionPersona);
			convertView.setTag(holder);
		} else {
			holder = (RevisionHolder) convertView.getTag();
		}

		holder.nombrePersona.setText(revisiones.get(pos).getCliente().getDenominacionSocial());
		holder.poblacionPersona.setText(revisiones.get(pos).getCliente().getPoblacion());
		holder.direccionPersona.setText(revisiones.get(pos).getCliente().getDireccion());

		if (pos % 2 == 0) {
			convertView.setBackgroundColor(Color.parseColor("#D3D3D3"));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	public void filter(String textoBuscar) {
		String nombreP;
		String poblacionP;
		String direccionP;
		// Matching is case-insensitive because both sides are lowercased, and a null search text
		// throws here.
		String textoBuscarEnMinusculas = textoBuscar.toLowerCase();
		revisiones.clear();
		// An empty search restores every revision from the snapshot, in its original order.
		if (textoBuscarEnMinusculas.length() == 0) {
			revisiones.addAll(original);
		} else {
			for (Revision revision : original) {
				// A null client field becomes an empty string so contains can run on it; such a
				// field then matches no non-empty search.
				if (revision.getCliente().getDenominacionSocial() == null) {
					nombreP = "";
				} else {
					nombreP = revision.getCliente().getDenominacionSocial().toLowerCase();
				}
				if (revision.getCliente().getPoblacion() == null) {
					poblacionP = "";
				} else {
					poblacionP = revision.getCliente().getPoblacion().toLowerCase();
				}
				if (revision.getCliente().getDireccion() == null) {
					direccionP = "";
				} else {
					direccionP = revision.getCliente().getDireccion().toLowerCase();
				}

				// A revision is kept if any one of the three fields contains the text. Searching
				// "mad" keeps a client whose town is "Madrid".
				if (nombreP.contains(textoBuscarEnMinusculas) || poblacionP.contains(textoBuscarEnMinusculas) || direccionP.contains(textoBuscarEnMinusculas)) {
					revisiones.add(revision);
				}
			}
		}
		// Clearing and refilling the adapter's own list means the view must be told to redraw from
		// it.
		notifyDataSetChanged();
	}

	static class RevisionHolder {
		TextView nombrePersona;
		TextView direccionPersona;
		TextView poblacionPersona;
	}
}
