/*
 * Edits three text values, name, area and phone, in a custom layout prefilled from the newInstance
 * arguments. Aceptar reads the three fields and passes them to the host activity through
 * AceptarPerjudicadoListener. Volver dismisses without reporting anything.
 */
package es.landezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import es.landezo.gservicios.R;

public class PerjudicadoFragment extends DialogFragment {
	
	/**
	 * Kept as fields so guardarDatosPerjudicado can read the edited text when Aceptar is pressed.
	 */
	private EditText txtNombre, txtArea, txtTelefono; 
	
	public static PerjudicadoFragment newInstance(String titulo, String nombre, String area, String tlfono){
		PerjudicadoFragment pf = new PerjudicadoFragment();
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("nombre", nombre);
		args.putString("area", area);
		args.putString("telefono", tlfono);
		pf.setArguments(args);
		return pf;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.fragment_perjudicado, null);
		txtNombre = dialoglayout.findViewById(R.id.txtPerjudicadoNombre);
		txtArea = dialoglayout.findViewById(R.id.txtPerjudicadoArea);
		txtTelefono = dialoglayout.findViewById(R.id.txtPerjudicadoTelefono);
		
		txtNombre.setText(getArguments().getString("nombre"));
		txtArea.setText(getArguments().getString("area"));
		txtTelefono.setText(getArguments().getString("telefono"));
		
		// The same arguments are reread and nulls turned into empty strings so their lengths can
		// place the cursors.
		String nombre = getArguments().getString("nombre");
		String area = getArguments().getString("area");
		String telefono = getArguments().getString("telefono");
		
		if (nombre == null) { nombre = ""; }
		if (area == null) { area = ""; }
		if (telefono == null) { telefono = ""; }
		
		// Puts each cursor after its prefilled text; e.g. a three-letter name gives position 3.
		txtNombre.setSelection(nombre.length());
		txtArea.setSelection(area.length());
		txtTelefono.setSelection(telefono.length());
		
		AlertDialog dialogo = new AlertDialog.Builder(getActivity()).setView(dialoglayout).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				guardarDatosPerjudicado();  
			}
		}).setNegativeButton("Volver", null).create();
	
		// Back and outside touches are blocked, so the dialog closes only through Aceptar or
		// Volver.
		setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		
		return dialogo;
	}
	
	private void guardarDatosPerjudicado() {
		String nombre = txtNombre.getText().toString();
		String area = txtArea.getText().toString();
		String tlfno = txtTelefono.getText().toString();
		// The host activity must implement AceptarPerjudicadoListener or this cast throws
		// ClassCastException; values are passed as typed, including empty strings.
		AceptarPerjudicadoListener app = (AceptarPerjudicadoListener) getActivity();
		app.onAceptarPerjudicado(nombre, area, tlfno);
	}
	
	public interface AceptarPerjudicadoListener{
        public void onAceptarPerjudicado(String nombre, String area, String telefono);
    }
}
