/*
 * Runs the login screen: it loads the stored server addresses and credentials from the local
 * Configuracion table, checks runtime permissions and sends the typed user and password to the
 * REST "login" call in a background task. A successful login stores the operator in the shared
 * Comun state, saves the credentials back to the database and, on a first login in "Ascensores"
 * mode, first reloads the local Tarifa and Gremio tables. It then starts three background services
 * and opens the menu screen for the company mode. Leaving goes through a chain of two dialogs,
 * whose last answer decides whether onDestroy stops the services and kills the process.
 */
package es.landezo.gservicios;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nullwire.trace.ExceptionHandler;

import es.landezo.fragments.MensajeSimpleSiFragment;
import es.landezo.fragments.MensajeSimpleSiNoFragment;
import es.landezo.gservicios.entities.Gremio;
import es.landezo.gservicios.entities.ListaGremiosResponse;
import es.landezo.gservicios.entities.ListaTarifasResponse;
import es.landezo.gservicios.entities.LoginResponse;
import es.landezo.gservicios.entities.Permisos;
import es.landezo.gservicios.entities.Tarifa;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for both confirmation dialogs: onSi comes from the exit question, while
 * onSi2 and onNo come from the follow-up question about notifications.
 */
public class InicioActivity extends AppCompatActivity implements MensajeSimpleSiFragment.MensajeFragmentSiListener ,MensajeSimpleSiNoFragment.MensajeFragmentSiNoListener{

	
	/**
	 * Progress dialogs shown by LoginTask and LlenaArticulosTask; they are fields so onDestroy can
	 * dismiss any that is still showing.
	 */
	private ProgressDialog dialog = null;
	private ProgressDialog dialog2 = null;
	private TextView txtGServicios;
	private Typeface tipoLetra;
	private Permisos mPermisos;
	private String usuario;
	private String password;
	public List<Tarifa> tarifas=new ArrayList<Tarifa>();
	private final int PHONE_STATE_REQ=10;
	private final int LOCATION_REQ=100;
	/**
	 * Sent to the server as the imei parameter on login and in the crash-report address.
	 */
	private String imei="";
    /**
     * Set by the last dialog answer and read in onDestroy to decide whether the services are
     * stopped and the process ended.
     */
    private boolean cerrarNotificaciones=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inicio);

        // When the launcher starts the app again while this activity is not the root of its task,
        // closing here returns the user to the screen already open instead of stacking a second
        // login screen on top of it.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

		ActionBar ab = getSupportActionBar();
		if (ab!=null) {

			ab.setDisplayShowHomeEnabled(true);
			ab.setIcon(R.drawable.ic_launcher);
			ab.setTitle(getResources().getString(R.string.title_activity_inicio));

		}
		tipoLetra = Typeface.createFromAsset(getAssets(), "font/NeoSansStd-BlackItalic.otf");
		txtGServicios = findViewById(R.id.lblAppName);
		txtGServicios.setTypeface(tipoLetra);

		mPermisos=new Permisos(this);
		checkPermiso(Manifest.permission.READ_PHONE_STATE);

		// Only the first Configuracion row is read; ifnull turns missing columns into empty
		// strings, so the buttons can test for an empty address. If the table has no row, urlws
		// becomes empty and both buttons only show the configuration toast.
		ConexionBD conexion=new ConexionBD(getApplicationContext());
		conexion.openDataBase();
		Cursor cur=conexion.ejecutaConsulta("SELECT url,ifnull(urlLocal,''),ifnull(usuario,''),ifnull(password,'') FROM Configuracion");
		if (cur!=null) {
			if (cur.moveToNext()) {
				Comun.urlws=cur.getString(0);
				Comun.urlwsLocal=cur.getString(1);
				usuario=cur.getString(2);
				password=cur.getString(3);
			} else
				Comun.urlws="";
			cur.close();
		}
		conexion.close();

		final Button btnLoginEntrar = findViewById(R.id.btnLoginEntrar);
		btnLoginEntrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Comun.urlws.equals(""))
					goEntrar();
				else
					Toast.makeText(getApplicationContext(), "Debe configurar la conexión", Toast.LENGTH_SHORT).show();
			}
		});

		final Button btnInicioEntrarOficina = findViewById(R.id.btnInicioEntrarOficina);
		btnInicioEntrarOficina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The local address overwrites Comun.urlws, so later calls in this process,
				// including a later press of the other button, go to the local server until
				// onCreate reloads the value.
				Comun.urlws=Comun.urlwsLocal;
				if (!Comun.urlws.equals(""))
					goEntrar();
				else
					Toast.makeText(getApplicationContext(), "Debe configurar la conexión", Toast.LENGTH_SHORT).show();
			}
		});

		// If the permission is not yet granted, initTrace runs instead from
		// onRequestPermissionsResult once the user grants it.
		if (mPermisos.checkPermisoConcedido(Manifest.permission.READ_PHONE_STATE))
			initTrace();

	}

	/**
	 * When location is already granted, login starts at once; otherwise checkPermiso shows the
	 * system prompt and entrar runs later from the LOCATION_REQ branch of
	 * onRequestPermissionsResult.
	 */
	private void goEntrar() {
		checkPermiso(Manifest.permission.ACCESS_FINE_LOCATION);
		if (mPermisos.checkPermisoConcedido(Manifest.permission.ACCESS_FINE_LOCATION))
			entrar();
	}

	/**
	 * Asks only for permissions that are not granted, mapping each permission to its own request
	 * code so onRequestPermissionsResult knows which follow-up to run; any other permission is
	 * ignored.
	 */
	private void checkPermiso(String permiso) {

		if (ContextCompat.checkSelfPermission(InicioActivity.this, permiso) != PackageManager.PERMISSION_GRANTED) {
			switch (permiso) {
				case Manifest.permission.READ_PHONE_STATE:
					ActivityCompat.requestPermissions(InicioActivity.this,new String[]{permiso},PHONE_STATE_REQ);
					break;
				case Manifest.permission.ACCESS_FINE_LOCATION:
					ActivityCompat.requestPermissions(InicioActivity.this,new String[]{permiso},LOCATION_REQ);
					break;
			}
		}

	}

	/**
	 * Registers the crash reporter with a report address that carries the imei field and the
	 * Android release.
	 */
	private void initTrace() {

		imei="";

		ExceptionHandler.register(this,"http://www.vendor.example/files/PDA/logsGServicios/server.php?version=1.43&imei="+imei+"&os="+Build.VERSION.RELEASE);
	}

	/**
	 * Prefers the telephony device id and falls back to the secure Android id; if the
	 * SecurityException is thrown, the id stays an empty string.
	 */
	public String getUniqueID() {
		String id = "";
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try{
			if (tm.getDeviceId()!=null)
				id=tm.getDeviceId();
			else
				id=Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (SecurityException ex){
			ex.printStackTrace();
		}

		return id;
	}

	/**
	 * The exit question is shown on the UI thread; a yes answer arrives in onSi, which then asks
	 * about notifications.
	 */
	private void goSalir(){

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				    MensajeSimpleSiFragment df = MensajeSimpleSiFragment.newInstance("Salir", "¿Desea salir de la aplicación?");
                    df.show(getSupportFragmentManager(), "tagSalir");
			}
		});

	}

    private void goCerrarNotificaciones(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MensajeSimpleSiNoFragment df = MensajeSimpleSiNoFragment.newInstance("Salir", "¿Desea cancelar las notificaciones de la aplicación?");
                df.show(getSupportFragmentManager(), "tagSalir");
            }
        });

    }

	/**
	 * An empty results array means the prompt was dismissed, so neither the follow-up nor the
	 * denial toast runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PHONE_STATE_REQ:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						initTrace();
					else
						Toast.makeText(getApplicationContext(), "Permiso denegado", Toast.LENGTH_LONG).show();
				}
				return;

			case LOCATION_REQ:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						entrar();
					else
						Toast.makeText(getApplicationContext(), "Permiso denegado", Toast.LENGTH_LONG).show();
				}
				break;
		}

	}

	/**
	 * Back does not close the screen directly; it goes through the exit dialog chain.
	 */
	@Override
	public void onBackPressed() {
		goSalir();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        if (dialog!=null && dialog.isShowing())
            dialog.dismiss();
		if (dialog2!=null && dialog2.isShowing())
			dialog2.dismiss();

        // Only a yes to the notifications question stops the three services; a no finishes the
        // activity and leaves them running.
        if (cerrarNotificaciones) {
            stopAllServices();

            // Ending the process also clears the static Comun state, so the next start reloads
            // everything.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
	}

	/**
	 * Validates the credentials off the UI thread and returns a coded string: "version" for a
	 * rejected app version, "primerLogin" for a first login, a "1" prefix plus the server message
	 * on success, and any other text as an error to show. It opens bd here, and onPostExecute
	 * decides who closes it.
	 */
	private class LoginTask extends AsyncTask<String, Void, String> {
		
		private ConexionBD bd;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(InicioActivity.this);
			dialog.setMessage("Validando Usuario...");
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {

			bd = new ConexionBD(getApplicationContext());
			bd.openDataBase();

			String mensaje=null;
			// Device details are URL-encoded because they are appended as a query parameter and
			// may contain spaces.
			String otrosParametros="&imei="+imei+"&version=1.43&observaciones="+URLEncoder.encode(Build.MANUFACTURER+"-"+Build.MODEL+"-"+Build.VERSION.RELEASE);

			LoginResponse loginResponse=CallRest.get(Comun.urlws, "login",params[0],params[1],otrosParametros, LoginResponse.class);
			
			if (loginResponse!=null) {
				// Respuesta ids 1 and 3 are both accepted logins, so the operator, the company
				// mode and the saved credentials are updated for either.
				if (loginResponse.getRespuesta().getId() == 1 || loginResponse.getRespuesta().getId() == 3) {
					if (loginResponse.getOperario()!=null) {
						Comun.modoAplicacion = loginResponse.getOperario().getIdEmpresa();
					}
					Comun.operario=loginResponse.getOperario();

					Comun.usuario=usuario;
					Comun.password=password;

					actualizaUsuarioPassword(usuario, password, bd);
					
				}
				// Example: id 1 with message "Bienvenido" becomes "1Bienvenido"; onPostExecute
				// strips the "1", shows the text and continues. A failed trade list replaces this
				// value with the server message, so the error branch shows it and no menu opens.
				if (loginResponse.getRespuesta().getId() == 1) {
					mensaje="1"+loginResponse.getRespuesta().getMensaje();

					if (Comun.modoAplicacion.equals("Ascensores")){
						ListaGremiosResponse gremiosResponse=CallRest.get(Comun.urlws, "listagremios",Comun.usuario,Comun.password,"", ListaGremiosResponse.class);
						if (gremiosResponse!=null){
							if (gremiosResponse.getRespuesta().getId() == 1) {
								// Here the table is cleared before the null check, so a success
								// reply with no list leaves Gremio empty.
								bd.ejecutaActualizacion("DELETE FROM Gremio");
								if (gremiosResponse.getGremios()!=null) {
									for (Gremio g : gremiosResponse.getGremios()) {
										bd.ejecutaActualizacion("INSERT OR REPLACE INTO Gremio (idGremio,denominacion,tipo) VALUES("+
												g.getIdGremio()+",'"+escapaLiteral(g.getDenominacion())+"',"+g.getTipo()+
												")");
									}
								}
							} else
								mensaje=gremiosResponse.getRespuesta().getMensaje();
						}
					}

				}
				else if (loginResponse.getRespuesta().getId() == 2)
					mensaje="version";
				else if (loginResponse.getRespuesta().getId() == 3)
					mensaje="primerLogin";
				else
					mensaje=loginResponse.getRespuesta().getMensaje();
			
			} else
				mensaje="Error de conexión";
			
			return mensaje;
		}

		/**
		 * Every branch closes bd except a first login in "Ascensores" mode, where ownership passes
		 * to LlenaArticulosTask, which closes it after the reload. A null result arrives when the
		 * server message was null.
		 */
		@Override
		protected void onPostExecute(String resul) {
			if (dialog!=null && dialog.isShowing()) 
	    		 dialog.dismiss();
			if (resul==null) {
				bd.close();
				Toast.makeText(getApplicationContext(), "Error en la ejecución del programa", Toast.LENGTH_SHORT).show();
			}
			else if (resul.equals("version")) {
				bd.close();
				Toast.makeText(getApplicationContext(), "Versión del programa no permitido. Actualícelo", Toast.LENGTH_LONG).show();
			} else if (resul.equals("primerLogin")) {
				if (Comun.modoAplicacion.equals("Ascensores"))
					new LlenaArticulosTask(bd).execute();
				else {
					bd.close();
					continuar();
				}
			} else if (resul.startsWith("1")) {
				String mensaje=resul.substring(1);
				if (!mensaje.isEmpty()) {
					bd.close();
					Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
					continuar();
				} else {
					bd.close();
					continuar();
				}
			}
			else {
				bd.close();
				Toast.makeText(getApplicationContext(), resul, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Both branches start the services; "Ascensores" and "Reparaciones" open the lifts menu and
	 * any other mode opens the general menu. This activity stays in the back stack.
	 */
	private void continuar() {
		if (!Comun.modoAplicacion.equals("Ascensores") && !Comun.modoAplicacion.equals("Reparaciones")) {
			startServices();

			Intent i = new Intent(getApplicationContext(), MenuInicioActivity.class);
			startActivity(i);
		}
		else {
			startServices();
			Intent i = new Intent(getApplicationContext(), MenuAscensoresActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Each service is started only when its class name is absent from the running list, so
	 * repeated logins do not request it again.
	 */
	private void startServices(){
		if (!isServiceRunning()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Intent intentService = new Intent(getApplicationContext(), Servicio.class);
					startService(intentService);
				}
			}).start();
		}

		if (!isServiceNotificationRunning())
            new Thread(new Runnable(){
                public void run(){
                    Intent intentService = new Intent(getApplicationContext(), NotifyService.class);
                    startService(intentService);
                }
            }).start();

		if (!isServiceEnvioPartesRunning())
			new Thread(new Runnable(){
				public void run(){
					Intent intentService = new Intent(getApplicationContext(), EnvioPartesServicio.class);
					startService(intentService);
				}
			}).start();
	}

	/**
	 * Reloads the Tarifa table from "listaarticulos" and then the Gremio table inside one
	 * transaction on the database handed over by LoginTask. An empty result string means success;
	 * any other text is shown as a toast before the menu opens anyway.
	 */
	public class LlenaArticulosTask extends AsyncTask<Void, Void, String> {
		
		private ConexionBD bd;

		public LlenaArticulosTask(ConexionBD bd) {
			this.bd=bd;
		}
		
		@Override
		protected void onPreExecute() {
			dialog2 = new ProgressDialog(InicioActivity.this);
			dialog2.setMessage("Cargando artículos, espere por favor...");
			dialog2.show();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String mensaje=null;
			
			ListaTarifasResponse listaTarifasResponse=CallRest.get(Comun.urlws, "listaarticulos",Comun.usuario,Comun.password,"&articulo=", ListaTarifasResponse.class);
			
			int no_insert=0;
			// The transaction is opened after the download, and setTransactionSuccessful is called
			// on every path, so rows written before an error are still committed.
			bd.db.beginTransaction();
			
			if (listaTarifasResponse!=null) {
				
				if (listaTarifasResponse.getRespuesta().getId() == 1) {
				
					if (listaTarifasResponse.getTarifas()!=null) {
						no_insert=insertaTarifas(listaTarifasResponse.getTarifas(), bd);
						if (no_insert != 0)
							mensaje="No se han insertado "+no_insert+" registros";
						else
							mensaje="";
					} else
						mensaje="";
				} else
					mensaje=listaTarifasResponse.getRespuesta().getMensaje();
			} else
				mensaje="Error al obtener Artículos";
			
			// Trades are loaded only when the tariff step left no message; a count of failed
			// inserts skips them.
			if (mensaje.equals(""))
				mensaje=insertaGremios(bd);
			
			bd.db.setTransactionSuccessful();
			bd.db.endTransaction();
			
			return mensaje;
		}

		@Override
		protected void onPostExecute(final String resul) {

            // If the activity was destroyed during the download, the dialog, toast and navigation
            // are skipped; the database is still closed.
            if (isDestroyed()) {
                bd.close();
                return;
            }

		    if (dialog2!=null && dialog2.isShowing()) 
	    		 dialog2.dismiss();

	    	if (!resul.equals(""))
				Toast.makeText(getApplicationContext(), resul, Toast.LENGTH_SHORT).show();

			bd.close();

			continuar();

		}
	}
	
	/**
	 * Unlike the trade reload in LoginTask, the table is cleared only when a list arrived, so a
	 * success reply without a list keeps the old rows. Returns an empty string on success or the
	 * text to show.
	 */
	private String insertaGremios(ConexionBD bd){
		
		String mensaje="";
		
		ListaGremiosResponse gremiosResponse=CallRest.get(Comun.urlws, "listagremios",Comun.usuario,Comun.password,"", ListaGremiosResponse.class);
		if (gremiosResponse!=null){
			if (gremiosResponse.getRespuesta().getId() == 1) {
				if (gremiosResponse.getGremios()!=null) {
					bd.ejecutaActualizacion("DELETE FROM Gremio");
					for (Gremio g : gremiosResponse.getGremios()) {
						bd.ejecutaActualizacion("INSERT OR REPLACE INTO Gremio (idGremio,denominacion,tipo) VALUES("+
								g.getIdGremio()+",'"+escapaLiteral(g.getDenominacion())+"',"+g.getTipo()+
								")");
					}
				}
			} else
				mensaje=gremiosResponse.getRespuesta().getMensaje();
		}
		else
			mensaje="Error de conexión";

		return mensaje;

	}
	
	/**
	 * Clears Tarifa and sums the value that ejecutaActualizacion returns for each insert; for
	 * example, per-row values 0, 1 and 0 give 1, which the caller reports as one row not inserted.
	 */
	private int insertaTarifas(List<Tarifa> tarifas,ConexionBD bd){

		int no_insert=0;

		bd.ejecutaActualizacion("DELETE FROM Tarifa");
		for (Tarifa t:tarifas) {
			// A null description is written as an empty literal, while code and barcode go through
			// escapaLiteral.
			no_insert+=bd.ejecutaActualizacion("INSERT OR REPLACE INTO Tarifa (idTarifa,codigo,descripcion,tipoTarifa,gremio,importe,tipoControl,codigoBarras,stock) VALUES("+t.getIdTarifa()+",'"+escapaLiteral(t.getCodigo())+
					"','"+ (t.getDescripcion()==null?"":(t.getDescripcion().replaceAll("'", "''")))+"',"+
					t.getTipotarifa()+","+t.getGremio()+","+t.getImporte()+","+t.getTipoControl()+","+
					"'"+escapaLiteral(t.getCodBarras())+"',"+t.getStock()+")");
		}

		return no_insert;
	}

	/**
	 * Doubles single quotes so the value stays inside a SQL string literal, for example O'Neil
	 * becomes O''Neil.
	 */
	private static String escapaLiteral(String valor) {
		return valor==null ? null : valor.replace("'", "''");
	}
	
	private void actualizaUsuarioPassword(String usuario,String password,ConexionBD bd){
		// Quotes are doubled so the values stay inside the SQL literals
		bd.ejecutaActualizacion("UPDATE Configuracion set usuario='"+usuario.replace("'", "''")+"',password='"+password.replace("'", "''")+"'");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_inicio, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.menuInicioConfiguracion:
			Intent i=new Intent(getApplicationContext(),ConfiguracionActivity.class);
			startActivity(i);
			return true;
		default:
			return false;
		}
	}

	/**
	 * The typed values replace the stored ones, so LoginTask sends and saves what is on screen.
	 */
	private void entrar(){
		final TextView txtLoginUsuario=findViewById(R.id.txtLoginUsuario);
		final TextView txtLoginPassword=findViewById(R.id.txtLoginPassword);
		String usu=txtLoginUsuario.getText().toString();
		String pwd=txtLoginPassword.getText().toString();
		
		if (!usu.equals(usuario)||!pwd.equals(password)) {
			usuario=usu;
			password=pwd;
		}
		
		new LoginTask().execute(usuario,password);
	}

	/**
	 * Matches the running services by fully qualified class name; the list is requested with no
	 * practical limit, so any running instance is found.
	 */
	private boolean isServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("es.landezo.gservicios.Servicio".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

    private boolean isServiceNotificationRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("es.landezo.gservicios.NotifyService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	private boolean isServiceEnvioPartesRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("es.landezo.gservicios.EnvioPartesServicio".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

    /**
     * Stops only services reported as running, checking each of the three by class name.
     */
    private void stopAllServices(){
        if (isServiceRunning())
            stopService(new Intent(getApplicationContext(),Servicio.class));
        if (isServiceNotificationRunning())
            stopService(new Intent(getApplicationContext(),NotifyService.class));
		if (isServiceEnvioPartesRunning())
			stopService(new Intent(getApplicationContext(),EnvioPartesServicio.class));
    }

    private boolean isServiceEnvioHorasRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("es.landezo.gservicios.EnviaHorasServicio".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSi() {
        goCerrarNotificaciones();
    }

    @Override
    public void onSi2() {
        // onDestroy sees this flag after finish and ends both the services and the process.
        cerrarNotificaciones=true;
        finish();
    }

    @Override
    public void onNo() {
        cerrarNotificaciones=false;
        finish();
    }
}
