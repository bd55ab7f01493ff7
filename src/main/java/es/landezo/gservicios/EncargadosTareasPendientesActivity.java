/*
 * Shows a supervisor the pending tasks or services of one team, or centre in the Ascensores mode,
 * and lets them open one for detail. onCreate wires the views and starts GetEquiposOperariosTask,
 * whose result fills the spinner. Selecting a spinner entry calls selectEquipo, which starts
 * LlenaTareasTask to fetch the tasks for Comun.operario, that team and the "opcion" extra. The
 * text filter rebuilds the list adapter from tareas into tareasFiltro, and the click handler picks
 * from whichever list matches the filter state. Both tasks share the dialog field, and the chosen
 * task and team are handed on through Comun.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.EquipoAdapter;
import es.landezo.gservicios.adapters.TareaAdapter;
import es.landezo.gservicios.entities.Equipo;
import es.landezo.gservicios.entities.ListaEquiposResponse;
import es.landezo.gservicios.entities.Tarea;
import es.landezo.gservicios.entities.TareasResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class EncargadosTareasPendientesActivity extends AppCompatActivity {
	private ListView lvTareas;
	/**
	 * Last list fetched by LlenaTareasTask. Each load replaces it rather than clearing it, and no
	 * assignment here leaves it null.
	 */
	private List<Tarea> tareas;
	/**
	 * Matches for the current filter; it is only used while txtFiltro is non-empty.
	 */
	private List<Tarea> tareasFiltro;
	private List<Equipo> equipos;
	private Spinner sp;
	private TextView lblSinTareas;
	private EditText txtFiltro;
	/**
	 * Progress dialog of whichever task started last; each task's onPreExecute replaces it and
	 * onDestroy dismisses it.
	 */
	private ProgressDialog dialog;
	/**
	 * Id of the team picked in the spinner, used by the refresh menu item; it is null until a team
	 * is selected.
	 */
	private String idEquipo;
	private TextView lblEquipo;
	private TextView lblSeleccione;
	private LinearLayout lytFiltro;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_encargados_tareas_pendientes);
		
		lvTareas=findViewById(R.id.lvTareasPendientesTareas);
		lblSinTareas=findViewById(R.id.lblTareasPendientesSinTareas);
		lblEquipo=findViewById(R.id.lblTareasPendientesEquipo);
		lblSeleccione=findViewById(R.id.lbllTareasPendientesSeleccione);
		txtFiltro=findViewById(R.id.txtTareasPendientesFiltro);		
		lytFiltro=findViewById(R.id.lytTareasPendientesFiltro);
		sp=findViewById(R.id.spTareasPendientesEquipo);
		lvTareas.setEmptyView(lblSinTareas);
		
		tareas=new ArrayList<>();
		tareasFiltro=new ArrayList<>();
		ActionBar actionBar=getSupportActionBar();
		// In Ascensores mode the teams are shown as centres, so only the labels change; the list
		// and the calls stay the same.
		if(Comun.modoAplicacion.equals("Ascensores")){
			lblEquipo.setText("Centros:");
			lblSeleccione.setText("Seleccione un centro");
		}
		if(actionBar!=null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);	        
			// The launching Intent must carry an "opcion" string extra. "0" means pending tasks
			// and any other value means pending services, and the same test picks the progress and
			// error texts in LlenaTareasTask.
			if(getIntent().getStringExtra("opcion").equals("0")){
				actionBar.setTitle(getResources().getString(R.string.title_activity_tareas_pendientes));
			}
			else{
				actionBar.setTitle(getResources().getString(R.string.title_activity_servicios_pendientes));
				lblSinTareas.setText("Sin servicios pendientes");
			}
		}  
		
		lvTareas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes the list the current adapter was built from: tareas when the
				// filter is empty, tareasFiltro otherwise, mirroring filtrarTareas.
				if(txtFiltro.getText().toString().equals("")){
					if(tareas!=null){
						Comun.tareaPendiente=tareas.get(position);
					}
				}
				else
				{					
					if(tareasFiltro!=null){
						Comun.tareaPendiente=tareasFiltro.get(position);
					}
				}
				
				Intent i=new Intent(EncargadosTareasPendientesActivity.this, DetalleServicioTareaPendienteActivity.class);					
				// The detail screen reads Comun.tareaPendiente; its result comes back through
				// onActivityResult with request code Comun.REQ_OK.
				startActivityForResult(i,Comun.REQ_OK);
			}
			
		});
		
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				selectEquipo(pos);				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
								
			}			
		});
				
		txtFiltro.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {							
				// Refilters on every keystroke, including the programmatic clears done before each
				// reload.
				filtrarTareas(txtFiltro.getText().toString());			

			}

			@Override
			public void afterTextChanged(Editable s) {		
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}



		});

		new GetEquiposOperariosTask().execute();
	}
	
	private void selectEquipo(int pos){					
		// Guards against a selection made before the team list has loaded or when it came back
		// empty.
		if(equipos==null||equipos.isEmpty())
			return;		
		
		// Clearing the filter first makes the watcher reinstall the full list, so clicks index
		// tareas while the new load runs.
		txtFiltro.setText("");
		idEquipo=equipos.get(pos).getIdEquipo();
		// Stored globally so onActivityResult can reload the same team after the detail screen
		// closes.
		Comun.equipoSeleccionado=equipos.get(pos);
		// Without a logged-in operator nothing is fetched and the list keeps its previous content.
		if(Comun.operario!=null){
			new LlenaTareasTask().execute(String.valueOf(Comun.operario.getIdoperario()),idEquipo,getIntent().getStringExtra("opcion"));
		}
	}
	
	private void filtrarTareas(String filtro){
		// With no tasks loaded the filter leaves the adapter as it is.
		if(tareas==null||tareas.size()==0)
			return;
		
		if(!filtro.equals("")){
			String poblacion,direccion,denominacionSocial,operario;
			tareasFiltro=tareas;
			tareasFiltro=new ArrayList<>();
			// Case-insensitive substring match on the client's town, address and business name,
			// and on the assigned operator's name; a null field counts as empty. For example,
			// filter "mad" keeps a task whose town is "Madrid", since "madrid" contains "mad".
			for(Tarea tarea:tareas){
				poblacion=tarea.getServicio().getCliente().getPersona().getPoblacion();
				direccion=tarea.getServicio().getCliente().getPersona().getDireccion();
				denominacionSocial=tarea.getServicio().getCliente().getPersona().getDenominacionSocial();		
				operario=(tarea.getOperario()!=null&&tarea.getOperario().getPersona()!=null?tarea.getOperario().getPersona().getDenominacionSocial():"");
				if(poblacion==null){
					poblacion="";
				}
				if(direccion==null)
					direccion="";
				if(denominacionSocial==null)
					denominacionSocial="";
				if(operario==null)
					operario="";
								
				if(poblacion.toLowerCase().contains(filtro.toLowerCase())||direccion.toLowerCase().contains(filtro.toLowerCase())||denominacionSocial.toLowerCase().contains(filtro.toLowerCase())||operario.toLowerCase().contains(filtro.toLowerCase()))
					tareasFiltro.add(tarea);				
			}
			TareaAdapter a=new TareaAdapter(getApplicationContext(), tareasFiltro,1);		
			lvTareas.setAdapter(a);
			
		}
		else{
			// An empty filter goes back to the full list, so item clicks use tareas again.
			TareaAdapter a=new TareaAdapter(getApplicationContext(), tareas,1);		
			lvTareas.setAdapter(a);
		}
	}
	
	public void onDestroy(){
		super.onDestroy();
		// Dismissing here keeps a dialog from outliving the activity while a task is still
		// running.
		if(dialog!=null&&dialog.isShowing())
			dialog.dismiss();		
	}
	
	/**
	 * After the detail screen returns OK, a Comun.contadorOperarios of 0 means the task was
	 * reassigned; otherwise it counts the operators it was added to. The filter is cleared and the
	 * list reloaded for Comun.equipoSeleccionado.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		
		if(requestCode==Comun.REQ_OK){
			if(resultCode==RESULT_OK){				
				if(Comun.contadorOperarios==0){
					Toast.makeText(getApplicationContext(), "Tarea cambiada de operario", Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getApplicationContext(), "Ha añadido/creado la tarea a "+Comun.contadorOperarios+" operario/s", Toast.LENGTH_LONG).show();
				}
				txtFiltro.setText("");
				if(Comun.operario!=null&&Comun.equipoSeleccionado!=null&&Comun.equipoSeleccionado.getIdEquipo()!=null)
					new LlenaTareasTask().execute(String.valueOf(Comun.operario.getIdoperario()),Comun.equipoSeleccionado.getIdEquipo(),getIntent().getStringExtra("opcion"));
			}
		}	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_encargados_tareas_pendientes, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Refresh clears the filter and reloads only when both an operator and a selected team
		// exist; with no team selected it does nothing further.
		if (id == R.id.encargadosTareasPendientesActualizar) {
			txtFiltro.setText("");
			if(Comun.operario!=null){					
				if(idEquipo!=null)
					new LlenaTareasTask().execute(String.valueOf(Comun.operario.getIdoperario()),idEquipo,getIntent().getStringExtra("opcion"));
			}
			else{
				Toast.makeText(getApplicationContext(), "Seleccione operario", Toast.LENGTH_LONG).show();
			}
			Comun.hideTeclado(getCurrentFocus(), this);
			return true;
		}

		// Other items are left to the default handling.
		return false;
	}
			
	/**
	 * Loads the tasks of one team. Its arguments are the operator id, the team id and the opcion
	 * value, in that order; onPostExecute replaces tareas and resets the list adapter.
	 */
	private class LlenaTareasTask extends AsyncTask<String, Void, TareasResponse>{

		protected void onPreExecute() {
			dialog=new ProgressDialog(EncargadosTareasPendientesActivity.this);
			if(getIntent().getStringExtra("opcion").equals("0"))
				dialog.setMessage("Actualizando tareas pendientes...");
			else
				dialog.setMessage("Actualizando servicios pendientes...");
			dialog.show();
		}

		@Override
		protected TareasResponse doInBackground(String... strings) {			
			// The operator id and opcion must be numeric strings, because Integer.parseInt throws
			// on anything else; the team id is only URL-encoded.
			String params="&operario=" + Integer.parseInt(URLEncoder.encode(strings[0])) + "&equipo=" + URLEncoder.encode(strings[1])
					+ "&opcion=" + Integer.parseInt(URLEncoder.encode(strings[2]));			
			return CallRest.get(Comun.urlws,"tareasequipo",Comun.usuario,Comun.password,
					params, TareasResponse.class);
		}

		protected void onPostExecute(TareasResponse response) {
			String mensaje;
			if(response!=null){
				// A respuesta id of 1 is success; any other id empties the list and shows the
				// server's message.
				if(response.getRespuesta().getId()==1){
					if(response.getTareas()!=null)
						tareas=response.getTareas();
					else
						tareas=new ArrayList<>();
					mensaje="";
				} else {
					tareas=new ArrayList<>();
					mensaje=response.getRespuesta().getMensaje();
				}
			}
			else{
				// A null response, meaning the call failed, also empties the list and shows a
				// generic error for tasks or services.
				tareas=new ArrayList<>();
				if(getIntent().getStringExtra("opcion").equals("0"))
					mensaje="Error al cargar tareas pendientes";
				else
					mensaje="Error al cargar servicios pendientes";
			}
			if(tareas!=null){
				lvTareas.setAdapter(new TareaAdapter(getApplicationContext(), tareas,1));
				if(tareas.size()==0)
					lvTareas.setEmptyView(lblSinTareas);
			}

			// An empty mensaje marks success, so no toast is shown.
			if(!mensaje.equals(""))
				Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();

			if(dialog.isShowing())
				dialog.dismiss();				
		}		
	}
		
	/**
	 * Loads the team list once at start; on success it fills equipos and the spinner, and
	 * selecting an entry there leads to selectEquipo.
	 */
	private class GetEquiposOperariosTask extends AsyncTask<Void, Void, ListaEquiposResponse> {

		protected void onPreExecute() {
			dialog=new ProgressDialog(EncargadosTareasPendientesActivity.this);
			if(Comun.modoAplicacion.equals("Ascensores"))
				dialog.setMessage("Cargando centros...");
			else
				dialog.setMessage("Cargando equipos...");
			dialog.show();
		}

		@Override
		protected ListaEquiposResponse doInBackground(Void... params) {

			return CallRest.get(Comun.urlws,"listaequipos", Comun.usuario, Comun.password,"",ListaEquiposResponse.class);
		}

		@Override
		protected void onPostExecute(ListaEquiposResponse response) {
			String mensaje;
			if(response!=null){
				// On failure equipos and the spinner stay unchanged and only the message is shown.
				if(response.getRespuesta().getId()==1){								
					equipos=response.getEquipos();
					sp.setAdapter(new EquipoAdapter(getApplicationContext(), equipos));
					mensaje="";
				} else {
					mensaje=response.getRespuesta().getMensaje();
				}
			}
			else{
				mensaje="Error al cargar equipos y operarios";							
			}						

			if(!mensaje.equals(""))
				Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();

			if(dialog.isShowing())
				dialog.dismiss();
		}		
	}
}
