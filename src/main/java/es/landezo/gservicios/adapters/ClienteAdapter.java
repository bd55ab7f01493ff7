/*
 * Shows clients as rows with code, name and address plus town, reusing recycled rows through a
 * ViewHolder kept in the view tag. setIndiceSeleccionado marks one row, and getView paints that
 * row with a highlight color that takes precedence over the alternating even/odd background.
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
import es.landezo.gservicios.entities.Cliente;

import java.util.List;

public class ClienteAdapter extends BaseAdapter {
	private final Context context;
	private final List<Cliente> clientes;
	/**
	 * Position of the highlighted row, or -1 for none; it starts at -1, so nothing is highlighted
	 * until it is set.
	 */
	private int indiceSeleccionado;
	
	public ClienteAdapter(Context context, List<Cliente> clientes) {
		this.context = context;
		this.clientes = clientes;
		this.indiceSeleccionado = -1;
	}

	@Override
	public int getCount() {
		if (clientes != null) {
			return this.clientes.size();
		} else {
			return 0;
		}
	}
	
	/**
	 * Only stores the index; rows already on screen keep their color until getView runs for them
	 * again, for example after notifyDataSetChanged.
	 */
	public void setIndiceSeleccionado(int indice) {
		this.indiceSeleccionado = indice;
	}
	
	public int getIndiceSeleccionado() {
		return this.indiceSeleccionado;
	}

	@Override
	public Object getItem(int position) {
		return clientes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    static class ViewHolder {
    	public TextView txtCodigo;
    	public TextView txtNombre;
    	public TextView txtDireccion;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;

    	if (view == null) {
    		view = inflater.inflate(R.layout.listclientes, viewGroup, false);
    		holder = new ViewHolder();
    		holder.txtCodigo = view.findViewById(R.id.txtListClientesCodigo);
    		holder.txtNombre = view.findViewById(R.id.txtListClientesNombre);
    		holder.txtDireccion = view.findViewById(R.id.txtListClientesDireccion);
    		view.setTag(holder);
    	} else {
    		holder = (ViewHolder) view.getTag();
    	}

		holder.txtCodigo.setText(clientes.get(position).getIdCliente());
		holder.txtNombre.setText(clientes.get(position).getPersona().getDenominacionSocial().trim());
		// Direccion and poblacion are trimmed separately and joined with no space, so "A " and "
		// B" give "A(B)".
		holder.txtDireccion.setText(clientes.get(position).getPersona().getDireccion().trim() + "(" + clientes.get(position).getPersona().getPoblacion().trim() + ")");
		
		// The highlight wins over striping: with index 3, row 3 is highlighted, row 2 gets the
		// even color and row 1 is transparent.
		if (this.indiceSeleccionado != -1 && (position == this.indiceSeleccionado)) {
			view.setBackgroundColor(Color.parseColor("#f8ea84"));
		} else if (position % 2 == 0) {
			view.setBackgroundColor(Color.parseColor("#D3D3D3"));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}

        return view;
    }
}
