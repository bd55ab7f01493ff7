/*
 * Builds a query form whose filters are chosen by a type spinner, then hands the choices to
 * ConsultasActivity through public static fields. Selecting "Listado de Avisos", for example,
 * shows the date range, motive and operario controls and hides the rest. onCreate starts two
 * AsyncTasks that fetch the centre and operario lists through CallRest. Each task shows its own
 * progress dialog and fills its spinner when the load succeeds. Date buttons open a
 * DatePickerFragment tagged with tagFecha, and onGetFecha uses the same tag to decide which date
 * to store; a menu item click copies every selection into the static fields and starts the results
 * screen.
 */
package es.landezo.gservicios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.fragments.DatePickerFragment;
import es.landezo.gservicios.adapters.GremioAdapter;
import es.landezo.gservicios.adapters.OperarioAdapter;
import es.landezo.gservicios.entities.Gremio;
import es.landezo.gservicios.entities.ListaGremiosResponse;
import es.landezo.gservicios.entities.ListaOperariosResponse;
import es.landezo.gservicios.entities.Operario;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements DatePickerFragment.DatePickerListener, whose onGetFecha method below receives the
 * picked date.
 */
public class MenuConsultasActivity extends AppCompatActivity implements DatePickerFragment.DatePickerListener{

	private TextView lblTipoConsulta, lblFechaInicio, lblFechaFin, lblEstado, lblFechaVcto, lblMotivos, lblCliente, txtCliente, lblOperarios, lblCentro;
	/**
	 * Static, so ConsultasActivity reads them. The dates are reset in onCreate, as their buttons
	 * are; each query run overwrites the other fields.
	 */
	public static String fechaInicio	= "", fechaFin	= "", fechaVcto	= "", cliente	= "", tecnico, centro = "";
	
	private Spinner spConsultas, spMotivos, spEstados, spCentros, spOperarios;
	/**
	 * Spinner positions, counted from 0 and captured in onOptionsItemSelected. For example,
	 * choosing "Listado de Revisiones" gives opcion 1. motivo is -1 until the first query runs.
	 */
	public static int opcion, motivo = -1, estado;

	private Button btnFechaInicio, btnFechaFin, btnFechaVcto;
	private ImageButton btnCliente;
	
	/**
	 * Filled by the load tasks only when the server answers with id 1, and null before that.
	 * Spinner positions index straight into these lists because each adapter is built from the
	 * same list.
	 */
	private List<Operario> operarios;
	private List<Gremio> centros;
	
	/**
	 * dialog belongs to the centre load and dialog2 to the operario load, so the two can show and
	 * be dismissed independently.
	 */
	private ProgressDialog dialog;
	private ProgressDialog dialog2;
	
	/**
	 * Records which of the three date buttons opened the picker. goFecha also uses it as the
	 * fragment tag, and onGetFecha reads it to route the result.
	 */
	private String tagFecha;
	/**
	 * Centre id from the centres spinner; it is passed to the client search as a String extra.
	 */
	private int idGremio;

    /**
     * The four state lists are swapped into spEstados according to the query type. estado is a
     * position within whichever list is current, so 0 means "Pendientes", "No Vencidos", "En
     * Plazo" or "En ejecución" depending on opcion.
     */
    private ArrayAdapter<String> adapterEstados;
    private ArrayAdapter<String> adapterEstadosTecnicos;
    private ArrayAdapter<String> adapterEstadosCondicionados;
    private ArrayAdapter<String> adapterEstadosPresupuestos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_consultas);
		// Without this reset, a date picked on an earlier visit would still be sent to
		// ConsultasActivity while its button shows blank.
		fechaInicio = fechaFin = fechaVcto = "";

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(R.string.title_activity_menu_consultas));
		}
		
		//Inicialización de adaptadores
        List<String> listEstados = new ArrayList<>();
        listEstados.add("Pendientes");
        listEstados.add("Realizadas");
        adapterEstados = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listEstados);
        
        List<String> listEstadosTecnicos = new ArrayList<>();
        listEstadosTecnicos.add("No Vencidos");
        listEstadosTecnicos.add("Vencidos");
        adapterEstadosTecnicos = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listEstadosTecnicos);
        
        List<String> listEstadosCondicionados = new ArrayList<>();
        listEstadosCondicionados.add("En Plazo");
        listEstadosCondicionados.add("Fuera de Plazo");
        adapterEstadosCondicionados = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listEstadosCondicionados);
        
        
        List<String> listEstadosPresupuestos = new ArrayList<>();
        listEstadosPresupuestos.add("En ejecución");
        listEstadosPresupuestos.add("Aceptados");
        listEstadosPresupuestos.add("No Aceptados");
        listEstadosPresupuestos.add("Finalizados");
        adapterEstadosPresupuestos = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listEstadosPresupuestos);
        
        
		lblTipoConsulta = findViewById(R.id.lbllConsultaTipo);
		lblMotivos	= findViewById(R.id.lbllConsultaMotivo);
		
		//Cliente
		lblCliente	= findViewById(R.id.lbllConsultaCliente);
		txtCliente	= findViewById(R.id.txtConsultaCliente);
		btnCliente	= findViewById(R.id.btnConsultaCliente);
		btnCliente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent findClientes = new Intent(getApplicationContext(), BuscaClientesActivity.class);
				findClientes.putExtra("idGremio", String.valueOf(idGremio));
				// Request code 1 is what onActivityResult matches to take the chosen client text.
				startActivityForResult(findClientes,1);
			}
		});
				
		lblFechaInicio	= findViewById(R.id.lbllConsultaFechaInicio);
		
		btnFechaInicio	= findViewById(R.id.btnConsultaFechaInicio);
		// The button text doubles as the picker's starting value, because goFecha passes it to
		// DatePickerFragment.newInstance; a blank button therefore passes "".
		btnFechaInicio.setText("");
		btnFechaInicio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tagFecha = "fechaInicio";
				goFecha();
			}
		});
		
		lblFechaFin	= findViewById(R.id.lbllConsultaFechaFin);
		
		btnFechaFin	= findViewById(R.id.btnConsultaFechaFin);
		btnFechaFin.setText("");
		btnFechaFin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tagFecha = "fechaFin";
				goFecha();
			}
		});
		
		lblFechaVcto	= findViewById(R.id.lbllConsultaFechaVcto);

		btnFechaVcto	= findViewById(R.id.btnConsultaFechaVcto);
		btnFechaVcto.setText("");
		btnFechaVcto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tagFecha = "fechaVcto";
				goFecha();
			}
		});
		
		//Centros
		lblCentro	= findViewById(R.id.lbllConsultaCentro);
		spCentros	= findViewById(R.id.spConsultaCentros);
		spCentros.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// idGremio starts at 0 until a centre is selected. The client search
				// sends whatever value it holds at that moment.
				idGremio = centros.get(position).getIdGremio();				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {	}
		});

		// The client and centre controls stay visible for every query type; the type switch below
		// never hides them.
		lblCliente.setVisibility(View.VISIBLE);
		txtCliente.setVisibility(View.VISIBLE);
		btnCliente.setVisibility(View.VISIBLE);
		lblCentro.setVisibility(View.VISIBLE);
		spCentros.setVisibility(View.VISIBLE);
		
		//Tipos de consultas
		List<String> listTiposConsulta = new ArrayList<>();
		listTiposConsulta.add("Listado de Avisos");
		listTiposConsulta.add("Listado de Revisiones");
		listTiposConsulta.add("Inspecciones Técnicas");
		listTiposConsulta.add("Inspecciones Condicionadas");
		listTiposConsulta.add("Servicios");
		listTiposConsulta.add("Presupuestos");

		// The order of this list defines opcion. Positions 0–5 are what the switch below, the
		// centre and operario checks in onOptionsItemSelected, and ConsultasActivity rely on.
		ArrayAdapter<String> adapterTiposConsulta = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,listTiposConsulta);
		spConsultas	= findViewById(R.id.spTipoConsulta);
		spConsultas.setAdapter(adapterTiposConsulta);
		spConsultas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Every case sets all twelve filter views, so changing type never leaves a control
				// from the previous type showing. Avisos shows dates, motive and operario.
				// Revisiones and Condicionadas show state and operario. Técnicas adds the expiry
				// date. Servicios shows only dates, and Presupuestos shows dates and state. Any
				// other position hides them all.
				switch (position) {
				case 0: //Avisos
					lblFechaInicio.setVisibility(View.VISIBLE);
					btnFechaInicio.setVisibility(View.VISIBLE);
					lblFechaFin.setVisibility(View.VISIBLE);
					btnFechaFin.setVisibility(View.VISIBLE);
					lblMotivos.setVisibility(View.VISIBLE);
					spMotivos.setVisibility(View.VISIBLE);
					lblEstado.setVisibility(View.GONE);
					spEstados.setVisibility(View.GONE);
					lblFechaVcto.setVisibility(View.GONE);
					btnFechaVcto.setVisibility(View.GONE);
					lblOperarios.setVisibility(View.VISIBLE);
					spOperarios.setVisibility(View.VISIBLE);
					break;
				case 1: //Revisiones
					lblFechaInicio.setVisibility(View.GONE);
					btnFechaInicio.setVisibility(View.GONE);
					lblFechaFin.setVisibility(View.GONE);
					btnFechaFin.setVisibility(View.GONE);
					lblMotivos.setVisibility(View.GONE);
					spMotivos.setVisibility(View.GONE);
					lblEstado.setVisibility(View.VISIBLE);
					spEstados.setVisibility(View.VISIBLE);
					// Each state-based type installs its own state adapter here, which is why
					// estado has to be read together with opcion.
					spEstados.setAdapter(adapterEstados);
					lblFechaVcto.setVisibility(View.GONE);
					btnFechaVcto.setVisibility(View.GONE);
					lblOperarios.setVisibility(View.VISIBLE);
					spOperarios.setVisibility(View.VISIBLE);
					break;
				case 2: //Inspecciones Técnicas
					lblFechaInicio.setVisibility(View.GONE);
					btnFechaInicio.setVisibility(View.GONE);
					lblFechaFin.setVisibility(View.GONE);
					btnFechaFin.setVisibility(View.GONE);
					lblMotivos.setVisibility(View.GONE);
					spMotivos.setVisibility(View.GONE);
					lblEstado.setVisibility(View.VISIBLE);
					spEstados.setVisibility(View.VISIBLE);
					spEstados.setAdapter(adapterEstadosTecnicos);
					lblFechaVcto.setVisibility(View.VISIBLE);
					btnFechaVcto.setVisibility(View.VISIBLE);
					lblOperarios.setVisibility(View.VISIBLE);
					spOperarios.setVisibility(View.VISIBLE);
					break;
				case 3: //Inspecciones Condicionadas
					lblFechaInicio.setVisibility(View.GONE);
					btnFechaInicio.setVisibility(View.GONE);
					lblFechaFin.setVisibility(View.GONE);
					btnFechaFin.setVisibility(View.GONE);
					lblMotivos.setVisibility(View.GONE);
					spMotivos.setVisibility(View.GONE);
					lblEstado.setVisibility(View.VISIBLE);
					spEstados.setVisibility(View.VISIBLE);
					spEstados.setAdapter(adapterEstadosCondicionados);
					lblFechaVcto.setVisibility(View.GONE);
					btnFechaVcto.setVisibility(View.GONE);
					lblOperarios.setVisibility(View.VISIBLE);
					spOperarios.setVisibility(View.VISIBLE);
					break;
				case 4: //Servicios
					lblFechaInicio.setVisibility(View.VISIBLE);
					btnFechaInicio.setVisibility(View.VISIBLE);
					lblFechaFin.setVisibility(View.VISIBLE);
					btnFechaFin.setVisibility(View.VISIBLE);
					lblMotivos.setVisibility(View.GONE);
					spMotivos.setVisibility(View.GONE);
					lblEstado.setVisibility(View.GONE);
					spEstados.setVisibility(View.GONE);
					lblFechaVcto.setVisibility(View.GONE);
					btnFechaVcto.setVisibility(View.GONE);
					lblOperarios.setVisibility(View.GONE);
					spOperarios.setVisibility(View.GONE);
					break;
				case 5: //Presupuesto
					lblFechaInicio.setVisibility(View.VISIBLE);
					btnFechaInicio.setVisibility(View.VISIBLE);
					lblFechaFin.setVisibility(View.VISIBLE);
					btnFechaFin.setVisibility(View.VISIBLE);
					lblMotivos.setVisibility(View.GONE);
					spMotivos.setVisibility(View.GONE);
					lblEstado.setVisibility(View.VISIBLE);
					spEstados.setVisibility(View.VISIBLE);
					spEstados.setAdapter(adapterEstadosPresupuestos);
					lblFechaVcto.setVisibility(View.GONE);
					btnFechaVcto.setVisibility(View.GONE);
					lblOperarios.setVisibility(View.GONE);
					spOperarios.setVisibility(View.GONE);
					break;
				default:
					lblFechaInicio.setVisibility(View.GONE);
					btnFechaInicio.setVisibility(View.GONE);
					lblFechaFin.setVisibility(View.GONE);
					btnFechaFin.setVisibility(View.GONE);
					lblMotivos.setVisibility(View.GONE);
					spMotivos.setVisibility(View.GONE);
					lblEstado.setVisibility(View.GONE);
					spEstados.setVisibility(View.GONE);
					lblFechaVcto.setVisibility(View.GONE);
					btnFechaVcto.setVisibility(View.GONE);
					lblOperarios.setVisibility(View.GONE);
					spOperarios.setVisibility(View.GONE);
					break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		//Motivos
		List<String> listMotivos = new ArrayList<>();
		listMotivos.add("Todos");
		listMotivos.add("Avería");
		listMotivos.add("No Averías");
		listMotivos.add("Revisiones");

		ArrayAdapter<String> adapterMotivos = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,listMotivos);
		spMotivos	= findViewById(R.id.spConsultaMotivo);
		spMotivos.setAdapter(adapterMotivos);
		
		//Estados
		lblEstado = findViewById(R.id.lbllConsultaEstado);
		spEstados	= findViewById(R.id.spConsultaEstados);
		
		//Operarios
		lblOperarios	= findViewById(R.id.lbllConsultaOperarios);
		spOperarios	= findViewById(R.id.spConsultaOperarios);
		
		//Método para llenar centros
		new LlenaCentrosTask().execute();
		
		//Método para llenar operarios
		new LlenaOperariosTask().execute();
	}
	
	/**
	 * Reads the current text of the button named by tagFecha and opens the picker with it, using
	 * tagFecha as the fragment tag. If tagFecha matches none of the three names, the picker gets
	 * "".
	 */
	private void goFecha(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String fecha = "";
				if(tagFecha.equalsIgnoreCase("fechaInicio"))
					fecha = btnFechaInicio.getText().toString();
				else if(tagFecha.equalsIgnoreCase("fechaFin"))
					fecha = btnFechaFin.getText().toString();
				else if(tagFecha.equalsIgnoreCase("fechaVcto"))
					fecha = btnFechaVcto.getText().toString();
				
				DatePickerFragment newFragment = DatePickerFragment.newInstance(fecha);
				newFragment.show(getSupportFragmentManager(), tagFecha);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a progress dialog still showing when the activity ends, for example while a
		// list load has not yet finished.
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		
		if(dialog2 != null && dialog2.isShowing())
			dialog2.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_consultas, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Captura de valores seleccionados
		motivo = spMotivos.getSelectedItemPosition();
		opcion = spConsultas.getSelectedItemPosition();
		estado = spEstados.getSelectedItemPosition();
		// If the centre list failed to load, centro is cleared.
		if(centros != null){
			if(centros.size() > 0){
				// Centre and technician are sent only for query types 0–3; Servicios and
				// Presupuestos always get "". For example, with three centres and the spinner at
				// position 2, centro becomes the id of the third Gremio.
				if(opcion == 0 || opcion == 1 || opcion == 2 || opcion == 3)
					centro = String.valueOf(centros.get(spCentros.getSelectedItemPosition()).getIdGremio());
				else
					centro = "";
			}else
				centro = "";
		}else
			centro = "";
		
		// tecnico starts out null rather than "", and is cleared if the operario list never loaded.
		if(operarios != null){
			if(operarios.size() > 0){
				if(opcion == 0 || opcion == 1 || opcion == 2 || opcion == 3)
					tecnico = String.valueOf(operarios.get(spOperarios.getSelectedItemPosition()).getIdoperario());
				else
					tecnico = "";
			}else
				tecnico = "";
		}else
			tecnico = "";
		
		// Holds whatever the client search last returned, or the view's initial text if no search
		// was made.
		cliente = txtCliente.getText().toString();
		// No extras are attached; ConsultasActivity reads the static fields set above.
		Intent consultasAvisos = new Intent(getApplicationContext(), ConsultasActivity.class);
		startActivity(consultasAvisos);
		return true;
	}
	
	/**
	 * Loads the centre list: onPreExecute shows dialog, doInBackground calls the "listacentros"
	 * service through CallRest, and onPostExecute updates the spinner or reports the failure.
	 */
	public class LlenaCentrosTask extends AsyncTask<Void, Void, ListaGremiosResponse>{
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MenuConsultasActivity.this);
			dialog.setMessage("Cargando centros...");
			dialog.show();
		}
		
		@Override
		protected ListaGremiosResponse doInBackground(Void... params) {
			// Passes "" as the extra query string, whereas the operario load adds its own filter
			// parameters.
			return CallRest.get(Comun.urlws, "listacentros", Comun.usuario, Comun.password, "", ListaGremiosResponse.class);
		}
		
		@Override
		protected void onPostExecute(ListaGremiosResponse result) {
			String	mensaje	= "";
			
			if(result != null){
				int	id	= result.getRespuesta().getId();
				// Only id 1 counts as success; any other id shows the server's own message
				// instead.
				if(id == 1){
					centros	= result.getGremios();
					spCentros.setAdapter(new GremioAdapter(MenuConsultasActivity.this, centros, false));
				}else
					mensaje	= result.getRespuesta().getMensaje();
			}else
				mensaje	= "Error al cargar centros";
			
			// An empty mensaje means the load succeeded, so no toast appears.
			if(!mensaje.equals(""))
				Toast.makeText(MenuConsultasActivity.this.getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
			
			// The dialog is dismissed on success and on failure alike.
			if(dialog.isShowing())
				dialog.dismiss();
		}
	}
	
	/**
	 * Same flow as LlenaCentrosTask, but for operarios, using dialog2 and the "listaoperarios"
	 * service.
	 */
	public class LlenaOperariosTask extends AsyncTask<Void, Void, ListaOperariosResponse>{
		@Override
		protected void onPreExecute() {
			dialog2 = new ProgressDialog(MenuConsultasActivity.this);
			dialog2.setMessage("Cargando operarios...");
			dialog2.show();
		}
		
		@Override
		protected ListaOperariosResponse doInBackground(Void... params) {
			return CallRest.get(Comun.urlws, "listaoperarios", Comun.usuario, Comun.password, "&todos=1&presupuesto=0", ListaOperariosResponse.class);
		}
		
		@Override
		protected void onPostExecute(ListaOperariosResponse result) {
			String	mensaje	= "";
			
			if(result != null){
				int	id	= result.getRespuesta().getId();
				// On success the operarios field and the spinner adapter are replaced together,
				// which keeps spinner positions valid as list indices.
				if(id == 1){
					operarios	= result.getOperarios();
					spOperarios.setAdapter(new OperarioAdapter(MenuConsultasActivity.this, operarios));
				}else
					mensaje	= result.getRespuesta().getMensaje();
			}else
				mensaje	= "Error al cargar operarios";
			
			if(!mensaje.equals(""))
				Toast.makeText(MenuConsultasActivity.this.getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
			
			if(dialog2.isShowing())
				dialog2.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
			// 1 is the request code used when opening BuscaClientesActivity.
			case 1:
				// A cancelled or failed search leaves txtCliente unchanged.
				if(resultCode == Activity.RESULT_OK){
					Bundle extras	= data.getExtras();
					// BuscaClientesActivity returns the client condition in the
					// "condicionClientes" extra.
					txtCliente.setText(extras.getString("condicionClientes"));
				}
			break;
		}
	}

	@Override
	public void onGetFecha(String pat_fecha, String fecha) {
		if(tagFecha.equalsIgnoreCase("fechaInicio")){
			fechaInicio	= pat_fecha;
			btnFechaInicio.setText(fecha);
		} else if(tagFecha.equalsIgnoreCase("fechaFin")){
			fechaFin	= pat_fecha;
			btnFechaFin.setText(fecha);
		} else if(tagFecha.equalsIgnoreCase("fechaVcto")){
			fechaVcto	= pat_fecha;
			btnFechaVcto.setText(fecha);
		}
	}
	
}
