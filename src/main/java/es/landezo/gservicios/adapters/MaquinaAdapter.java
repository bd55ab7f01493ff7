/*
 * Lists Maquinas by matrícula for a selector-style widget, in both the closed view and the entries
 * of the open list. The two methods produce identical rows: each inflates the same single-label
 * layout, caches a MaquinaHolder in the tag and stripes by position parity. A null list counts as
 * empty, and ids are plain positions.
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
import es.landezo.gservicios.entities.Maquinas;

import java.util.List;

public class MaquinaAdapter extends BaseAdapter {
	private final Context context;
	private final List<Maquinas> maquinas;

	public MaquinaAdapter(Context context, List<Maquinas> maquinas) {
		this.context = context;
		this.maquinas = maquinas;
	}

	@Override
	public int getCount() {
		if (maquinas != null) {
			return this.maquinas.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return maquinas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    private class MaquinaHolder {
        TextView maquina;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	MaquinaHolder maquinaHolder;

    	// A new row is inflated only when there is nothing to recycle; otherwise the cached holder
    	// is read back from the tag.
    	if (view == null) {
    		view = li.inflate(R.layout.list_simple_string, parent, false);
    		maquinaHolder = new MaquinaHolder();

    		maquinaHolder.maquina = view.findViewById(R.id.lblListSimpleString);
    		view.setTag(maquinaHolder);
    	} else {
    		maquinaHolder = (MaquinaHolder) view.getTag();
    	}

		maquinaHolder.maquina.setText(maquinas.get(position).getMatricula());

		// Position 0 gets the fixed color, 1 is transparent, 2 colored again, and so on.
		if (position % 2 == 0) {
			view.setBackgroundColor(Color.parseColor("#D3D3D3"));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}

        return view;
    }

	/**
	 * Matches getView exactly, so the open list's entries look like the closed item, stripes
	 * included.
	 */
	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MaquinaHolder maquinaHolder;

		if (view == null) {
			view = li.inflate(R.layout.list_simple_string, parent, false);
			maquinaHolder = new MaquinaHolder();

			maquinaHolder.maquina = view.findViewById(R.id.lblListSimpleString);
			view.setTag(maquinaHolder);
		} else {
			maquinaHolder = (MaquinaHolder) view.getTag();
		}

		maquinaHolder.maquina.setText(maquinas.get(position).getMatricula());

		if (position % 2 == 0) {
			view.setBackgroundColor(Color.parseColor("#D3D3D3"));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		return view;
	}
}
