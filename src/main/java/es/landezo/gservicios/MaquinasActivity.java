/*
 * Lists machines loaded from a web service and, when one is tapped, saves its registration to the
 * service and makes it the shared operator's machine before closing with RESULT_OK. onCreate
 * starts LlenaMaquinasTask, whose result fills the maquinas field and the ListView adapter. A tap
 * stores the row position in indiceMaquina and starts GuardaMatriculaTask, which reads both fields
 * again when it completes. Each task owns one progress dialog, and onDestroy dismisses whichever
 * one is still showing.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.MaquinaAdapter;
import es.landezo.gservicios.entities.Maquinas;
import es.landezo.gservicios.entities.MaquinasResponse;
import es.landezo.gservicios.entities.Respuesta;

import java.util.List;

public class MaquinasActivity extends AppCompatActivity {

	/**
	 * Stays null until the load succeeds; rows exist only once the adapter is set, so the click
	 * handler never runs before this list is filled.
	 */
	private List<Maquinas> maquinas;
	private ListView lv;
	private ProgressDialog dialog;
	private ProgressDialog dialog2;
	/**
	 * Position of the last tapped row, shared between the click handler and
	 * GuardaMatriculaTask.onPostExecute, which uses it to pick the machine to assign.
	 */
	private int indiceMaquina;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maquinas);
		
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null){
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(R.string.title_activity_maquinas));
		}
		
		lv =  findViewById(R.id.lvMaquinas);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentAdapter, View view, int posicion, long id) {
				indiceMaquina=posicion;
				GuardaMatriculaTask guarda = new GuardaMatriculaTask();
				guarda.execute(maquinas.get(indiceMaquina).getMatricula());
			}
		});
		
		LlenaMaquinasTask llena = new LlenaMaquinasTask();
        llena.execute();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed would otherwise outlive its
		// window.
		if (dialog!=null && dialog.isShowing()) dialog.dismiss();
		if (dialog2!=null && dialog2.isShowing()) dialog2.dismiss();
	}

	private class LlenaMaquinasTask extends AsyncTask<Void, Void, MaquinasResponse> {
		@Override
        protected void onPreExecute() {
			dialog = new ProgressDialog(MaquinasActivity.this);
			dialog.setMessage("Actualizando Vehículos...");
			dialog.show();
        }

        @Override
        protected MaquinasResponse doInBackground(Void... params) {
        	// Extra parameters are passed as a query fragment that begins with '&', appended by
        	// CallRest after the method name and credentials.
        	String cadenaParametros = "&controlcentro=0";
        	return CallRest.get(Comun.urlws, "listamaquinas", Comun.usuario, Comun.password, cadenaParametros, MaquinasResponse.class);
        }

        @Override
        protected void onPostExecute(MaquinasResponse maquinasResponse) {
        	String mensaje = "";
        	
        	if (maquinasResponse!= null) {
        		// An id of 1 is treated as success; any other id shows the service's own message.
        		if (maquinasResponse.getRespuesta().getId()==1) {
        			if (maquinasResponse.getMaquinas() != null) {
	        			maquinas = maquinasResponse.getMaquinas();
	        			lv.setAdapter(new MaquinaAdapter(MaquinasActivity.this, maquinas));
        			} else {
            			mensaje = "Error al cargar las máquinas";
                	}
    			} else {
    				mensaje = maquinasResponse.getRespuesta().getMensaje();
            	}
    		} else {
    			mensaje = "Error al cargar las máquinas";
        	}
        	
        	// An empty message means the list loaded, so a toast appears only on failure.
        	if (!mensaje.equals("")) Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
        	
        	if (dialog.isShowing()) dialog.dismiss();
        }
    }
	
	private class GuardaMatriculaTask extends AsyncTask<String, Void, Respuesta> {
		@Override
        protected void onPreExecute() {
			dialog2 = new ProgressDialog(MaquinasActivity.this);
			dialog2.setMessage("Guardando matrícula...");
			dialog2.show();
        }

        @Override
        protected Respuesta doInBackground(String... params) {
			String cadenaParametros = "&tarea=0&matricula=" + params[0]; 
			return CallRest.get(Comun.urlws, "grabamatricula", Comun.usuario, Comun.password, cadenaParametros, Respuesta.class);
        }

        @Override
        protected void onPostExecute(Respuesta respuesta) {
        	String mensaje = "";
        	
        	if (respuesta == null) {
        		mensaje = "Error al guardar la matrícula";
        	} else {
	    		if (respuesta.getId()==1) {
					// On success the machine at the stored row index becomes the operator's
					// current machine.
					Comun.operario.setMaquina(maquinas.get(indiceMaquina));
					setResult(RESULT_OK);
		        } else {
		        	mensaje = respuesta.getMensaje();
		        }
        	}
    		
        	// An empty message means the save succeeded, so the screen closes; on failure it stays
        	// open and the user can tap another row.
        	if (mensaje.equals("")) {
        		setResult(RESULT_OK);
				finish();
        	} else {
				Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
			}
        	
        	// The dialog is dismissed even after finish(), because finish only schedules the
        	// activity's destruction.
        	if (dialog2.isShowing()) dialog2.dismiss();
        }
	}

}
