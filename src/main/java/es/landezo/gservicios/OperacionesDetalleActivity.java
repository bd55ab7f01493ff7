/*
 * Lists every hour record of the current task (Comun.tarea) in a ListView through
 * LineaHorasAdapter. onCreate starts LlenaHorasTask with the task id. The task shows a progress
 * dialog and calls the "listahoras" operation off the UI thread. On a successful answer it binds
 * the list; otherwise it shows the server message or a generic error in a toast. onDestroy
 * dismisses the dialog if the screen closes while it is still visible.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.LineaHorasAdapter;
import es.landezo.gservicios.entities.ListaHorasResponse;
import es.landezo.gservicios.entities.TareaHoras;

import java.net.URLEncoder;
import java.util.List;

public class OperacionesDetalleActivity extends AppCompatActivity {
	private ProgressDialog dialog;
	private List<TareaHoras> horas;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operaciones_detalle);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(R.string.title_activity_operaciones_detalle));
		}

		new LlenaHorasTask().execute(String.valueOf(Comun.tarea.getIdTarea()));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
    	if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	private class LlenaHorasTask extends AsyncTask<String, Void, ListaHorasResponse> {
		protected void onPreExecute() {
			dialog = new ProgressDialog(OperacionesDetalleActivity.this);
			dialog.setMessage("Actualizando horas...");
			dialog.show();
		}
		
		protected ListaHorasResponse doInBackground(String... parametros) {
			// Cleared here and again in onPostExecute, so the field holds a list only after a
			// successful answer.
			horas = null;
			String parameters = "&tarea=" + URLEncoder.encode(parametros[0]);
			return CallRest.get(Comun.urlws, "listahoras", Comun.usuario, Comun.password, parameters, ListaHorasResponse.class);
		}
		
		protected void onPostExecute(ListaHorasResponse response) {
			horas = null;
			String mensaje = "";
			if (response != null) {
				// An id of 1 marks success; any other id carries the message to show.
				if (response.getRespuesta().getId() == 1) {
					if (response.getListahoras() != null) {
						horas = response.getListahoras();
					}
				}
				else {
					mensaje = response.getRespuesta().getMensaje();
				}
			}
			else {
				mensaje = "Error al actualizar horas";
			}
			
			// The ListView is looked up on each result, and a failed load leaves it with any
			// adapter it already had.
			if (horas != null) {
				ListView lv = findViewById(R.id.lvDetalleOperaciones);
				lv.setAdapter(new LineaHorasAdapter(OperacionesDetalleActivity.this, horas));
            }
			
			if (!mensaje.equals("")) {
				Toast toast = Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT);
				toast.show();
			}
			
			// The dialog was created in onPreExecute, so it exists here; the check skips
			// dismissing one that is already closed.
			if (dialog.isShowing())
				dialog.dismiss();
		}
	}
}
