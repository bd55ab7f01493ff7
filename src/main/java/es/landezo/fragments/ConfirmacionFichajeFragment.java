/*
 * Builds a confirmation dialog from a custom layout. Its single label shows the message passed to
 * newInstance, coloured red on error and sea green otherwise, and there is one accept button.
 */
package es.landezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import es.landezo.gservicios.R;

public class ConfirmacionFichajeFragment extends BaseFragment {
	private TextView lblConfirmacion;
	
	/**
	 * Arguments go in a Bundle so they survive the fragment being recreated; onCreateDialog reads
	 * them back through setTextConfirmacion.
	 */
	public static ConfirmacionFichajeFragment newInstance(String titulo, String mensaje, boolean error) {
		ConfirmacionFichajeFragment frag = new ConfirmacionFichajeFragment();
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);
		args.putBoolean("error", error);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.fragment_confirmacion_fichaje, null);
		lblConfirmacion = dialoglayout.findViewById(R.id.lblFragmentConfirmacionFichaje);
		// Must run after the label is found, since setTextConfirmacion writes straight into
		// lblConfirmacion.
		setTextConfirmacion();
		// A null listener makes the accept button just dismiss the dialog.
		builder.setView(dialoglayout).setPositiveButton(getResources().getString(R.string.aceptar), null);
		AlertDialog dialogo = builder.create();
		dialogo.setCanceledOnTouchOutside(false);
		
		return dialogo;
	}
	
	private void setTextConfirmacion() {
		boolean error = getArguments().getBoolean("error");
		// A missing message becomes an empty label rather than null text.
		String mensaje = getArguments().getString("mensaje")!=null?getArguments().getString("mensaje"):"";
		lblConfirmacion.setText(mensaje);
		int colorMensaje = error?Color.RED:Color.parseColor("#2E8B57");
		lblConfirmacion.setTextColor(colorMensaje);
	}
}
