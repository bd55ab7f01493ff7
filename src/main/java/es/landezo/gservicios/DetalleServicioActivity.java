/*
 * Shows the details of the task held in the shared static Comun.tarea and lets the user act on it.
 * onCreate fills the labels from that task, hides phone rows that have no number and relabels or
 * hides fields by the string in Comun.modoAplicacion. It then wires the call, map, work-part and
 * observations buttons, and starts AvisoLeidoTask to report the notice as read through CallRest.
 * The field dialog is shared by that task and onDestroy. The activity finishes with Comun.REQ_OK
 * once OperacionesActivity returns that code. Every handler reads Comun.tarea again when it runs,
 * so each sees whatever that shared object holds at that moment.
 */
package es.landezo.gservicios;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import es.landezo.gservicios.entities.Permisos;
import es.landezo.gservicios.entities.Respuesta;

import java.net.URLEncoder;

public class DetalleServicioActivity extends AppCompatActivity {

	/**
	 * Progress dialog created in AvisoLeidoTask.onPreExecute and dismissed either in onPostExecute
	 * or in onDestroy, whichever comes first.
	 */
	private ProgressDialog dialog;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * the two must stay equal.
     */
    private final int CALL_REQ = 10;
    /**
     * Created in onCreate before any call button listener is set, so every Comun.llamar call
     * receives a non-null instance.
     */
    private Permisos mPermisos;

    /**
     * Converts dp to pixels with the display density and rounds up, e.g. 15 dp at density 1.5
     * gives 22.5, which becomes 23 px.
     */
    private int convertDpi(int value) {
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics( metrics);
	    return (int) Math.ceil( value * metrics.density);   	
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detalle_servicio);

		// Mostramos la ActionBar personalizada
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(R.string.title_activity_detalle_servicio));
		}

		// Inicializamos la clase de permisos
		mPermisos = new Permisos(this);

		// Asks for the call permission as soon as the screen opens; the call buttons are wired
		// whatever the answer is, and a denial only shows a toast.
		checkPermiso(Manifest.permission.CALL_PHONE);
		
		// With no current task, every label keeps its layout text and no button gets a listener.
		if(Comun.tarea!=null){

			TextView lblNumeroServicio = findViewById(R.id.lblDetalleServicioNumeroServicio);
			lblNumeroServicio.setText(String.valueOf(Comun.tarea.getServicio().getIdServicio()));

			TextView lblCliente = findViewById(R.id.lblDetalleServicioNombreCliente);
			lblCliente.setText(String.valueOf(Comun.tarea.getServicio().getCliente().getPersona().getDenominacionSocial()));

			final TextView lblTramitador = findViewById(R.id.lblDetalleServicioTramitador);
			lblTramitador.setText(Comun.tarea.getServicio().getTramitador());

            final TextView lblCompania = findViewById(R.id.lblDetalleServicioCompania);
            lblCompania.setText(Comun.tarea.getServicio().getCompania());

			TextView lblDireccion = findViewById(R.id.lblDetalleServicioDireccion);
		    lblDireccion.setText(Comun.tarea.getServicio().getCliente().getPersona().getDireccion());

		    TextView lblAviso = findViewById(R.id.lblDetalleServicioDescripcion);
		    lblAviso.setText(Comun.tarea.getServicio().getDescripcion());

			final TextView lblTelefono = findViewById(R.id.lblDetalleServicioTelefono);
			final Button btnLlamar = findViewById(R.id.btnDetalleServicioLlamar);
			// A null or an empty number hides the caption, the value and the button in the same
			// way; the null test comes first because equals on a null would throw.
			if(Comun.tarea.getServicio().getCliente().getPersona().getTelefono() ==null){
				lblTelefono.setVisibility(View.GONE);
				TextView lbllTelefono = findViewById(R.id.lbllDetalleServicioTelefono);
				lbllTelefono.setVisibility(View.GONE);
				btnLlamar.setVisibility(View.GONE);
			}else{
				if(Comun.tarea.getServicio().getCliente().getPersona().getTelefono().equals("")){
					lblTelefono.setVisibility(View.GONE);
					TextView lbllTelefono = findViewById(R.id.lbllDetalleServicioTelefono);
					lbllTelefono.setVisibility(View.GONE);
					btnLlamar.setVisibility(View.GONE);
				}else{
					lblTelefono.setText(Comun.tarea.getServicio().getCliente().getPersona().getTelefono());
	
				    btnLlamar.setOnClickListener(new OnClickListener() {
	    		        @Override
	    		        public void onClick(View v)
	    		        {
							// Reads the number at click time rather than capturing the value
							// shown, so the call uses whatever the shared task holds when the
							// button is pressed.
							String telefonoCliente = Comun.tarea.getServicio().getCliente().getPersona().getTelefono();
	                        Comun.llamar(telefonoCliente, DetalleServicioActivity.this, mPermisos);
	    		        }
	    		    });
				}

			}

			// Second client phone, handled with the same null-then-empty rule as the first.
			final TextView lblTelefono2 = findViewById(R.id.lblDetalleServicioTelefono2);
			final Button btnLlamar2 = findViewById(R.id.btnDetalleServicioLlamar2);
			if(Comun.tarea.getServicio().getCliente().getPersona().getTelefono2() ==null){
				lblTelefono2.setVisibility(View.GONE);
				TextView lbllTelefono2 = findViewById(R.id.lbllDetalleServicioTelefono2);
				lbllTelefono2.setVisibility(View.GONE);
				btnLlamar2.setVisibility(View.GONE);
			}else{
				if(Comun.tarea.getServicio().getCliente().getPersona().getTelefono2().equals("")){
					lblTelefono2.setVisibility(View.GONE);
					TextView lbllTelefono2 = findViewById(R.id.lbllDetalleServicioTelefono2);
					lbllTelefono2.setVisibility(View.GONE);
					btnLlamar2.setVisibility(View.GONE);
				}else{
					lblTelefono2.setText(Comun.tarea.getServicio().getCliente().getPersona().getTelefono2());

				    btnLlamar2.setOnClickListener(new OnClickListener() {
	    		        @Override
	    		        public void onClick(View v)
	    		        {
							String telefonoCliente = Comun.tarea.getServicio().getCliente().getPersona().getTelefono2();
	                        Comun.llamar(telefonoCliente, DetalleServicioActivity.this, mPermisos);
	    		        }
	    		    });
				}

			}

        		    
        	final TextView lblContacto = findViewById(R.id.lblDetalleServicioNombreContacto);
        	final TextView lblTelefonoContacto = findViewById(R.id.lblDetalleServicioTelefonoContacto);
        	final ImageButton btnLlamarContacto = findViewById(R.id.btnDetalleServicioLlamarContacto);
        	
			// Without a contact, only the phone value and the call button are hidden; the contact
			// name label keeps its layout text.
			if(Comun.tarea.getServicio().getContacto() != null){
			    lblContacto.setText(Comun.tarea.getServicio().getContacto().getPersona().getDenominacionSocial());
			    
			    // The || short-circuits, so equals runs only on a non-null number.
			    if(Comun.tarea.getServicio().getContacto().getPersona().getTelefono()== null || 
			    		Comun.tarea.getServicio().getContacto().getPersona().getTelefono().equals("")){
			    	lblTelefonoContacto.setVisibility(View.GONE);
			    	btnLlamarContacto.setVisibility(View.GONE);
			    }else{
					lblTelefonoContacto.setText(Comun.tarea.getServicio().getContacto().getPersona().getTelefono());

				    btnLlamarContacto.setOnClickListener(new OnClickListener() {
	    		        @Override
	    		        public void onClick(View v)
	    		        {
							String telefonoContacto = Comun.tarea.getServicio().getContacto().getPersona().getTelefono();
	                        Comun.llamar(telefonoContacto, DetalleServicioActivity.this, mPermisos);
	    		        }
	    		    });
			    }
			}else{
				lblTelefonoContacto.setVisibility(View.GONE);
				btnLlamarContacto.setVisibility(View.GONE);
			}

			final TextView lbllClasificacion = findViewById(R.id.lbllDetalleServicioClasificacion); 
			final TextView lblClasificacion = findViewById(R.id.lblDetalleServicioClasificacion);
			final TextView lbllReferencia = findViewById(R.id.lbllDetalleServicioReferencia);
			// In "Ascensores" mode the reference caption is relabelled as
			// coverage type. In other modes only the classification caption and value are hidden.
			if(Comun.modoAplicacion.equals("Ascensores")){ 
				// Only in this mode does the classification value come from the client's persona;
				// otherwise both classification views disappear.
				lbllReferencia.setText(R.string.tipo_cobertura);
				lblClasificacion.setText(Comun.tarea.getServicio().getCliente().getPersona().getClasificacion());
			}else{
				lbllClasificacion.setVisibility(View.GONE);
				lblClasificacion.setVisibility(View.GONE);
			}
			
			final TextView lblReferencia = findViewById(R.id.lblDetalleServicioReferencia); 
			// A null reference is shown as an empty string so the layout's default text never
			// appears.
			if(Comun.tarea.getServicio().getReferencia() != null){
				lblReferencia.setText(Comun.tarea.getServicio().getReferencia());
			}else{
				lblReferencia.setText("");
			}
			
			Button btnMapa = findViewById(R.id.btnDetalleServicioMapa);
            btnMapa.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                	// Joins address, town and province with commas and URL-encodes the result,
                	// e.g. "Calle Mayor 1,Madrid,Madrid" becomes "Calle+Mayor+1%2CMadrid%2CMadrid"
                	// in the query parameter.
                	Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://maps.google.es?q="+URLEncoder.encode(
                			Comun.tarea.getServicio().getCliente().getPersona().getDireccion()+","+
                			Comun.tarea.getServicio().getCliente().getPersona().getPoblacion()+","+
                			Comun.tarea.getServicio().getCliente().getPersona().getProvincia())));     
                     
                	// When the maps package is present, the intent is pinned to its activity;
                	// otherwise the system picks any handler for ACTION_VIEW on that URI.
                	if (isAppInstalled("com.google.android.apps.maps"))
                	    i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                	   
                    startActivity(i);    
                }
            });
            
            Button btnCrearParte = findViewById(R.id.btnDetalleServicioCrearParte);
            
            btnCrearParte.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                	Intent docu = new Intent(v.getContext(), OperacionesActivity.class);
                    // Started for a result so that onActivityResult can close this screen when the
                    // work part ends with Comun.REQ_OK.
                    startActivityForResult(docu,Comun.REQ_FIN_TRABAJO);
                }
            });


			Button btnObservacionesTarea = findViewById(R.id.btnDetalleServicioObservaciones);
			btnObservacionesTarea.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Intent docu = new Intent(v.getContext(), ObservacionesTareaActivity.class);
					// Passes the "tarea" extra with the literal value "noPendiente" to the
					// observations screen.
					docu.putExtra("tarea","noPendiente");
					startActivity(docu);
				}
			});

			// With no observations, the button is hidden and the classification and contact blocks
			// are re-anchored: classification goes below the cabin-phone block, contact goes below
			// classification, and caption and value sit side by side.
			if(Comun.tarea.getConObservaciones() == 0){
				btnObservacionesTarea.setVisibility(View.GONE);
				LinearLayout linearClasificacion = findViewById(R.id.lytClasificacion);
				LinearLayout lytContacto = findViewById(R.id.lytContacto);
				// New LayoutParams objects replace the views' XML params entirely, so every margin
				// and BELOW rule these blocks need must be set again here.
				RelativeLayout.LayoutParams layoutParamsClasificacion = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams layoutParamsClasificacionLbl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams layoutParamsLytContacto = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				// Margins are given in dp and converted, e.g. 15 dp at density 2 gives 30 px on
				// the left and right and 10 px on top.
				layoutParamsClasificacion.setMargins(convertDpi(15),convertDpi(5),convertDpi(15),0);//(left, top, right, bottom);
				layoutParamsClasificacion.addRule(RelativeLayout.BELOW, R.id.lytTlfCabina);

				// Leaves a small left gap between the classification caption and its value once
				// the row becomes horizontal.
				layoutParamsClasificacionLbl.setMargins(convertDpi(5),0,0,0);//(left, top, right, bottom);

				layoutParamsLytContacto.setMargins(convertDpi(15),convertDpi(5),convertDpi(15),0);//(left, top, right, bottom);
				layoutParamsLytContacto.addRule(RelativeLayout.BELOW, R.id.lytClasificacion);

				linearClasificacion.setLayoutParams(layoutParamsClasificacion);
				lytContacto.setLayoutParams(layoutParamsLytContacto);
				lblClasificacion.setLayoutParams(layoutParamsClasificacionLbl);
				lbllClasificacion.setGravity(Gravity.LEFT);
				lblClasificacion.setGravity(Gravity.LEFT);
				linearClasificacion.setOrientation(LinearLayout.HORIZONTAL);
			}

			TextView lbllTramitador = findViewById(R.id.lbllDetalleServicioTramitador);
			TextView lbllCompania = findViewById(R.id.lbllDetalleServicioCompania);
			TextView lblTlfCabina = findViewById(R.id.lbllDetalleServicioTlfCabina);
			TextView lblDatoTlfCabina = findViewById(R.id.lblDetalleServicioTlfCabina);

			// In this mode the tramitador and compania views are reused for the lift's location
			// and RAE value, and the cabin phone is filled; this branch reads getAscensor()
			// without a null check.
			if(Comun.modoAplicacion.equals("Ascensores")){
				lbllTramitador.setText(R.string.ubicacion);
				lblTramitador.setText(Comun.tarea.getAscensor().getUbicacion());
				lbllCompania.setText(R.string.rae);
				lblCompania.setText(Comun.tarea.getAscensor().getRae());
				lblDatoTlfCabina.setText(Comun.tarea.getAscensor().getTelefonocabina());
			}else{
				lblTlfCabina.setVisibility(View.GONE);
				lblDatoTlfCabina.setVisibility(View.GONE);
			}

			// Only the captions change here; the values set earlier remain. The earlier
			// "Ascensores" branch has already hidden the cabin-phone views for this mode.
			if(Comun.modoAplicacion.equals("Acosol")){

				TextView lbllCliente = findViewById(R.id.lbllDetalleServicioNombreCliente);
				lbllCliente.setText(getString(R.string.direccion));

				lbllTramitador.setText(getString(R.string.localidad));

				lbllCompania.setText(getString(R.string.urbanizacion));

				TextView lbllDireccion = findViewById(R.id.lbllDetalleServicioDireccion);
				lbllDireccion.setText(getString(R.string.seccion));
			}
		}

		// Reports the notice as read after the views are filled, and only when a task exists; the
		// task's id is the single argument.
		if(Comun.tarea!=null){
			AvisoLeidoTask task = new AvisoLeidoTask();
			task.execute(Comun.tarea.getIdTarea());
		}
	}

	private void goDocumentacion() {
		Intent docu = new Intent(this, DocumentacionActivity.class);
		startActivity(docu);		
	}
	
	/**
	 * Requests a permission only when it is not yet granted, and only CALL_PHONE has a case, so
	 * any other permission string is ignored.
	 */
	private void checkPermiso(String permission){

		if(ContextCompat.checkSelfPermission(this,permission)!= PackageManager.PERMISSION_GRANTED){		
			
			switch (permission) {
			
				case Manifest.permission.CALL_PHONE:					
					ActivityCompat.requestPermissions(this,new String[]{permission},CALL_REQ);
				break;
			}
	    }
    }	
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults means the request was cancelled and shows nothing.
            case CALL_REQ:
                // Only the first result is checked because exactly one permission is requested
                // under this code.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
	                Toast.makeText(getApplicationContext(), "Permiso denegado", Toast.LENGTH_LONG).show();
        	    }
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing when the activity is destroyed while
        // AvisoLeidoTask runs, before its window goes away.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the success code on to whoever started this activity and closes it, so the caller
		// also sees that the work was finished.
		if(requestCode==Comun.REQ_FIN_TRABAJO && resultCode==Comun.REQ_OK){
            setResult(Comun.REQ_OK);
            finish();
        }
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu appears only in "Reparaciones" mode, with the groupActualizarDatos group
    	// hidden; returning false in other modes shows no menu.
    	if(Comun.modoAplicacion!=null){
			if(Comun.modoAplicacion.equals("Reparaciones")){
		        MenuInflater inflater = getMenuInflater();
		        inflater.inflate(R.menu.menu_gastos, menu);
		        menu.setGroupVisible(R.id.groupActualizarDatos, false);
		        return true;
    		}
    	}
		return false;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.documentacionTarea:
				goDocumentacion();
				return true;
			case R.id.gastos:
				Intent i = new Intent(this, GastosActivity.class);
				// Sends the service id as a string extra; this reads Comun.tarea without a null
				// check.
				i.putExtra("tarea",String.valueOf(Comun.tarea.getServicio().getIdServicio()));
				startActivity(i);			
				return true;
			default:
				return false;
		}
	}

    /**
     * Non-static inner task, so it can set and dismiss the activity's dialog field and reach
     * getApplicationContext.
     */
    public class AvisoLeidoTask extends AsyncTask<Integer,Void,Respuesta> {
   	
        @Override
        protected void onPreExecute(){
        	dialog = new ProgressDialog(DetalleServicioActivity.this);
            dialog.setMessage("Leyendo Aviso...");
            dialog.show();
        }
       
		@Override
		protected Respuesta doInBackground(Integer... arg0) {
			
			// Only the first argument is read, giving a fragment such as "&tarea=42" for task 42;
			// the request runs off the UI thread.
			String parametros = "&tarea=" + arg0[0];			
			return CallRest.get(Comun.urlws, "avisoleido", Comun.usuario, Comun.password, parametros, Respuesta.class);					
		} 	         
        
		@Override
        protected void onPostExecute(Respuesta result) {
            	
        	String msgResultado = "";
        	
			// A null response shows a fixed error toast; an id of 1 shows the server's message;
			// any other id, e.g. 0, shows nothing at all.
			if(result!=null){
				if(result.getId()!=1){
					msgResultado = "";
				}else{
					msgResultado = result.getMensaje();
                }			
			}else{
				msgResultado = "Error al leer el aviso";
			}
           
			// An empty message from a response with id 1 also results in no toast.
			if(!msgResultado.equals("")){			   
			    Toast.makeText(getApplicationContext(),msgResultado, Toast.LENGTH_SHORT).show();   
			}
			
			// The isShowing check matters because onDestroy may already have dismissed this
			// dialog.
			if (dialog.isShowing()) {
            	dialog.dismiss();
            }
        }
    }
    
    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is the only signal turned into false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getApplicationContext().getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
    }
}
