/*
 * Shows the details of the revision held in Comun.revision, or of a budget when the intent extra
 * tipo is 2, and loads its task from the web service into Comun.tarea. loadActivity binds the
 * views, requests the call permission, fills the labels from the revision's client, administrator
 * and ascensor data while hiding rows that lack data, then starts GetTareaTask. The buttons dial
 * one of the client's two phones through Comun.llamar, open the client's address in a maps view,
 * open OperacionesActivity, or open ObservacionesTareaActivity. Comun.tarea is cleared at the
 * start of each load, so the operations button does nothing until a successful response sets it.
 */
package es.landezo.gservicios;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import es.landezo.gservicios.entities.Permisos;
import es.landezo.gservicios.entities.TareaResponse;

import java.net.URLEncoder;

public class DetalleRevisionActivity extends AppCompatActivity {

	private ProgressDialog dialog;
	private Permisos mPermisos;
	private final int CALL_REQ = 10;

	private TextView lblNombreCliente;
	private TextView lblAdministrador;
	private TextView lblAdministradorTlf;
	private TextView lblDescripcion;
	private TextView lblRae;
	private TextView lblDireccion;
	private TextView lblUbicacion;
	private TextView lblTelefonoCabina;
	private TextView lblTelefono;
	private TextView lblTelefono2;

	private LinearLayout lytRae;
	private LinearLayout lytUbicacion;
	private LinearLayout lytTelefonoCabina;
	private LinearLayout lytTelefono;
	private LinearLayout lytTelefono2;

	private Button btnLlamar;
	private Button btnLlamar2;
	private Button btnMapa;
	private Button btnOperaciones;
	private Button btnObservaciones;

	/**
	 * Read from the intent extra "tipo", defaulting to 0. The value 2 selects the budget title and
	 * the presupuestotarea service; any other value selects the revision ones.
	 */
	private int tipo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detalle_revision);

		this.loadActivity();
	}

	private void loadActivity() {
		this.tipo = getIntent().getIntExtra("tipo",0);
		
		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setIcon(R.drawable.ic_launcher);

			// This resource title is replaced right away by one of the two branches below, so the
			// visible title is always one of those.
			ab.setTitle(
					this.getResources().getString(R.string.title_activity_detalle_revision)
			);

			if (this.tipo == 2) {
				ab.setTitle("Presupuesto " + Comun.revision.getSeriePresupuesto() + "/" + Comun.revision.getNumeroPresupuesto());
			} else {
				ab.setTitle("Detalle Revisión");
			}
		}

		lblNombreCliente = findViewById(R.id.lblDetalleRevisionNombreCliente);
		
		lblAdministrador = findViewById(R.id.lblDetalleRevisionAdministrador);
		lblAdministradorTlf = findViewById(R.id.lblDetalleRevisionAdministradorTlf);

		lblDireccion = findViewById(R.id.lblDetalleRevisionDireccion);

		lblDescripcion = findViewById(R.id.lblDetalleRevisionDescripcion);

		lblRae = findViewById(R.id.lblDetalleRevisionRae);
		lytRae = findViewById(R.id.lytRevisionesRAE);

		lblUbicacion = findViewById(R.id.lblDetalleRevisionUbicacion);
		lytUbicacion = findViewById(R.id.lytRevisionesUbicacion);

		lblTelefonoCabina = findViewById(R.id.lblDetalleRevisionTlfCabina);
		lblTelefono = findViewById(R.id.lblDetalleRevisionTelefono);
		lytTelefono = findViewById(R.id.lytRevisionesTelefono1);
		lytTelefono2 = findViewById(R.id.lytRevisionesTelefono2);
		lytTelefonoCabina =  findViewById(R.id.lytRevisionTlfCabina);
		btnLlamar = findViewById(R.id.btnDetalleRevisionLlamar);

		lblTelefono2 = findViewById(R.id.lblDetalleRevisionTelefono2);
		btnLlamar2 = findViewById(R.id.btnDetalleRevisionLlamar2);

		btnMapa = findViewById(R.id.btnDetalleRevisionMapa);
		btnOperaciones =  findViewById(R.id.btnDetalleRevisionCrearParte);
		btnObservaciones = findViewById(R.id.btnDetalleRevisionObservaciones);

		mPermisos = new Permisos(this);
		// Requested early because the call buttons go through Comun.llamar with mPermisos; nothing
		// is requested when the permission is already granted.
		checkPermiso(Manifest.permission.CALL_PHONE);

		// Must run after the views are bound, since it writes into them and starts the task load.
		rellenarDatosInicio();

		this.btnLlamar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llamar(1);
			}
		});

		this.btnLlamar2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llamar(2);
			}
		});

		this.btnMapa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goMapa();
			}
		});

		this.btnOperaciones.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goOperaciones();
			}
		});

		this.btnObservaciones.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goObservaciones();
			}
		});
	}

	private void rellenarDatosInicio() {
		if (Comun.revision != null) {
			lblDescripcion.setText(Comun.revision.getDescripcion());

			if (Comun.revision.getCliente() != null) {
				lblNombreCliente.setText(String.valueOf(Comun.revision.getCliente().getDenominacionSocial()));
				lblDireccion.setText(Comun.revision.getCliente().getDireccion());

				// A missing or empty phone hides both its row and its call button. INVISIBLE keeps
				// the space in the layout, unlike the GONE used for the observations button.
				if (Comun.revision.getCliente().getTelefono() != null && !Comun.revision.getCliente().getTelefono().isEmpty()) {
					lblTelefono.setText(Comun.revision.getCliente().getTelefono());
				} else {
					this.lytTelefono.setVisibility(View.INVISIBLE);
					this.btnLlamar.setVisibility(View.INVISIBLE);
				}

				if (Comun.revision.getCliente().getTelefono2() != null && !Comun.revision.getCliente().getTelefono2().isEmpty()) {
					lblTelefono2.setText(Comun.revision.getCliente().getTelefono2());
				} else {
					this.lytTelefono2.setVisibility(View.INVISIBLE);
					this.btnLlamar2.setVisibility(View.INVISIBLE);
				}
			}

			if (Comun.revision.getAdministrador() != null) {
				lblAdministrador.setText(Comun.revision.getAdministrador().getDenominacionSocial());
				lblAdministradorTlf.setText(Comun.revision.getAdministrador().getTelefono());
			} else {
				lblAdministrador.setText("");
				lblAdministradorTlf.setText("");
			}

			if (Comun.revision.getAscensor() != null) {
				lblRae.setText(Comun.revision.getAscensor().getRae());
				lblUbicacion.setText(Comun.revision.getAscensor().getUbicacion());
				lblTelefonoCabina.setText(Comun.revision.getAscensor().getTelefonocabina());
			} else {
				this.lytRae.setVisibility(View.INVISIBLE);
				this.lytUbicacion.setVisibility(View.INVISIBLE);
				this.lytTelefonoCabina.setVisibility(View.INVISIBLE);
			}

			// A value of 0 means the revision has no observations, so the button is removed from
			// the layout.
			if (Comun.revision.getConObservaciones() == 0) {
				this.btnObservaciones.setVisibility(View.GONE);
			}

			// The revision id is the task parameter; in budget mode the task sends this same id as
			// the presupuesto value.
			new GetTareaTask().execute(Comun.revision.getIdRevision());
		}
	}

	private void llamar(int tel) {
		if (Comun.revision != null && Comun.revision.getCliente() != null) {
			String llamada = "";

			// 1 selects the first phone and 2 the second; any other value leaves llamada empty, so
			// no call is made.
			switch (tel) {
				case 1:
					llamada = Comun.revision.getCliente().getTelefono();
					break;
				case 2:
					llamada = Comun.revision.getCliente().getTelefono2();
					break;
			}

			if (!llamada.isEmpty()) {
				Comun.llamar(llamada, this, mPermisos);
			}
		}
	}

	private void goMapa() {
		if (Comun.revision != null && Comun.revision.getCliente() != null) {
			// The search query is the address, town and province joined by commas and URL-encoded.
			Intent googleMaps = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(
							"http://maps.google.es?q=" + URLEncoder.encode(
									Comun.revision.getCliente().getDireccion() + "," +
									Comun.revision.getCliente().getPoblacion() + "," +
									Comun.revision.getCliente().getProvincia())
					)
			);

			// If the maps application package is installed the intent is pinned to its activity;
			// otherwise any app that can view the URI handles it.
			if (isAppInstalled("com.google.android.apps.maps"))
				googleMaps.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

			startActivity(googleMaps);
		}
	}

	private void goOperaciones() {
		// Operations need the loaded task, so before GetTareaTask succeeds this click does
		// nothing.
		if (Comun.tarea != null) {
			startActivity(new Intent(this, OperacionesActivity.class));
		}
	}

	private void goObservaciones() {
		Intent obs = new Intent(this, ObservacionesTareaActivity.class);
		obs.putExtra("tarea", "noPendiente");
		startActivity(obs);
	}

	private void checkPermiso(String permiso) {
		if (ContextCompat.checkSelfPermission(this, permiso) != PackageManager.PERMISSION_GRANTED) {
			switch (permiso) {
				case Manifest.permission.CALL_PHONE:
					ActivityCompat.requestPermissions(
							this,
							new String[]{permiso},
							CALL_REQ
					);
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CALL_REQ: {
				// Only a denial shows a message; an empty result array, as on a cancelled request,
				// shows nothing.
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(
							DetalleRevisionActivity.this.getApplicationContext(),
							"Permiso denegado",
							Toast.LENGTH_LONG
					).show();
				}
			}
		}
	}

	@Override public void onDestroy() {
		super.onDestroy(); 
		
		// Dismissing a dialog that is still showing keeps its window from outliving the destroyed
		// activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	private boolean isAppInstalled(String uri) {
	    PackageManager pm = this.getApplicationContext().getPackageManager();
	    boolean installed = false;
	    
	    try {
	        // getPackageInfo throws NameNotFoundException for a package that is not present, which
	        // is reported as not installed.
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    
	    return installed;
	}

	/**
	 * Fetches the task: onPreExecute shows the shared dialog, doInBackground picks the service by
	 * tipo, and onPostExecute stores the task in Comun.tarea or shows an error toast.
	 */
	private class GetTareaTask extends AsyncTask<Integer, Void, TareaResponse> {
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(DetalleRevisionActivity.this);
			dialog.setMessage("Cargando tarea...");
			dialog.show();
        }

        @Override
        protected TareaResponse doInBackground(Integer... param) {
            // Cleared before the request so that a failed load leaves no task from an earlier
            // revision for the operations button.
            Comun.tarea = null;
            TareaResponse respuesta;

            // Example: with tipo 2 and id 57 the call sends "&presupuesto=57" to presupuestotarea;
            // otherwise it sends "&revision=57" to revisiontarea.
            if (DetalleRevisionActivity.this.tipo == 2) {
            	String par = "&presupuesto=" + param[0];
            	respuesta = CallRest.get(Comun.urlws, "presupuestotarea", Comun.usuario, Comun.password, par, TareaResponse.class);
			} else {
				String par = "&revision=" + param[0];
				respuesta = CallRest.get(Comun.urlws, "revisiontarea", Comun.usuario, Comun.password, par, TareaResponse.class);
			}

            return respuesta;
        }
		 
		@Override
        protected void onPostExecute(TareaResponse data) {
            String mensaje = "";

            if (data != null) {
                // A response id of 1 means success; any other id shows the server's message. A
                // success without a task, or no response at all, shows a generic error.
                if (data.getRespuesta().getId() != 1) {
                    mensaje = "Error:" + data.getRespuesta().getMensaje();
                } else if (data.getTarea() != null) {
                    Comun.tarea =data.getTarea();
                } else {
                    mensaje = "Error al cargar las tareas";
                }
            } else {
                mensaje = "Error al cargar las tareas";
            }

			if (!mensaje.equals(""))
				Toast.makeText(
						DetalleRevisionActivity.this.getApplicationContext(),
                        mensaje,
						Toast.LENGTH_SHORT
				).show();

			// dialog was created in this task's onPreExecute, so it is not null here.
			if (dialog.isShowing())
				dialog.dismiss();
        }
    }
}
