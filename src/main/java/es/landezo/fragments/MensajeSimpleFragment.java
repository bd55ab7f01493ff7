/*
 * Shows the message given to newInstance with one Aceptar button that only dismisses; back and
 * outside touches are blocked.
 */
package es.landezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MensajeSimpleFragment extends DialogFragment {
	
	public static MensajeSimpleFragment newInstance(String titulo, String mensaje){
		MensajeSimpleFragment msf = new MensajeSimpleFragment();
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		args.putString("mensaje", mensaje);
		msf.setArguments(args);
		return msf;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null listener means Aceptar only closes the dialog.
		AlertDialog dialogo = new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString("mensaje")).setPositiveButton("Aceptar", null).create();
		
		dialogo.setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		return dialogo;
	}
	
	/**
	 * Works like show in BaseFragment: committing with state loss allowed avoids the exception
	 * thrown when showing after the host saved its state. Any IllegalStateException that is still
	 * raised is only logged.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		}
		catch (IllegalStateException e) {
			Log.d("ABSDIALOGFRAG", "Exception", e);
		}
	}
}
