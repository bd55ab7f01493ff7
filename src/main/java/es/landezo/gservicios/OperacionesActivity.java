/*
 * Records the four time marks of the current task (Comun.tarea) and shows them in labels. The
 * marks are leaving for the client, arriving, starting work and finishing work, sent as action
 * codes 0 to 3. Each button may run checks that depend on Comun.modoAplicacion, then calls
 * fijarHora. fijarHora can store the device location through the GoogleApiClient and then starts
 * FijaHoraTask, which sends the action to the "horas" operation and writes the returned timestamp
 * into the matching label. LlenaHorasTask fills all the labels from the "listahoras" operation
 * when the screen is created, on return from the photo screen, and from the menu. The client
 * connects in onStart and disconnects in onStop, and its callbacks keep the conectado flag that
 * grabarLocalizacion waits on.
 */
package es.landezo.gservicios;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import es.landezo.gservicios.entities.HorasResponse;
import es.landezo.gservicios.entities.ListaHorasResponse;
import es.landezo.gservicios.entities.Permisos;
import es.landezo.gservicios.entities.TareaHoras;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import lr.utiles.Fecha;

public class OperacionesActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private GoogleApiClient mGoogleApiClient;
    private Location mCurrentLocation;
    private LocationManager manager;
	@SuppressWarnings("unused")
	private String latitud, longitud;
	/**
	 * True from onConnected until onConnectionSuspended or onStop; grabarLocalizacion waits on
	 * this flag and passes it on.
	 */
	private boolean conectado;
	private Permisos mPermisos;
	TextView lblSalidaACliente, lblLlegadaACliente, lblComienzoTrabajo, lblFinTrabajo;
	private List<TareaHoras> horas;
	private ProgressDialog dialog;
	private ProgressDialog dialogHora;
	private String fechaActual;
	/**
	 * Set by fijarHora before its task starts. grabarLocalizacion reads it to choose the location
	 * type, and FijaHoraTask.onPostExecute reads it when the task finishes to choose the label.
	 */
	private int accionActual;
	/**
	 * Request code for FotoActivity; onActivityResult reloads the hours for it whatever the result
	 * code.
	 */
	private final int VOLVER_REQ = 15;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operaciones);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(R.string.operaciones));
		}
		
		mPermisos = new Permisos(this);
		// Only builds the client with this activity as the connection and failure callbacks; the
		// connection is opened in onStart.
		if (mGoogleApiClient == null) {
	        mGoogleApiClient = new GoogleApiClient.Builder(this)
	            .addConnectionCallbacks(this)
	            .addOnConnectionFailedListener(this)
	            .addApi(LocationServices.API).build();
	    }
		
		lblSalidaACliente = findViewById(R.id.lblOperacionesSalidaACliente);
		lblLlegadaACliente = findViewById(R.id.lblOperacionesLlegadaACliente);
		lblComienzoTrabajo = findViewById(R.id.lblOperacionesComienzoTrabajo);
		lblFinTrabajo = findViewById(R.id.lblOperacionesFinTrabajo);
		
		Button btnSalidaACliente = findViewById(R.id.btnOperacionesSalidaACliente);
		btnSalidaACliente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In "Reparaciones" mode every time mark first has to pass Comun.comprobarGPS; in
				// other modes the mark is sent directly.
				if (Comun.modoAplicacion.equals("Reparaciones")) {
					if (Comun.comprobarGPS(OperacionesActivity.this, manager))
						fijarHora(true, 0);
				}
				else {
					fijarHora(true, 0);
				}
			}
		});

		Button btnLlegadaACliente = findViewById(R.id.btnOperacionesLlegadaACliente);
		btnLlegadaACliente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Comun.modoAplicacion.equals("Reparaciones")) {
					if (Comun.comprobarGPS(OperacionesActivity.this, manager))
						fijarHora(true, 1);
				}
				else {
					fijarHora(true, 1);
				}
			}
		});

		Button btnComienzoTrabajo = findViewById(R.id.btnOperacionesComienzoTrabajo);
		btnComienzoTrabajo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Comun.modoAplicacion.equals("Reparaciones")) {
					if (Comun.comprobarGPS(OperacionesActivity.this, manager)) {
						// Exige una foto de comienzo de trabajo antes de fijar la hora
						ConexionBD conexionBD = new ConexionBD(getApplicationContext());
						conexionBD.openDataBase();
						Cursor c = conexionBD.ejecutaConsulta("SELECT idTarea, tipo FROM Foto WHERE idTarea = '" + Comun.tarea.getIdTarea() + "' and tipo = '1'");
						if (c.getCount() != 0)
							fijarHora(true, 2);
						else
							Comun.mensajeSimple(OperacionesActivity.this, "Realice una foto de comienzo de trabajo para continuar");
						c.close();
						conexionBD.close();
					}
				}
				else {
					fijarHora(true, 2);
				}
			}
		});

		Button btnFinTrabajo = findViewById(R.id.btnOperacionesFinTrabajo);
		btnFinTrabajo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Comun.modoAplicacion.equals("Reparaciones")) {
					if (Comun.comprobarGPS(OperacionesActivity.this, manager))
						fijarHora(true, 3);
				}
				else {
					// Outside "Reparaciones" mode the end of work is sent without storing a
					// location, unlike the other three marks.
					fijarHora(false, 3);
				}
			}
		});
		
		Button btnDetalles = findViewById(R.id.btnOperacionesVerDetalles);
		btnDetalles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), OperacionesDetalleActivity.class);
				startActivity(intent);
			}
		});
		
		Button btnParteTrabajo = findViewById(R.id.btnOperacionesParteTrabajo);
		btnParteTrabajo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ParteTrabajoActivity.class);
				startActivity(intent);
			}
		});
		
		Button btnFotos = findViewById(R.id.btnOperacionesFotos);
		btnFotos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), FotoActivity.class);
				// Started for a result so that onActivityResult can reload the hours when the
				// photo screen closes.
				startActivityForResult(intent, VOLVER_REQ);
			}
		});

		Button btnFinTarea = findViewById(R.id.btnOperacionesFinTarea);
		btnFinTarea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finTarea();
			}
		});

		cargarHoras();
	}

	/**
	 * In "Reparaciones" mode the task can end only when both a type '1' and a type '2' photo
	 * exist. Type '1' is checked first, so with neither photo the user sees the start-of-work
	 * message. In other modes the pending-tasks screen opens without any check.
	 */
	private void finTarea() {
		if (Comun.modoAplicacion.equals("Reparaciones")) {
			ConexionBD conexionBD = new ConexionBD(getApplicationContext());
			conexionBD.openDataBase();
			Cursor c = conexionBD.ejecutaConsulta("SELECT idTarea, tipo FROM Foto WHERE idTarea = '" + Comun.tarea.getIdTarea() + "' and tipo = '2'");
			Cursor c2 = conexionBD.ejecutaConsulta("SELECT idTarea, tipo FROM Foto WHERE idTarea = '" + Comun.tarea.getIdTarea() + "' and tipo = '1'");

			if (c2.getCount() != 0) {
				if (c.getCount() != 0) {
					Intent intent = new Intent(getApplicationContext(), TareasPendientesActivity.class);
					// Its result arrives in onActivityResult under REQ_FIN_TRABAJO, and REQ_OK
					// there closes this screen too.
					startActivityForResult(intent, Comun.REQ_FIN_TRABAJO);
				} else
					Comun.mensajeSimple(OperacionesActivity.this, "Realice una foto de fin de tarea para continuar");
			} else
				Comun.mensajeSimple(OperacionesActivity.this, "Realice una foto de comienzo de trabajo para continuar");

			c.close();
			c2.close();
			conexionBD.close();
		}
		else {
			Intent intent = new Intent(getApplicationContext(), TareasPendientesActivity.class);
			startActivityForResult(intent, Comun.REQ_FIN_TRABAJO);
		}
	}

	/**
	 * Makes no request when there is no current task, so the labels keep their layout text.
	 */
	private void cargarHoras() {
		if (Comun.tarea != null)
			new LlenaHorasTask().execute(String.valueOf(Comun.tarea.getIdTarea()));
	}
	
	/**
	 * The location is stored before the task starts, so it belongs to the moment the button was
	 * pressed. The task receives the task id and the action code.
	 */
	private void fijarHora(boolean grabar, int accion) {
		accionActual = accion;
		if (grabar)
			grabarLocalizacion();

		if (Comun.tarea != null)
			new FijaHoraTask().execute(Comun.tarea.getIdTarea(), accionActual);
	}
	
	@Override
    protected void onStart() {
        // Connecting on every start pairs with the disconnect in onStop, so the client is
        // connected only while the screen is visible.
        mGoogleApiClient.connect();
        super.onStart();
    }
 
    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        // Reset so that, after a restart, grabarLocalizacion waits again until onConnected sets
        // it.
        conectado = false;
        super.onStop();        
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (dialog != null && dialog.isShowing())
			dialog.dismiss();
    	if (dialogHora != null && dialogHora.isShowing())
			dialogHora.dismiss();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes REQ_OK from the pending-tasks screen back to this activity's caller and closes
		// this screen; any other result keeps it open.
		if (requestCode == Comun.REQ_FIN_TRABAJO) {
			if (resultCode == Comun.REQ_OK) {
                setResult(Comun.REQ_OK);
                finish();
            }
		}

		if (requestCode == VOLVER_REQ) {
			cargarHoras();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.firma, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
        switch(item.getItemId()) {
        // Opens the signature screen without waiting for a result.
        case R.id.menuFirmaFirmar:
			Intent intent = new Intent(getApplicationContext(), FirmaActivity.class);
			startActivity(intent);
            break;
		case R.id.refrescaHoras:
			new LlenaHorasTask().execute(String.valueOf(Comun.tarea.getIdTarea()));
			break;
		}
        return true;
    }
    
    @Override
	public void onLocationChanged(Location location) {
		// Keeps the latest location handed to this listener; grabarLocalizacion replaces it with
		// the fused last location before it is used.
		mCurrentLocation = location;
	}
    
    /**
     * Does nothing without fine-location permission. Otherwise it waits for the client to connect
     * by sleeping one second up to four times, so about 4 s at most, and stops early once
     * conectado is true. It then stores whatever location is available together with the
     * connection state.
     */
    private void grabarLocalizacion() {
    	if (mPermisos.checkPermisoConcedido(Manifest.permission.ACCESS_FINE_LOCATION)) {
			int i = 0;
			while (!conectado && i < 4) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
			}
			
			// Tipo de localización según la acción realizada
			String tipo;
			// Maps the action to a location type: 0 gives "2", 1 gives "6", 3 gives "7", and 2 or
			// any other value gives "3".
			if (accionActual == 0)
				tipo = "2";
			else if (accionActual == 1)
				tipo = "6";
	    	else if (accionActual == 3)
				tipo = "7";
			else
				tipo = "3";
					
			// If the call throws, the earlier mCurrentLocation value is kept.
			try { mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient); } catch (SecurityException e) { e.printStackTrace(); }
			if (Comun.tarea != null) {
				Comun.grabarLocalizacion(getApplicationContext(), mCurrentLocation, manager, conectado, tipo, Comun.tarea.getIdTarea());
			}
    	}
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(getApplicationContext(), connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(Bundle bundle) {
    	conectado = true;
		// manager is assigned here, when the client connects, and the click handlers pass it to
		// Comun.comprobarGPS.
		manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (mPermisos.checkPermisoConcedido(Manifest.permission.ACCESS_FINE_LOCATION))
		    try { mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient); } catch (SecurityException e) { e.printStackTrace(); }
    }

    @Override
    public void onConnectionSuspended(int i) {
    	conectado = false;
    }
    
    private class LlenaHorasTask extends AsyncTask<String, Void, ListaHorasResponse> {
		protected void onPreExecute() {
			dialog = new ProgressDialog(OperacionesActivity.this);
			dialog.setMessage("Actualizando horas...");
			dialog.show();
		}
		
		protected ListaHorasResponse doInBackground(String... parametros) {
			String parameters = "&tarea=" + URLEncoder.encode(parametros[0]);
			return CallRest.get(Comun.urlws, "listahoras", Comun.usuario, Comun.password, parameters, ListaHorasResponse.class);
		}
		
		protected void onPostExecute(ListaHorasResponse response) {
			// Cleared first so a failed or empty load leaves it null and the loop below leaves the
			// labels untouched.
			horas = null;
			String mensaje = "";
			if (response != null) {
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
			
			// Type 0 records fill the leaving and arriving labels from their entry and exit times,
			// and type 1 records fill the start and finish labels. Other types are ignored, and a
			// later record of the same type overwrites an earlier one. A missing time gives empty
			// strings, so a type 0 record with only an entry time leaves the arriving label
			// showing a single space.
			if (horas != null) {
				for (TareaHoras h : horas) {
					String strFechaEntrada = "", strFechaSalida = "";
					String strHoraEntrada = "", strHoraSalida = "";
					if (h.getHoraEntrada() != null && !h.getHoraEntrada().equals("")) {
						strFechaEntrada = Fecha.formateaFecha(Fecha.extraeFecha(h.getHoraEntrada()));
						strHoraEntrada = Fecha.extraeHora(h.getHoraEntrada());
					}
					if (h.getHoraSalida() != null && !h.getHoraSalida().equals("")) {
						strFechaSalida = Fecha.formateaFecha(Fecha.extraeFecha(h.getHoraSalida()));
						strHoraSalida = Fecha.extraeHora(h.getHoraSalida());
					}
					
					switch(h.getTipoHora()) {
						case 0:
							lblSalidaACliente.setText(strFechaEntrada + " " + strHoraEntrada);
							lblLlegadaACliente.setText(strFechaSalida + " " + strHoraSalida);
							break;
							
						case 1:
							lblComienzoTrabajo.setText(strFechaEntrada + " " + strHoraEntrada);
							lblFinTrabajo.setText(strFechaSalida + " " + strHoraSalida);
							break;
					}
				}
			}
			
			// Errors are shown only after the labels are updated; a failure leaves the labels as
			// they were.
			if (!mensaje.isEmpty()) {
				Toast toast = Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG);
				toast.show();
			}
			
			if (dialog.isShowing())
				dialog.dismiss();
		}
    }

	/**
	 * Parameters are the task id at index 0 and the action code at index 1.
	 */
	private class FijaHoraTask extends AsyncTask<Integer, Void, HorasResponse> {
		protected void onPreExecute() {
			dialogHora = new ProgressDialog(OperacionesActivity.this);
			dialogHora.setMessage("Guardando hora...");
			dialogHora.show();
		}

        protected HorasResponse doInBackground(Integer... params) {
			String parameters = "&tarea=" + URLEncoder.encode(String.valueOf(params[0])) + "&accion=" + URLEncoder.encode(String.valueOf(params[1]));
			return CallRest.get(Comun.urlws, "horas", Comun.usuario, Comun.password, parameters, HorasResponse.class);
		}

		protected void onPostExecute(HorasResponse response) {
			String strFechaHora = "";
			String mensaje = "";
			if (response != null) {
				if (response.getRespuesta().getId() == 1) {
					// The returned timestamp is converted to a Calendar and then formatted for
					// display; a null or empty timestamp leaves every label unchanged and shows no
					// message.
					if (response.getFechaHora() != null && !response.getFechaHora().isEmpty()) {
						Calendar c = Fecha.convierteFechaHoraEngCalendar(response.getFechaHora());
						strFechaHora = Fecha.getFechaHoraFromCalendar(c);
					}
				}
				else {
					mensaje = response.getRespuesta().getMensaje();
				}
			}
			else {
				mensaje = "Error al guardar hora";
			}

			if (!strFechaHora.isEmpty()) {
				Fecha.extraeFecha(strFechaHora);
				// Codes 0 to 3 are the same ones the buttons pass to fijarHora; any other value
				// changes no label.
				switch (accionActual) {
					case 0:
						lblSalidaACliente.setText(strFechaHora);
						break;
					case 1:
						lblLlegadaACliente.setText(strFechaHora);
						break;
					case 2:
						lblComienzoTrabajo.setText(strFechaHora);
						break;
					case 3:
						lblFinTrabajo.setText(strFechaHora);
						break;
				}
			}

			if (!mensaje.equals("")) {
				Toast toast = Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG);
				toast.show();
			}

			// dialogHora is created in onPreExecute, so it is non-null when this runs.
			if (dialogHora.isShowing())
				dialogHora.dismiss();
		}
    }
}
