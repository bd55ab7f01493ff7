/*
 * Asks whether to synchronise pending lines, showing the message from newInstance; SINCRONIZAR
 * calls the host activity's onSincronizarHistorico and CANCELAR just dismisses.
 */
package es.landezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Extending BaseFragment lets it be shown even after the host saved its state.
 */
public class LineasNoSincronizadasFragment extends BaseFragment {
	
	public static LineasNoSincronizadasFragment newInstance(String titulo, String mensaje){
		LineasNoSincronizadasFragment lnsf = new LineasNoSincronizadasFragment();
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);
		lnsf.setArguments(args);
		return lnsf;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString("mensaje")).setPositiveButton("SINCRONIZAR", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The host activity must implement SincronizarHistoricoListener, or this cast
				// throws ClassCastException when the button is pressed.
				SincronizarHistoricoListener listener = (SincronizarHistoricoListener) getActivity();
				listener.onSincronizarHistorico();
			}
		}).setNegativeButton("CANCELAR",null).create();
	}
	
	public interface SincronizarHistoricoListener{
        public void onSincronizarHistorico();
    }
}
