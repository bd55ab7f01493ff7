/*
 * Edits the observations text of one task in a dialog. The current value is loaded from the Parte
 * table when the dialog is built. It is written back through Comun.insertaObservacion when the
 * fragment is destroyed, whichever way the dialog closed. The instance is retained so the task id
 * and the edit field outlive configuration changes.
 */
package es.landezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import es.landezo.gservicios.Comun;
import es.landezo.gservicios.ConexionBD;
import es.landezo.gservicios.R;

public class DialogoObservaciones extends DialogFragment {

	private int idTarea;
	private EditText txtObservaciones;

	public static DialogoObservaciones newInstance(int idTarea){
		DialogoObservaciones frag = new DialogoObservaciones();
		Bundle args = new Bundle();
		args.putInt("idTarea", idTarea);
		frag.setArguments(args);
		return frag;
	}
	
	
	@Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Retained instances are not destroyed on configuration changes, so onDestroy and its save
	    // run only when the fragment really goes away.
	    setRetainInstance(true);
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    idTarea = getArguments().getInt("idTarea");

	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View dialoglayout = inflater.inflate(R.layout.fragment_dialogo_observaciones, null);
	    builder.setView(dialoglayout);
	    
		//Recuperamos el EDITTEXT con las Observaciones
		txtObservaciones =  dialoglayout.findViewById(R.id.txtFragmentObservacionesObs);
		
		ConexionBD bd = new ConexionBD(getActivity());
    	bd.openDataBase();
    	Cursor c = bd.ejecutaConsulta("SELECT observaciones FROM Parte where idtarea="+idTarea);        	
    	// Only the first matching row is read; with none the field stays empty.
    	if (c.moveToNext()) {
    		txtObservaciones.setText(c.getString(0));
    	}
    	// Places the cursor after the loaded text so typing appends.
    	txtObservaciones.setSelection(txtObservaciones.getText().toString().length());
		
		c.close();
		bd.close();
	    // The empty click handler just lets the button dismiss; saving happens in onDestroy.
	    builder.setMessage("").setTitle("Observaciones").setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
	    	});
	    // Create the AlertDialog object and return it
	    return builder.create();
	  }
	
	@Override
	public void onDestroyView() {
	    // Make sure this release the dialog onDestroyView, instead of onDestroy()
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);
	    super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Comun.insertaObservacion(getActivity(), idTarea, txtObservaciones.getText().toString());
	}
}
