/*
 * Lets the user photograph work on the current Comun.tarea, tag the photo with a gremio and record
 * its path in the local Foto table. onCreate requests camera and storage permissions, loads the
 * gremios that match the task's revision flag and builds a location client. The button leads
 * through goCamera to openCamera, which picks a free file name, keeps it in nombreArchivo and
 * launches the camera. onActivityResult reads that same name back, converts the photo and inserts
 * a Foto row. For a start photo it also stores the location and sends the start hour to the server
 * through FijaHoraTask, using the conectado and mCurrentLocation state kept by the location
 * callbacks.
 */
package es.landezo.gservicios;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import es.landezo.gservicios.adapters.GremioAdapter;
import es.landezo.gservicios.entities.Gremio;
import es.landezo.gservicios.entities.HorasResponse;
import es.landezo.gservicios.entities.Permisos;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity para fotografiar los gremios
 * Realiza las fotos y las almacena en una carpeta, la ruta de acceso se alamacena en la tabla Foto, junto con los datos del gremio
 */
public class FotoActivity extends AppCompatActivity implements
	GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,LocationListener {

	private Spinner				spGremio;
	private EditText			txtObservaciones;
	/**
	 * Backs the spinner by position; cargaGremios replaces it, so it must run before the adapter
	 * is built.
	 */
	private List<Gremio>		gremios		= new ArrayList<>();
	
	/**
	 * Id of the selected gremio, written by the spinner listener and stored by insertFoto; it
	 * stays 0 until the listener runs.
	 */
	private int					gremio;

	/**
	 * Set in openCamera before the camera is launched and read again in onActivityResult, so it
	 * carries the target path across the camera round trip.
	 */
	private String				nombreArchivo;
	
	/**
	 * Request codes that match results to their requests: the camera result in onActivityResult
	 * and the permission answer in onRequestPermissionsResult.
	 */
	private final static int	CAMERA_PIC_REQUEST	= 1337;
	private final static int	CAMERA_PERMISSION_REQ	= 10;
	
	private GoogleApiClient		mGoogleApiClient;
	/**
	 * Last known position, refreshed by onConnected, onLocationChanged and grabarLocalizacion.
	 */
	private Location			mCurrentLocation;
	/**
	 * Null until onConnected runs; it is passed to the GPS check and to Comun.grabarLocalizacion.
	 */
	private LocationManager		manager;

	private RadioGroup			rdGroupFoto;
	private Permisos			mPermisos;

	private ProgressDialog dialog;

	/**
	 * Action code sent to the server and to the location record; fijarHora sets it before either
	 * of them reads it.
	 */
	private int accionActual;

	/**
	 * Set by onConnected and cleared by onConnectionSuspended; grabarLocalizacion polls it before
	 * reading the location.
	 */
	private boolean conectado;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foto);
		
		// Se activa el boton HOME
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayShowHomeEnabled(true);
			bar.setIcon(R.drawable.ic_launcher);
			bar.setTitle(getResources().getString(R.string.title_activity_foto));
		}

		// Only camera and storage are requested here, while grabarLocalizacion needs fine location
		// and skips the save when that permission is missing.
		mPermisos = new Permisos(this);
		String[] permisos = new String[2];
		permisos[0] = Manifest.permission.CAMERA;
		permisos[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		checkPermisos(permisos);

		// The client is connected in onStart and disconnected in onStop, so location callbacks
		// only arrive while the activity is visible.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		}

		spGremio = findViewById(R.id.spFotoGremio);
		txtObservaciones = findViewById(R.id.txtFotoObservaciones);
		rdGroupFoto = findViewById(R.id.rdFotoInicioFin);
		// The start/end selector is shown only in "Reparaciones" mode; if modoAplicacion is null,
		// the layout's own visibility stays in effect.
		if(Comun.modoAplicacion != null){
			if(Comun.modoAplicacion.equals("Reparaciones")) {
				rdGroupFoto.setVisibility(View.VISIBLE);
			} else {
				rdGroupFoto.setVisibility(View.GONE);
			}
		}
		cargaGremios();
		spGremio.setAdapter(new GremioAdapter(this, gremios, false));
		
		spGremio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected (AdapterView<?> parent, View v, int position, long id) {
				
				// The position indexes gremios directly, which holds because the adapter was built
				// from this same list.
				Gremio g = gremios.get(position);
				gremio = g.getIdGremio();
			}
			
			public void onNothingSelected (AdapterView<?> parent) {
				
			}
		});
		
		// En base al gremio del operario, lo preseleccionamos si está disponible en el combo
		Gremio gremioAux = new Gremio();
		// Builds a probe that holds only the operario's gremio id and finds it through Gremio's
		// equals; if it isn't found, the spinner keeps its default selection.
		gremioAux.setIdGremio(Comun.operario.getIdGremio());
		if (gremios.contains(gremioAux)) {
			int indexGremio = gremios.indexOf(gremioAux);
			if (indexGremio >= 0) spGremio.setSelection(indexGremio);
		}

		Button btnFoto = findViewById(R.id.btnFotoHacerFoto);
		btnFoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goCamera();
			}
		});

	}

	@Override
	public void onRequestPermissionsResult(int permReq, String[] perms, int[] grantResults) {
		// Only the first entry of grantResults is checked, which is whichever permission
		// checkPermisos asked for first.
		switch (permReq) {
			case CAMERA_PERMISSION_REQ:
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Comun.mensajeSimple(this, "Permiso denegado");
				}
		}
	}

	private void checkPermisos(String[] permisos) {
		// Asks only for what is missing: both permissions if both are denied, otherwise just the
		// one that is denied; if both are granted, nothing is requested.
		if (ContextCompat.checkSelfPermission( this, permisos[0]) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission( this, permisos[1]) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permisos, CAMERA_PERMISSION_REQ);
		} else if(ContextCompat.checkSelfPermission( this, permisos[0]) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission( this, permisos[1]) == PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{permisos[0]}, CAMERA_PERMISSION_REQ);
		} else if(ContextCompat.checkSelfPermission( this, permisos[0]) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission( this, permisos[1]) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{permisos[1]}, CAMERA_PERMISSION_REQ);
		}
	}
	
	private void goCamera () {

		// Both permissions are checked again at click time, since the user may have refused them
		// in the onCreate prompt.
		boolean concedidoCamara = mPermisos.checkPermisoConcedido(Manifest.permission.CAMERA);
		boolean concedidoAlmacenamiento = mPermisos.checkPermisoConcedido(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(concedidoCamara && concedidoAlmacenamiento) openCamera();
		else Comun.mensajeSimple(this, "No tiene los permisos necesarios");
	}

	private void openCamera() {
		Intent intentPic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Photos go to a GServicios folder under external storage; if it can't be created, no
		// camera is launched and nombreArchivo keeps its old value.
		File imagesFolder = getDir();
		if (!imagesFolder.exists() && !imagesFolder.mkdirs()) {
			Comun.mensajeSimple(this, "No se puede crear el directorio para guardar la imagen");
			return;
		}

		// Names are "<idTarea>-<n>.jpg". With files -1 and -2 present, the loop checks -1 (i
		// becomes 2), -1 again (i=3), -2 (i=4) and then -3, which is free, so -3 is used.
		String sameFile = imagesFolder.getPath() + File.separator + Comun.tarea.getIdTarea();
		String nextFile = sameFile + "-1.jpg";
		int i = 1;
		while (new File(nextFile).exists()) {
			nextFile = sameFile + "-" + i + ".jpg";
			i++;
		}
		nombreArchivo = nextFile;
		// If no app handles the capture intent, nothing is launched and no result will come back.
		if (intentPic.resolveActivity(getPackageManager()) != null) {
			Uri photoURI;
			// From Lollipop on, the camera app gets a content URI from the FileProvider. The
			// authority built here must match the provider declared in the manifest, or
			// getUriForFile throws.
			if (Comun.isPostLollipop()) {
				Context context = getApplicationContext();
				String package_name = context.getPackageName();
				String authority_pointer = ".entities.GenericFileProvider";
				photoURI = FileProvider.getUriForFile(this, package_name + authority_pointer, new File(nombreArchivo));
			} else {
				photoURI = Uri.fromFile(new File(nombreArchivo));
			}

			intentPic.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

			intentPic.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivityForResult(intentPic, CAMERA_PIC_REQUEST);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		// Connecting before super.onStart lets onConnected set conectado once the connection
		// completes.
		mGoogleApiClient.connect();
		super.onStart();
	}

	@Override
	protected void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAMERA_PIC_REQUEST) {
			String error;
			try {
				File bm;
				// The conversion runs before resultCode is checked. A null result leaves the error
				// text empty, so no row is inserted and no message is shown.
				bm = Comun.convertirFoto(nombreArchivo);

				if (bm != null) {
					ConexionBD bd = new ConexionBD(getApplicationContext());
					bd.openDataBase();

					// tipo is 1 for a start photo, 2 for an end photo and 0 when neither radio is
					// checked or the selector is hidden. Only start photos set the hour, and every
					// non-OK result deletes the file.
					if (rdGroupFoto.getVisibility() == View.VISIBLE) {
						if (rdGroupFoto.getCheckedRadioButtonId() == R.id.rdBtnFotoInicio){
							if (resultCode == Activity.RESULT_OK) {
								error = "Imagen guardada";
								if (Comun.modoAplicacion.equals("Reparaciones")) {
									// Si se está en modo reparaciones se necesita activar el GPS para poder empezar la tarea
									if (Comun.comprobarGPS(this, manager)) {
										insertFoto(bd, 1);
										// Action 2 is sent as the start-of-work action, both to
										// the server and with the saved location.
										fijarHora(2);
									} else {
										new File(nombreArchivo).delete();
										error = "No se ha guardado la imagen";
									}
								} else {
									insertFoto(bd, 1);
									fijarHora(2);
								}
							} else if (resultCode == Activity.RESULT_CANCELED) {
								new File(nombreArchivo).delete();
								error = "No se ha guardado la imagen";
							} else {
								error = "Error al guardar la imagen.\nRESULT_CODE: " + resultCode;
								new File(nombreArchivo).delete();
							}
						} else if (rdGroupFoto.getCheckedRadioButtonId() == R.id.rdBtnFotoFin) {
							if (resultCode == Activity.RESULT_OK) {
								insertFoto(bd, 2);
								error = "Imagen guardada";
							} else if (resultCode == Activity.RESULT_CANCELED) {
								new File(nombreArchivo).delete();
								error = "No se ha guardado la imagen";
							} else {
								error = "Error al guardar la imagen.\nRESULT_CODE: " + resultCode;
								new File(nombreArchivo).delete();
							}
						} else {
							if (resultCode == Activity.RESULT_OK) {
								insertFoto(bd, 0);
								error = "Imagen guardada";
							} else if (resultCode == Activity.RESULT_CANCELED) {
								new File(nombreArchivo).delete();
								error = "No se ha guardado la imagen";
							} else {
								error = "Error al guardar la imagen.\nRESULT_CODE: " + resultCode;
								new File(nombreArchivo).delete();
							}
						}
					} else {
						if (resultCode == Activity.RESULT_OK) {
							insertFoto(bd, 0);
							error = "Imagen guardada";
						} else if (resultCode == Activity.RESULT_CANCELED) {
							new File(nombreArchivo).delete();
							error = "No se ha guardado la imagen";
						} else {
							error = "Error al guardar la imagen.\nRESULT_CODE: " + resultCode;
							new File(nombreArchivo).delete();
						}
					}

					// Clearing the selection makes the next photo default to tipo 0 unless the
					// user picks start or end again.
					bd.close();
					rdGroupFoto.clearCheck();
				} else {
					// An empty text means no message at the end of this method.
					error = "";
				}

			} catch (Exception e) {
				e.printStackTrace();
				error = "Error al realizar la foto. EXCEPCION:\n" + e.getMessage();
			}
			// The success text goes to a short toast; any other text goes to a dialog, and the
			// toast is the fallback if the dialog throws.
			if (!error.isEmpty()) {
				if (error.equalsIgnoreCase("Imagen guardada")) Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				else {
					try {
						Comun.mensajeSimple(this, error);
					}catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void insertFoto(ConexionBD bd, int tipo){
		if (txtObservaciones != null) {
			// Single quotes are doubled so the observations stay inside the SQL string literal,
			// e.g. "it's" becomes "it''s".
			String obs = txtObservaciones.getText().toString().replaceAll("'", "''");

			// INSERT OR REPLACE swaps out any existing row that clashes with a uniqueness
			// constraint of Foto instead of failing.
			bd.ejecutaActualizacion(
					"INSERT OR REPLACE INTO Foto (idTarea,idGremio,path,observaciones,tipo) " + "VALUES(" + Comun.tarea.getIdTarea() + "," + gremio + ",'" + nombreArchivo + "','" + obs + "',"+ tipo +")");
		}
	}


	private void fijarHora(int accion) {
		// accionActual must be set before grabarLocalizacion, which records it with the location,
		// and before the task reads it.
		accionActual = accion;
		grabarLocalizacion();
		//Fija la hora de inicio de ejecucion de la tarea.
		//La fecha y hora de inicio se asigna en el server
		FijaHoraTask tarea = new FijaHoraTask();
		tarea.execute(Comun.tarea.getIdTarea(), accionActual);
	}
	
	private File getDir() {
		// The returned folder may not exist yet; openCamera creates it.
		File sdDir = Environment.getExternalStorageDirectory();
		return new File(sdDir, "GServicios");
	}
	
	private void cargaGremios () {
		
		gremios = new ArrayList<>();
		
		ConexionBD bd = new ConexionBD(getApplicationContext());
		bd.openDataBase();
		
		Cursor cursor;
		// Revision tasks (revision 1) list only type 1 gremios; all other tasks list type 0.
		if(Comun.tarea.getRevision() == 1) {
			cursor = bd.ejecutaConsulta("SELECT idGremio,denominacion,tipo FROM Gremio WHERE tipo = 1");
		} else {
			cursor = bd.ejecutaConsulta("SELECT idGremio,denominacion,tipo FROM Gremio WHERE tipo = 0");
		}
		while (cursor.moveToNext()) {
			Gremio gremio = new Gremio();
			gremio.setIdGremio(cursor.getInt(0));
			gremio.setDenominacion(cursor.getString(1));
			// The type is read by column name, while id and name are read by their position in the
			// SELECT.
			gremio.setTipo(cursor.getInt(cursor.getColumnIndex("tipo")));
			gremios.add(gremio);
		}
		
		cursor.close();
		
		bd.close();
	}
	
	private void grabarLocalizacion () {
		boolean concedido = mPermisos.checkPermisoConcedido(Manifest.permission.ACCESS_FINE_LOCATION);
		if(concedido) {

			int t = 0;

			// Espera hasta 4 segundos a que el cliente de localizacion se conecte
			while (!conectado && t < 4) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				t++;
			}

			// Obtenemos la localizacion
			try {
				mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			// The location may be null if none was available; the connection flag and the action
			// code are passed along with it.
			Comun.grabarLocalizacion(getApplicationContext(), mCurrentLocation, manager, conectado, String.valueOf(accionActual), 0);
		}
	}
	
	public void onConnected (Bundle connectionHint) {
		// The location manager is obtained only here, so it stays null until the first connection
		// succeeds.
		conectado = true;

		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean concedido = mPermisos.checkPermisoConcedido(Manifest.permission.ACCESS_FINE_LOCATION);
		if(concedido) {
			// Obtenemos la localizacion
			try {
				mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onConnectionFailed (ConnectionResult result) {
		Toast.makeText(getApplicationContext(), result.getErrorMessage(), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Clearing the flag makes a later grabarLocalizacion wait again before reading the location.
	 */
	public void onConnectionSuspended (int cause) {
		conectado = false;
	}
	
	public void onLocationChanged (Location location) {
		mCurrentLocation = location;
	}

	private class FijaHoraTask extends AsyncTask<Integer, Void, HorasResponse> {
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FotoActivity.this);
			dialog.setMessage("Guardando hora...");
			dialog.show();
		}

		@Override
		protected HorasResponse doInBackground(Integer... params) {
			// The task id and action are URL-encoded and sent as the query body of the "horas"
			// call with the stored user credentials.
			String body = "&tarea=" + URLEncoder.encode(String.valueOf(params[0])) + "&accion=" + URLEncoder.encode(String.valueOf(params[1]));
			return CallRest.get(Comun.urlws, "horas", Comun.usuario, Comun.password, body, HorasResponse.class);
		}

		@Override
		protected void onPostExecute(HorasResponse result) {
			String error;
			if (result != null) {
				// A response id of 1 counts as success; any other id shows the server's message,
				// and a null response shows a generic error.
				if (result.getRespuesta().getId() == 1) {
					error = "";
				} else {
					error = result.getRespuesta().getMensaje();
				}
			} else {
				error = "Error al guardar hora";
			}
			if (!error.equals("")) Comun.mensajeSimple(FotoActivity.this, error);

			// The dialog is the activity's shared field; onDestroy also dismisses it if the
			// activity is destroyed before the task finishes.
			if (dialog.isShowing()) dialog.dismiss();
		}
	}

}
