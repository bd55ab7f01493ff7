/*
 * Asks a yes/no question with the message from newInstance; only SÍ reaches the host, through
 * MensajeFragmentSiListener.onSi, while NO just closes the dialog.
 */
package es.landezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MensajeSimpleSiFragment extends DialogFragment {

	public static MensajeSimpleSiFragment newInstance(String titulo, String mensaje){
		MensajeSimpleSiFragment msssf = new MensajeSimpleSiFragment();
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);
		msssf.setArguments(args);
		return msssf;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog dialogo = new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString("mensaje")).setPositiveButton("SÍ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The host activity must implement MensajeFragmentSiListener or this cast throws
				// ClassCastException.
				MensajeFragmentSiListener listener = (MensajeFragmentSiListener) getActivity();
				listener.onSi();
			}
		}).setNegativeButton("NO",null).create();
		dialogo.setCanceledOnTouchOutside(false);
		// With back and outside touches blocked, the user must answer SÍ or NO.
		setCancelable(false);
		return dialogo;
	}
	
	/**
	 * Implemented by the host activity to act on a confirmed answer.
	 */
	public interface MensajeFragmentSiListener{
        public void onSi();
    }
}
