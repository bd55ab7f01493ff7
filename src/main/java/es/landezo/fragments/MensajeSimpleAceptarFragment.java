/*
 * Shows a message that can only be closed with Aceptar, which always notifies the host activity
 * through AceptarListener.onAceptar.
 */
package es.landezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MensajeSimpleAceptarFragment extends DialogFragment {
	
	public static MensajeSimpleAceptarFragment newInstance(String titulo, String mensaje){
		MensajeSimpleAceptarFragment msaf = new MensajeSimpleAceptarFragment();
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);
		msaf.setArguments(args);
		return msaf;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialogo = new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString("mensaje")).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Throws ClassCastException if the host activity does not implement
				// AceptarListener.
				AceptarListener listener = (AceptarListener) getActivity();
				listener.onAceptar();
			}
		}).create();
		
		// Blocking outside touches and the back key makes Aceptar the only way out, so onAceptar
		// runs whenever the user closes the dialog.
		dialogo.setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		return dialogo;
	}
	
	public interface AceptarListener{
        public void onAceptar();
    }
}
