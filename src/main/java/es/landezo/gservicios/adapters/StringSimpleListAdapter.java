/*
 * Shows a list of strings, one per row in the single-text layout, with even rows shaded. The list
 * is held by reference and read by every method. Inflated rows keep their text view in a holder in
 * the tag, so recycled rows skip the lookup.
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

import java.util.List;

public class StringSimpleListAdapter extends BaseAdapter{

	private Context context;
	private List<String> lista;
	
	public StringSimpleListAdapter(Context context, List<String> lista) {
		this.context = context;
		this.lista = lista;
	}
	
	@Override
	public int getCount() {
		// A null list reads as zero rows.
		return (lista!=null)?lista.size():0;
	}

	@Override
	public Object getItem(int pos) {
		return lista.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is just the position.
		return pos;
	}
	
	public View getView(int pos, View convertView, ViewGroup parent) {
		Holder phholder;
		if (convertView == null) {
			// Create or inflate the View for the row type
			LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.list_simple_string, parent, false);	
			phholder = new Holder();			
			phholder.string = convertView.findViewById(R.id.lblListSimpleString);
			convertView.setTag(phholder);
		} else {
			phholder = (Holder)convertView.getTag();
		}
		phholder.string.setText(lista.get(pos));
		
		// Positions 0, 2 and 4 get the shade. Odd rows are set transparent to clear any colour a
		// recycled row carries.
		if (pos % 2 == 0) {
			convertView.setBackgroundColor(Color.parseColor("#D3D3D3"));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;		
	}
	
	private class Holder {
		TextView string;
	}

}
