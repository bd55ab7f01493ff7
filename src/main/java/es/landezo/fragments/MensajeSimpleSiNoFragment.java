/*
 * Asks a three-way question with the message from newInstance: SÍ calls the host's onSi2, NO calls
 * onNo, and CANCELAR closes without any callback. Back and outside touches are blocked, so one of
 * the three buttons must be pressed.
 */
package es.landezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MensajeSimpleSiNoFragment extends DialogFragment {
	
	public static MensajeSimpleSiNoFragment newInstance(String titulo, String mensaje){
		MensajeSimpleSiNoFragment mssnf = new MensajeSimpleSiNoFragment();
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);
		mssnf.setArguments(args);
		return mssnf;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialogo = new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString("mensaje")).setPositiveButton("SÍ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both handlers cast the host activity to MensajeFragmentSiNoListener, so it must
				// implement that interface or a ClassCastException is thrown on click.
				MensajeFragmentSiNoListener listener = (MensajeFragmentSiNoListener) getActivity();
				listener.onSi2();
			}
		}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MensajeFragmentSiNoListener listener = (MensajeFragmentSiNoListener) getActivity();
				listener.onNo();
			}
		}).setNeutralButton("CANCELAR", null).create();
		dialogo.setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		return dialogo;
	}
	
	/**
	 * Because the method is onSi2 rather than onSi, one activity can implement both this and
	 * MensajeFragmentSiListener with separate yes handlers.
	 */
	public interface MensajeFragmentSiNoListener{
        public void onSi2();
        public void onNo();
    }
}
