/*
 * Shows a searchable list of providers in a dialog and reports the chosen provider's id back to
 * the host activity. The list comes from the GastosActivity host, which must also implement
 * ProveedoresListener, or the casts throw ClassCastException. Each search keystroke rebuilds the
 * field proveedores as a filtered copy and installs a new adapter, so later clicks index into that
 * filtered list.
 */
package es.landezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.landezo.gservicios.GastosActivity;
import es.landezo.gservicios.R;
import es.landezo.gservicios.adapters.ProveedoresAdapter;
import es.landezo.gservicios.entities.Cliente;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProveedoresFragment extends DialogFragment {
	private List<Cliente> proveedores;
	private EditText txtBuscar;
	private ListView lv;
	
	public static ProveedoresFragment newInstance(String titulo) {
		ProveedoresFragment f = new ProveedoresFragment();
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_proveedores, null);
		
		lv = v.findViewById(R.id.lvProveedores);
		txtBuscar = v.findViewById(R.id.txtProveedoresBuscar);
		
		// Field shared with filtrarProveedores; the click listener reads it at click time, so it
		// always matches the adapter currently shown.
		proveedores = ((GastosActivity) getActivity()).getProveedores();
		lv.setAdapter(new ProveedoresAdapter(getActivity().getApplicationContext(), proveedores));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				((ProveedoresListener)getActivity()).onSelectProveedor(proveedores.get(pos).getIdCliente());
				// The dialog closes only after the selection has been delivered to the host.
				getDialog().cancel();
			}
		});
		
		txtBuscar.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters again from the full list on every keystroke, so deleting characters
				// widens the results again.
				filtrarProveedores((GastosActivity) getActivity(), txtBuscar.getText().toString());
			}
			
		});
		
		return new AlertDialog.Builder(getActivity())
		.setView(v)
		.setPositiveButton("Volver", null)
		.create();
	}
	
	/**
	 * Case-insensitive substring match on the business name, and an empty string matches every
	 * entry. For example, typing "sa" keeps "Grupo Norte SA" and drops "Talleres Este".
	 */
	private void filtrarProveedores(GastosActivity activity, String denominacion) {
		proveedores = activity.getProveedores();
		Iterator<Cliente> i = proveedores.iterator();
		proveedores = new ArrayList<Cliente>();
		
		while (i.hasNext()) {
			Cliente c = i.next();
			
			if (c.getPersona().getDenominacionSocial().toLowerCase().contains(denominacion.toLowerCase())) {
				proveedores.add(c);
			}
		}
		
		lv.setAdapter(new ProveedoresAdapter(getActivity().getApplicationContext(), proveedores));
	}
	
	@Override
    public void show(FragmentManager manager, String tag)
	{
        // Allowing state loss lets the dialog be added even after the host has saved its state.
        // Any IllegalStateException raised anyway is only logged, and the dialog then does not
        // appear.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) { 
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }
	
	public interface ProveedoresListener {
		void onSelectProveedor(String idCliente);
	}
}
