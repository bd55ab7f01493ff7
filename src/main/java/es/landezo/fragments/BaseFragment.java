/*
 * Shows subclass dialogs through an add transaction committed with state loss allowed, so showing
 * after the host has saved its state does not throw.
 */
package es.landezo.fragments;

import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class BaseFragment extends DialogFragment {

	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		} 
		catch (IllegalStateException e) {
			// Any IllegalStateException still raised is only logged, so the dialog is silently not
			// shown.
			Log.d("ABSDIALOGFRAG", "Exception", e); 
		}
	}

}
