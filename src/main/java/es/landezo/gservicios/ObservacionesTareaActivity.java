/*
 * Fetches the observations of one task from the web service and shows them in a list. onCreate
 * reads the "tarea" extra to choose the task from shared state in Comun: "pendiente" uses
 * Comun.tareaPendiente, and any other value uses Comun.tarea. If the chosen task is null, no
 * request is made and the list keeps its empty view. LlenaObservacionesTask shows a progress
 * dialog and calls the "listaobservaciones" operation on a background thread. Back on the UI
 * thread it either binds the result to an ObservacionesAdapter or shows a toast.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.ObservacionesAdapter;
import es.landezo.gservicios.entities.ObservacionesResponse;
import es.landezo.gservicios.entities.ServicioObservaciones;

import java.net.URLEncoder;
import java.util.List;

public class ObservacionesTareaActivity extends AppCompatActivity {
	private ListView lv;
	/**
	 * Assigned only when the server answers with id 1 and a non-null list, so it stays null after
	 * an error.
	 */
	private List<ServicioObservaciones> observaciones;
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_observaciones_tarea);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(R.string.title_activity_observaciones_tarea));
		}

		lv = findViewById(R.id.lvObservacionesTareaObs);
		// The label appears while no adapter is set or the adapter is empty, which covers failed
		// loads and tasks without observations.
		lv.setEmptyView(findViewById(R.id.lblObservacionesTareaSinObservaciones));
		String strTipo = getIntent().getStringExtra("tarea");
		if (strTipo.equals("pendiente")) {
			if (Comun.tareaPendiente != null)
				new LlenaObservacionesTask().execute(String.valueOf(Comun.tareaPendiente.getIdTarea()));
		}
		else {
			if (Comun.tarea != null)
				new LlenaObservacionesTask().execute(String.valueOf(Comun.tarea.getIdTarea()));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	private class LlenaObservacionesTask extends AsyncTask<String, Void, ObservacionesResponse> {
		protected void onPreExecute() {
			dialog = new ProgressDialog(ObservacionesTareaActivity.this);
			dialog.setMessage("Cargando Observaciones...");
			dialog.show();
		}
	
		protected ObservacionesResponse doInBackground(String... parametros) {
			// The task id is URL-encoded before it is joined into the parameter string passed to
			// CallRest.get.
			String parameters = "&tarea=" + URLEncoder.encode(parametros[0]);
			return CallRest.get(Comun.urlws, "listaobservaciones", Comun.usuario, Comun.password, parameters, ObservacionesResponse.class);
		}
	
		protected void onPostExecute(ObservacionesResponse response) {
			// An empty string means there is no error to show. A response with id 1 and a null
			// list also leaves it empty, so that case shows no toast and leaves the list
			// unchanged.
			String mensaje = "";
			if (response != null) {
				if (response.getRespuesta().getId() == 1) {
					if (response.getObservaciones() != null) {
						observaciones = response.getObservaciones();
						lv.setAdapter(new ObservacionesAdapter(ObservacionesTareaActivity.this, observaciones));
					}
				}
				else {
					mensaje = response.getRespuesta().getMensaje();
				}
			}
			else {
				mensaje = "Error al cargar observaciones";
			}

			if (!mensaje.equals("")) {
				Toast toast = Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT);
				toast.show();
			}
			
			// The dialog was created in onPreExecute of this same task, so it is non-null here;
			// the check skips dismissing a dialog that is already closed.
			if (dialog.isShowing())
				dialog.dismiss();
		}
	}
}
