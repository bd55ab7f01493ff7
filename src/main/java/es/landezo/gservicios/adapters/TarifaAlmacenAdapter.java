/*
 * Lists warehouse lines, with even rows shaded. Each row shows the linked rate's description and a
 * unit count followed by the word unidades. Every method reads the list by reference. Inflated
 * rows keep their two text views in a holder in the tag so they can be reused.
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
import es.landezo.gservicios.entities.LineaAlmacen;

import java.util.List;

public class TarifaAlmacenAdapter extends BaseAdapter{

	private Context context;
	private List<LineaAlmacen> lista;
	
	public TarifaAlmacenAdapter(Context context, List<LineaAlmacen> lista) {
		this.context = context;
		this.lista = lista;
	}
	
	@Override
	public int getCount() {
		return (lista!=null)?lista.size():0;
	}

	@Override
	public Object getItem(int pos) {
		return lista.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		TarifaAlmacenHolder localHolder;
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuses the listlineasparte row layout, so that layout must contain the descripcion
			// and unidades views.
			convertView = inflator.inflate(R.layout.listlineasparte, parent, false);
			localHolder = new TarifaAlmacenHolder();			
			localHolder.descripcion = convertView.findViewById(R.id.descripcion);
			localHolder.unidades = convertView.findViewById(R.id.unidades);
			convertView.setTag(localHolder);
		} else {
			localHolder = (TarifaAlmacenHolder)convertView.getTag();
		}
		localHolder.descripcion.setText(lista.get(pos).getTarifa().getDescripcion());
		// The unit count text comes from Comun.getNumeroFormateado with " unidades" appended. The
		// line above needs every entry to carry a rate.
		localHolder.unidades.setText(Comun.getNumeroFormateado(lista.get(pos).getUnidades())+" unidades");
		
		// Both branches set a colour so a recycled row never keeps its previous shade.
		if (pos % 2 == 0) {
			convertView.setBackgroundColor(Color.parseColor("#D3D3D3"));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return convertView;		
	}
	
	private class TarifaAlmacenHolder {
		TextView descripcion;
		TextView unidades;
	}
	

}
