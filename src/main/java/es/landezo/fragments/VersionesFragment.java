/*
 * Fetches the available app versions from the web service and lets the user pick one to download.
 * Each onStart launches a background request. Its result fills the list with a stable entry and a
 * development entry, each only when the response carries it, or shows a toast with the server's
 * message or a generic error. Tapping an entry hands its version string to the host, which must
 * implement VersionesListener.
 */
package es.landezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import es.landezo.gservicios.CallRest;
import es.landezo.gservicios.Comun;
import es.landezo.gservicios.R;
import es.landezo.gservicios.adapters.VersionesAdapter;
import es.landezo.gservicios.entities.Version;
import es.landezo.gservicios.entities.VersionResponse;

import java.util.ArrayList;
import java.util.List;

public class VersionesFragment extends DialogFragment {
	private ListView lv;
	
	public static VersionesFragment newInstance(String titulo) {
		VersionesFragment f = new VersionesFragment();
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_versiones, null);
		
		// The list has no adapter at first, so it stays empty until the request completes.
		lv = v.findViewById(R.id.lvVersiones);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				((VersionesListener)getActivity()).onDownloadVersion(((Version)parent.getAdapter().getItem(pos)).getVersion());
				if (getDialog() != null) {
					getDialog().dismiss();
				}
			}
		});
		
		b.setView(v)
		.setPositiveButton(getResources().getString(R.string.volver).toUpperCase(), null);
		
		AlertDialog d = b.create();
		// Touching outside and pressing back are both disabled, so only the Volver button or
		// picking a version closes the dialog.
		d.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
		return d;
	}
	
	private void cargarVersiones() {
		new CargarVersionesTask().execute();
	}
	
	private class CargarVersionesTask extends AsyncTask<Void, Void, VersionResponse> {
		@Override
		protected VersionResponse doInBackground(Void... params) {
			// Runs off the main thread; a null return is treated as a failed call in
			// onPostExecute.
			return CallRest.get(Comun.urlws, "version", null, null, null, VersionResponse.class);
		}
		
		@Override
		protected void onPostExecute(VersionResponse r) {
			// Closed with the return button before the answer came: nothing left to show.
			if (!isAdded())
				return;
			String mensaje = "";
			
			if (r != null) {
				// Id 1 marks success; any other id carries a message to show instead of a list.
				if (r.getRespuesta().getId() == 1) {
					List<Version> versiones = new ArrayList<Version>();
					Version v;
					
					if (r.getVersion() != null) {
						v = new Version();
						v.setTitulo(getResources().getString(R.string.version_estable));
						v.setVersion(r.getVersion());
						versiones.add(v);
					}
					
					if (r.getVersionDesarrollo() != null) {
						v = new Version();
						v.setTitulo(getResources().getString(R.string.version_desarrollo));
						v.setVersion(r.getVersionDesarrollo());
						versiones.add(v);
					}
					
					lv.setAdapter(new VersionesAdapter(getActivity().getApplicationContext(), versiones));
				} else {
					mensaje = r.getRespuesta().getMensaje();
				}
			} else {
				mensaje = "Error al actualizar la aplicación";
			}
			
			// An empty message means the list was filled, so no toast is shown.
			if (!mensaje.equals("")) {
				Toast.makeText(getActivity().getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Loading here repeats the request every time the dialog starts again, for example after
		// returning from the background.
		cargarVersiones();
	}
	
	public interface VersionesListener {
		void onDownloadVersion(String version);
	}
}
