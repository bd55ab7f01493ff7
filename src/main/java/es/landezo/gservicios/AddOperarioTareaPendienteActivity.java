/*
 * Assigns the pending task held in Comun.tareaPendiente to operators chosen from
 * Comun.equipoSeleccionado. Depending on whether the task awaits an appointment, the screen offers
 * either change and add buttons or a create button, mapped to options 0, 1 and 2 sent to the web
 * service. Date and time start at the current values, and the picker callbacks update what is
 * sent. A background task sends one request per selected operator and finishes with RESULT_OK only
 * if none failed.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.fragments.DatePickerFragment;
import es.landezo.fragments.TimePickerFragment;
import es.landezo.gservicios.adapters.AddOperarioAdapter;
import es.landezo.gservicios.entities.Operario;
import es.landezo.gservicios.entities.Respuesta;

import java.net.URLEncoder;

import lr.utiles.Fecha;

public class AddOperarioTareaPendienteActivity extends
		AppCompatActivity implements DatePickerFragment.DatePickerListener, TimePickerFragment.TimePickerListener {

	private Button btnCambiar, btnAdd, btnCrear, btnFecha, btnHora;
	private ListView lvOperarios;
	/**
	 * fecha holds the value sent to the server and is kept apart from the text on btnFecha, which
	 * comes from a separate call. hora is used for both.
	 */
	private String fecha = "", hora = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_operario_tarea_pendiente);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar!=null){
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getResources().getString(R.string.title_activity_eleccion_operario));}
		
		lvOperarios = findViewById(R.id.listAddOperarioTareaPendiente);
		
		btnCambiar = findViewById(R.id.btnAddOperarioTareaPendienteCambiar);
		btnAdd = findViewById(R.id.btnAddOperarioTareaPendienteAdd);
		btnCrear = findViewById(R.id.btnAddOperarioTareaPendienteCrear);
		btnFecha = findViewById(R.id.btnAddOperarioTareaPendienteFecha);
		btnHora = findViewById(R.id.btnAddOperarioTareaPendienteHora);
		
		if (Comun.tareaPendiente != null)
		{
			// A value of 0 offers change (option 0) or add (option 1); any other value offers only
			// create (option 2).
			if (Comun.tareaPendiente.getPendienteCita() == 0) {
				// Se mostrarán los botones para cambiar y añadir operarios
				btnCambiar.setVisibility(View.VISIBLE);
				btnAdd.setVisibility(View.VISIBLE);
			} else {
				// Se mostrarán los botones para crear una nueva tarea con fecha y hora de cita
				btnCrear.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			Toast.makeText(this.getApplicationContext(), "Tarea no válida", Toast.LENGTH_LONG).show();
			finish();
		}
		
		// The adapter works on the same Operario objects whose selection flags addTarea and the
		// background task read later.
		lvOperarios.setAdapter(new AddOperarioAdapter(getApplicationContext(), Comun.equipoSeleccionado.getOperarios()));
		
		// Selection flags live on shared operator objects, so any left from an earlier visit are
		// cleared before the user picks.
		limpiarSeleccionados();
		getFechaTarea();
		
		btnCambiar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addTarea(0);
			}
		});
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addTarea(1);
			}
		});
		
		btnCrear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addTarea(2);
			}
		});
		
		btnFecha.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment dpd = DatePickerFragment.newInstance(btnFecha.getText().toString());
				dpd.show(getSupportFragmentManager(), "tagFecha");
			}
		});
		
		btnHora.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button text is passed back in. TimePickerFragment parses its first two
				// characters as hours and from index 3 as minutes, so it must stay in HH:mm form.
				// The tag "tagHora" is the one onTimeSet looks for before reporting.
				TimePickerFragment dpd = TimePickerFragment.newInstance(btnHora.getText().toString());
				dpd.show(getSupportFragmentManager(), "tagHora");
			}
		});
	}
	
	private void getFechaTarea() {
		// Recoger la fecha y hora actuales
		fecha = Fecha.fechaEng("/");
		String txtFecha = Fecha.fecha();
		hora = Fecha.hora();
		
		btnFecha.setText(txtFecha);
		btnHora.setText(hora);
	}
	
	private void limpiarSeleccionados() {
		for (Operario o : Comun.equipoSeleccionado.getOperarios()) {
			o.setSeleccionado(false);
		}
	}
	
	private void addTarea(int opcion) {
		int operariosSeleccionados = 0;
		
		// Primero hay que comprobar cuántos operarios han sido seleccionados:
		// · Si no hay ninguno, avisar
		// · En caso de ser la opción de cambiar operario, si hay más de uno, avisar de que sólo se puede cambiar a uno
		//		(si hay uno solo estará bien)
		// · Si está bien:
		for (Operario o : Comun.equipoSeleccionado.getOperarios()) {
			if (o.isSeleccionado()) {
				operariosSeleccionados++;
			}
		}
		
		// Example: two selected with option 0 shows the warning, while two with option 1 or 2 goes
		// ahead. None selected always warns.
		if (operariosSeleccionados > 0) {
			if (!(opcion == 0 && operariosSeleccionados > 1)) {
				// Añadir la tarea al/los operario/s
				new ElegirOperarioTask(opcion).execute();
			} else {
				Toast.makeText(getApplicationContext(), "Seleccione sólo al operario al que desea cambiar la tarea", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Seleccione, al menos, a un operario", Toast.LENGTH_LONG).show();
		}
	}
	
	private class ElegirOperarioTask extends AsyncTask<Void, Void, String> {

		private int opcion;
		private ProgressDialog dialog;
		
		public ElegirOperarioTask(int opcion) {
			this.opcion = opcion;
		}

		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(AddOperarioTareaPendienteActivity.this);
			dialog.setMessage("Guardando tarea/s...");
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			Respuesta r;
			String errores = "";
			
			// Counts operators added or given an appointment in this run; a change (0) leaves it at 0.
			Comun.contadorOperarios = 0;	
			
			for (Operario o : Comun.equipoSeleccionado.getOperarios()) {
				if (o.isSeleccionado()) {
					// Date and time are joined with a space and URL-encoded so they travel as one
					// parameter.
					String urlParameters = "&tarea=" + Comun.tareaPendiente.getIdTarea() + "&operario=" + o.getIdoperario() +
							"&opcion=" + opcion + "&fecha=" + URLEncoder.encode(fecha + " " + hora);
					r = CallRest.get(Comun.urlws, "grabatarea", Comun.usuario,
						Comun.password, urlParameters, Respuesta.class);
					
					// A non-null response with an id other than 1 adds the server's own message. A
					// null response adds a message naming the operator and the action.
					if (r != null) {
						if (r.getId() == 1) {
							//Éxito al añadir la tarea para el operario
							if (opcion != 0) Comun.contadorOperarios++;
						} else {
							errores += r.getMensaje() + "\n";
						}
					} else {
						switch (opcion) {
							case 0: errores += "Error al cambiar la tarea del operario " + o.getPersona().getDenominacionSocial() + "\n"; break;
							case 1: errores += "Error al añadir la tarea al operario " + o.getPersona().getDenominacionSocial() + "\n"; break;
							case 2: errores += "Error al crear la tarea al operario " + o.getPersona().getDenominacionSocial() + "\n"; break;
							default : errores += "Error de conexión\n";
						}
					}
				}
			}
			
			// Errors are collected for every operator rather than stopping at the first. For
			// example, three selected with one failure yields one line, and the other two are
			// still saved.
			return errores;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// Any error keeps the screen open so the user can retry; an empty result signals full
			// success to the caller.
			if (!result.isEmpty()) {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			} else {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void onGetFecha(String fecha, String textoFecha)
	{
		// Callback from the date picker that stores the value to send and shows its display text
		// on the button.
		this.fecha = fecha;
		btnFecha.setText(textoFecha);
	}

	@Override
	public void onGetHora(String hora)
	{
		this.hora = hora;
		btnHora.setText(hora);
	}
}
