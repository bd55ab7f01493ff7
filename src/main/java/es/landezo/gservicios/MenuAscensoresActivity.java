/*
 * Main menu screen for an operator: it records the start and end of the working day, opens the
 * other work screens, and refreshes the local rate/article and trade tables from the web service.
 * Two clocking modes are chosen by the operator's getIttTime value. With 0, separate start/end
 * buttons go through fijaHora into FijaHoraTask, which posts action 4 or 5 to the "horas" service.
 * With 1, a single button goes through Llamadas.grabaFichaje, whose answer returns via
 * onAsyncTaskReturn into validarFichar. The shared field accionActual carries the current action
 * into location recording and the tasks, and the conectado flag, kept by the Google API callbacks,
 * gates how long location recording waits.
 */
package es.landezo.gservicios;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import es.landezo.fragments.ConfirmacionFichajeFragment;
import es.landezo.fragments.MensajeSimpleSiFragment;
import es.landezo.gservicios.entities.Gremio;
import es.landezo.gservicios.entities.HorasResponse;
import es.landezo.gservicios.entities.ListaGremiosResponse;
import es.landezo.gservicios.entities.ListaHorasResponse;
import es.landezo.gservicios.entities.ListaTarifasResponse;
import es.landezo.gservicios.entities.Llamadas;
import es.landezo.gservicios.entities.Permisos;
import es.landezo.gservicios.entities.RespuestaFichaje;
import es.landezo.gservicios.entities.Tarea;
import es.landezo.gservicios.entities.TareaHoras;
import es.landezo.gservicios.entities.TareasResponse;
import es.landezo.gservicios.entities.Tarifa;
import es.landezo.gservicios.tasks.EjecucionAsyncTask;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import lr.utiles.Fecha;

public class MenuAscensoresActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        MensajeSimpleSiFragment.MensajeFragmentSiListener, EjecucionAsyncTask.AsyncTaskListener {

    private Button btnFichaje, btnFinJornada, btnInicioJornada;
    private TextView txtMenuAscensoresFinJornada, txtMenuAscensoresInicioJornada;

    private LocationManager manager;
    private GoogleApiClient mGoogleApiClient;
    private Location mCurrentLocation;
    private Permisos mPermisos;
    private String longitud, latitud, fechaActual;
    /**
     * Set true in onConnected and false on suspension or onStop; grabarLocalizacion polls it
     * before reading the last location.
     */
    private boolean conectado;

    /**
     * Written by TareasHistoricoTask and read by InsertarPartesTask, which is only started after
     * this list is set and not empty.
     */
    private List<Tarea> historico;

    /**
     * Each task owns one of these dialogs (LlenaHorasTask dialog, FijaHoraTask dialog2,
     * LlenaArticulosTask dialog3, LlenaTarifasTask dialog4, TareasHistoricoTask dialog5,
     * InsertarPartesTask dialog6, grabarFichaje dialog7); onDestroy dismisses any still showing.
     */
    private ProgressDialog dialog, dialog2, dialog3, dialog4, dialog5, dialog6, dialog7;

    private Llamadas llamadas;

    /**
     * Latest hours list from the "listahoras" service; only its first entry is used to fill the
     * start and end labels.
     */
    private List<TareaHoras> horas;

    /**
     * Action code sent to the server and to location recording: 4 marks the start of the day, 5
     * the end. It must be set before grabarLocalizacion or FijaHoraTask run, because both read it.
     */
    private int accionActual;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_ascensores);

        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setIcon(R.drawable.ic_launcher);
            supportActionBar.setTitle(getResources().getString(R.string.menu));
        }

        mPermisos = new Permisos(this);

        llamadas = new Llamadas(this, this);

        // The client is built with the location API and this activity as both connection and
        // failure listener; the connection itself is opened in onStart and closed in onStop.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }

        /* Manejadores de fichaje */
        txtMenuAscensoresInicioJornada = findViewById(R.id.txtMenuAscensoresInicioJornada);
        txtMenuAscensoresFinJornada = findViewById(R.id.txtMenuAscensoresFinJornada);
        btnInicioJornada = findViewById(R.id.btnMenuAscensoresInicioJornada);
        btnFinJornada = findViewById(R.id.btnMenuAscensoresFinJornada);
        btnFichaje = findViewById(R.id.btnMenuAscensoresFichaje);

        // Must run after the three clocking buttons are looked up, since it sets their visibility.
        initFichaje();

        btnInicioJornada.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Action 4 records the start of the day directly, without confirmation.
                fijaHora(4);
            }
        });

        btnFinJornada.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Ending the day asks first; a yes answer comes back through onSi, which calls
                // fijaHora(5).
                Comun.mensajeSimpleSi(MenuAscensoresActivity.this, "Va a marcar el fin de jornada. ¿Está seguro?");
            }
        });

        btnFichaje.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                grabarFichaje();
            }
        });

        Button btnConsultas = findViewById(R.id.btnMenuAscensoresConsultas);
        btnConsultas.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuAscensoresActivity.this, MenuConsultasActivity.class);
                startActivity(intent);

            }
        });

        Button btnAlmacen = findViewById(R.id.btnMenuAscensoresAlmacen);
        btnAlmacen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuAscensoresActivity.this, AlmacenActivity.class);
                startActivity(intent);

            }
        });

        Button btnTareas = findViewById(R.id.btnMenuAscensoresTareas);
        btnTareas.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In Reparaciones mode the task screen opens only if the GPS check passes; every
                // other mode opens it unconditionally.
                if(Comun.modoAplicacion.equals("Reparaciones")) {
                    if(Comun.comprobarGPS(MenuAscensoresActivity.this, manager)) {
                        Intent intent = new Intent(MenuAscensoresActivity.this, MenuInicioActivity.class);
                        startActivity(intent);
                    }
                }else{
                    Intent intent = new Intent(MenuAscensoresActivity.this, MenuInicioActivity.class);
                    startActivity(intent);
                }
            }
        });

        Button btnEncargados = findViewById(R.id.btnMenuAscensoresEncargados);
        btnEncargados.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuAscensoresActivity.this, EncargadosActivity.class);
                startActivity(intent);

            }
        });

        // Without an operator all these buttons keep their layout visibility. The trades-manager
        // button is only touched when getEncargado() is 1, so for other values it keeps its layout
        // default.
        if(Comun.operario != null) {
            if (Comun.modoAplicacion.equals("Ascensores")) {
                btnConsultas.setVisibility(View.VISIBLE);
            } else {
                btnConsultas.setVisibility(View.GONE);
            }

            if(Comun.operario.getEncargado() == 1){
                if(Comun.modoAplicacion.equals("Ascensores") || Comun.modoAplicacion.equals("Reparaciones")){
                    btnEncargados.setVisibility(View.VISIBLE);
                }else{
                    btnEncargados.setVisibility(View.GONE);
                }
            }
        }

        if(Comun.modoAplicacion != null){
            if(Comun.modoAplicacion.equals("Ascensores")){
                btnAlmacen.setVisibility(View.VISIBLE);
            }else{
                btnAlmacen.setVisibility(View.GONE);
            }
        }

        // Loads today's recorded hours (task "0") so the start and end labels show times already
        // clocked.
        new LlenaHorasTask().execute("0");

    }

    /**
     * getIttTime 0 shows the start/end pair, 1 shows the single clock button; any other value
     * hides all three.
     */
    private void initFichaje(){
        if(Comun.operario != null) {
            /* FICHAJE DE REGISTRO EN RELOJ 1 O FICHAJE 0 */
            btnInicioJornada.setVisibility(Comun.operario.getIttTime() == 0 ? View.VISIBLE : View.GONE);
            btnFinJornada.setVisibility(Comun.operario.getIttTime() == 0 ? View.VISIBLE : View.GONE);
            btnFichaje.setVisibility(Comun.operario.getIttTime() == 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the action first, then records the location tagged with it, then sends the hour to
     * the server. The location step may block for up to about four seconds while waiting for the
     * client connection.
     */
    private void fijarHora(int accion){
        accionActual = accion;
        grabarLocalizacion();
        new FijaHoraTask().execute();
    }

    /**
     * Same GPS gate as the tasks button: Reparaciones mode requires the check to pass, other modes
     * skip it.
     */
    private void fijaHora(int accion){
        if(Comun.modoAplicacion.equals("Reparaciones")) {
            if(Comun.comprobarGPS(MenuAscensoresActivity.this, manager)) {
                fijarHora(accion);
            }
        }else{
            fijarHora(accion);
        }
    }

    /**
     * Reuses dialog7 after its first creation and only resets its text. The server answer returns
     * asynchronously through onAsyncTaskReturn under the key "grabafichaje".
     */
    private void grabarFichaje(){
        if(Comun.operario != null) {
            if (dialog7 == null) {
                dialog7 = Comun.rellenaDialog(MenuAscensoresActivity.this, dialog7, false, getString(R.string.grabando_fichaje));
            } else {
                dialog7.setMessage(getString(R.string.grabando_fichaje));
            }

            llamadas.grabaFichaje(Comun.operario.getIdoperario(), dialog7);
        }
    }

    /**
     * Reads the clock answer. The message's first whitespace-separated token is 1 (entry) or 2
     * (exit), optionally followed by a date and a time token. For example "2 <date> <time>" splits
     * into three tokens, giving the farewell text, accionActual 5 and the end label set to the
     * time. The error flag stays true unless that parse path succeeds.
     */
    private void validarFichar(Object result){
        boolean error = true;
        String respuesta="";
        if(result != null){
            RespuestaFichaje respuestaFichaje = (RespuestaFichaje)result;
            if(respuestaFichaje.getRespuesta() != null) {
                if (respuestaFichaje.getRespuesta().getId() == 1) {
                    int fichaje = -1;
                    // Splitting on runs of whitespace makes an answer like "1  date  time" still
                    // yield exactly three tokens.
                    String[] mensaje = respuestaFichaje.getRespuesta().getMensaje().split("\\s+");
                    try {
                        fichaje = Integer.parseInt(mensaje[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // A first token that is not a number leaves fichaje at -1, so respuesta stays
                    // empty and no dialog is shown at all. A number other than 1 or 2 still shows
                    // the person's name but leaves accionActual unchanged.
                    if(fichaje != -1){
                        switch (fichaje) {
                            case 1:
                                respuesta = getString(R.string.bienvenido) + "\n";
                                accionActual = 4;
                                break;
                            case 2:
                                respuesta = getString(R.string.hasta_pronto) + "\n";
                                accionActual = 5;
                                break;
                        }
                        respuesta+=respuestaFichaje.getPersonaReducido().getNombre();
                        if(respuestaFichaje.getPersonaReducido().getApellidos() != null && !respuestaFichaje.getPersonaReducido().getApellidos().isEmpty()){
                            respuesta+=" " + respuestaFichaje.getPersonaReducido().getApellidos();
                        }

                        // Only a full three-token answer updates a label; with just the code, the
                        // greeting is shown but neither time label changes.
                        if(mensaje.length == 3) {
                            String fechaHora = Fecha.getFechaHoraFromCalendar(Fecha.convierteFechaHoraEngCalendar(mensaje[1] + " " + mensaje[2]));
                            switch (fichaje) {
                                case 1:
                                    txtMenuAscensoresInicioJornada.setText(Fecha.extraeHora(fechaHora));
                                    break;
                                case 2:
                                    txtMenuAscensoresFinJornada.setText(Fecha.extraeHora(fechaHora));
                                    break;
                            }
                        }

                        // Runs after accionActual was updated above, so the stored location
                        // carries the entry or exit code from this answer.
                        grabarLocalizacion();
                        error = false;
                    }
                } else {
                    respuesta = respuestaFichaje.getRespuesta().getMensaje();
                }
            } else {
                respuesta = getString(R.string.error_grabar_fichaje);
            }
        } else {
            respuesta = getString(R.string.error_grabar_fichaje);
        }
        // Server error messages and the local failure text reach the dialog here; only an empty
        // text suppresses it.
        if(!respuesta.isEmpty()){
            goMensajeConfirmacionFichaje(respuesta, error);
        }
    }

    private void goMensajeConfirmacionFichaje(final String mensaje, final boolean error){
        // Posted to the UI thread so the fragment is shown there whichever thread delivered the
        // result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfirmacionFichajeFragment newFragment = ConfirmacionFichajeFragment.newInstance("Confirmación", mensaje, error);
                newFragment.show(getSupportFragmentManager(), "tagConfirmacionFichaje");
            }
        });
    }

    @Override
    protected void onStart() {
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The flag is cleared here too, so a location recorded after stopping does not treat the
        // disconnected client as connected.
        mGoogleApiClient.disconnect();
        conectado = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing every dialog still on screen when the activity is destroyed prevents a
        // leaked-window error from the framework.
        if((dialog != null)&&dialog.isShowing()){
            dialog.dismiss();
        }
        if((dialog2 != null)&&dialog2.isShowing()){
            dialog2.dismiss();
        }
        if((dialog3 != null)&&dialog3.isShowing()){
            dialog3.dismiss();
        }
        if((dialog4 != null)&&dialog4.isShowing()){
            dialog4.dismiss();
        }
        if((dialog5 != null)&&dialog5.isShowing()){
            dialog5.dismiss();
        }
        if((dialog6 != null)&&dialog6.isShowing()){
            dialog6.dismiss();
        }
        if((dialog7 != null)&&dialog7.isShowing()){
            dialog7.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no application mode set, nothing is inflated and the bar shows no menu.
        // Reparaciones uses the expenses menu with its documentation group hidden.
        if(Comun.modoAplicacion != null) {
            if(Comun.modoAplicacion.equals("Reparaciones")) {
                getMenuInflater().inflate(R.menu.menu_gastos, menu);
                menu.setGroupVisible(R.id.groupDocumentacion, false);
            }else{
                getMenuInflater().inflate(R.menu.menu_ascensores, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Refreshes the local rate/article and trade tables (see actualizarTarifas).
            case R.id.actualizarDatos:
                actualizarTarifas();
                return true;
            case R.id.gastos:
                Intent intent = new Intent(this, GastosActivity.class);
                // Passes "0" as the task, the same value the hours requests use for the day rather
                // than a specific job.
                intent.putExtra("tarea", "0");
                startActivity(intent);
                return true;
            default:
                return false;
        }
    }

    /**
     * Replaces the whole Tarifa table with the given list inside one transaction. The delete and
     * all inserts are committed together, so an empty list leaves the table empty. Single quotes
     * inside text values are doubled (O'Neil becomes O''Neil) so they stay inside the SQL literal.
     * The return value is the sum of the ejecutaActualizacion results, which the calling tasks
     * report as that many rows not inserted when nonzero. It runs on the tasks' background
     * threads.
     */
    private int insertaTarifas(List<Tarifa> resultado){
        Iterator<Tarifa> it = resultado.iterator();
        String valores="", sql="";
        int error = 0;
        Tarifa tarifa;

        ConexionBD conexion = new ConexionBD(getApplicationContext());
        conexion.openDataBase();
        conexion.db.beginTransaction();

        String strSQL = "DELETE FROM Tarifa";
        conexion.ejecutaActualizacion(strSQL);

        while(it.hasNext()){
            tarifa = it.next();

            valores = tarifa.getIdTarifa() + ",'" + String.valueOf(tarifa.getCodigo()).replace("'", "''") + "','" + (tarifa.getDescripcion()==null?"":tarifa.getDescripcion().replaceAll("'", "''")) +
                    "'," + tarifa.getTipotarifa() + "," + tarifa.getGremio() + "," + tarifa.getImporte() +
                    "," + tarifa.getTipoControl() + ",'" + String.valueOf(tarifa.getCodBarras()).replace("'", "''") + "'," + tarifa.getStock();

            sql = "INSERT OR REPLACE INTO Tarifa (idTarifa,codigo,descripcion,tipoTarifa,gremio,importe,tipoControl,codigoBarras,stock) VALUES("+valores+")";

            error += conexion.ejecutaActualizacion(sql);
        }

        // The transaction is always marked successful, so the delete commits even if individual
        // inserts reported errors.
        conexion.db.setTransactionSuccessful();
        conexion.db.endTransaction();
        conexion.close();
        return error;
    }

    /**
     * Fetches the trades list and, on success, replaces the Gremio table in one transaction the
     * same way insertaTarifas does. It returns an empty string on success or when the list is
     * absent, the service's message when the response id is not 1, and "Error de conexión" when
     * there is no response. Since it makes a network call it must run off the UI thread; both
     * refresh tasks call it from doInBackground.
     */
    private String insertaGremios(){
        ListaGremiosResponse gremios = CallRest.get(Comun.urlws, "listagremios", Comun.usuario,  Comun.password, "", ListaGremiosResponse.class);
        String mensajeError = "";
        String valores="", sql="";
        if(gremios != null) {
            if(gremios.getRespuesta().getId()==1){
                if(gremios.getGremios() != null) {
                    Iterator<Gremio> it = gremios.getGremios().iterator();

                    Gremio gremio = null;

                    ConexionBD conexion = new ConexionBD(getApplicationContext());
                    conexion.openDataBase();
                    conexion.db.beginTransaction();
                    String strSQL = "DELETE FROM Gremio";
                    conexion.ejecutaActualizacion(strSQL);

                    while (it.hasNext()) {
                        gremio = it.next();

                        valores = gremio.getIdGremio() + ",'" + String.valueOf(gremio.getDenominacion()).replace("'", "''") + "'," + gremio.getTipo();

                        sql = "INSERT OR REPLACE INTO Gremio (idGremio,denominacion,tipo) VALUES(" + valores + ")";

                        conexion.ejecutaActualizacion(sql);
                    }
                    conexion.db.setTransactionSuccessful();
                    conexion.db.endTransaction();
                    conexion.close();
                }
            }else{
                mensajeError = gremios.getRespuesta().getMensaje();
            }
        }else{
            mensajeError = "Error de conexión";
        }
        return mensajeError;
    }

    /**
     * Ascensores mode loads articles and every other mode loads rates. Both write to the same
     * Tarifa table and then refresh trades.
     */
    private void actualizarTarifas(){
        if(Comun.modoAplicacion.equals("Ascensores"))
            new LlenaArticulosTask().execute();
        else
            new LlenaTarifasTask().execute();
    }

    /**
     * Starts the chain TareasHistoricoTask, then InsertarPartesTask, then EnviaPartes, for the
     * current operator. It is only triggered after a successful start of day in Reparaciones mode.
     */
    private void goPartesNoSincronizados(){
        new TareasHistoricoTask().execute(String.valueOf(Comun.operario.getIdoperario()));
    }

    /**
     * Does nothing without fine-location permission. Otherwise it polls conectado up to four times
     * with one-second sleeps, so it waits at most about four seconds. It then takes the client's
     * last known location and passes it with the current accionActual and the connection flag to
     * Comun.grabarLocalizacion.
     */
    private void grabarLocalizacion(){
        if(mPermisos.checkPermisoConcedido(Manifest.permission.ACCESS_FINE_LOCATION)){
            int count = 0;
            while(!conectado && count < 4){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
            }
            try {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            Comun.grabarLocalizacion(getApplicationContext(), mCurrentLocation, manager, conectado, String.valueOf(accionActual), 0);
        }
    }

    @Override
    public void onSi() {
        // Yes answer from the end-of-day confirmation; it records action 5.
        fijaHora(5);
    }
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Toast.makeText(this.getApplicationContext(), result.getErrorMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(Bundle arg0) {
        conectado = true;
        // The location manager is only assigned here, so GPS checks and location recording before
        // the first connection receive the field's initial value.
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
        if(mPermisos.checkPermisoConcedido(Manifest.permission.ACCESS_FINE_LOCATION)){
            try {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        conectado = false;
    }

    @Override
    public void onLocationChanged(Location arg0) {
        // Keeps the newest fix so grabarLocalizacion has a value even when getLastLocation cannot
        // be read.
        mCurrentLocation = arg0;
    }

    @Override
    public void onAsyncTaskReturn(String tarea, Object result) {
        // Only the clock-in answer is handled; results for any other task key are ignored.
        switch(tarea){
            case "grabafichaje":
                validarFichar(result);
                break;
        }
    }

    /**
     * Asks the service for the operator's historical tasks. When Comun.getHistorico yields a
     * non-empty list, it stores the list and starts InsertarPartesTask to process it.
     */
    private class TareasHistoricoTask extends AsyncTask<String, Void, TareasResponse>{

        @Override
        protected void onPreExecute() {
            dialog5 = new ProgressDialog(MenuAscensoresActivity.this);
            dialog5.setMessage("Comprobando histórico...");
            dialog5.show();
            super.onPreExecute();
        }

        @Override
        protected TareasResponse doInBackground(String... arg0) {
            String request = "&operario=" + URLEncoder.encode(arg0[0]);
            return CallRest.get(Comun.urlws, "tareashistorico", Comun.usuario,  Comun.password, request, TareasResponse.class);
        }

        @Override
        protected void onPostExecute(TareasResponse result) {
            // The activity may be gone by the time the request ends; returning early avoids
            // touching its views and dialogs.
            if(isDestroyed()){
                return;
            }
            String mensaje = "";
            if (result != null){
                if(result.getRespuesta().getId()==1){
                    historico = Comun.getHistorico(result.getTareas());
                    if(historico != null && !historico.isEmpty()){
                        new InsertarPartesTask().execute();
                    }
                }else{
                    mensaje = result.getRespuesta().getMensaje();
                }
            }else{
                mensaje = "Error al comprobar histórico";
            }

            if(!mensaje.isEmpty()){
                Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed on every path, including when the next task is started.
            if(dialog5.isShowing()){
                dialog5.dismiss();
            }
        }
    }

    /**
     * Writes the historical parts through Comun.insertarPartesNoSincronizados, then starts
     * EnviaPartes with its own new progress dialog. It relies on historico having been set by
     * TareasHistoricoTask just before.
     */
    private class InsertarPartesTask extends AsyncTask<Void, Void, String>{

        @Override
        protected void onPreExecute() {
            dialog6 = new ProgressDialog(MenuAscensoresActivity.this);
            dialog6.setMessage("Preparando, espere...");
            dialog6.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            Comun.insertarPartesNoSincronizados(getApplicationContext(), historico);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if(isDestroyed()){
                return;
            }
            if(dialog6.isShowing()){
                dialog6.dismiss();
            }

            new EnviaPartes(getApplicationContext(), new ProgressDialog(MenuAscensoresActivity.this), true).execute();
        }
    }

    /**
     * Rate refresh used outside Ascensores mode: it loads "listatarifas" into the Tarifa table
     * and, if that step produced no message, reloads trades. The returned text is empty on full
     * success, otherwise one error to show.
     */
    public class LlenaTarifasTask extends AsyncTask<Void, Void, String>{

        @Override
        protected void onPreExecute() {
            dialog4 = new ProgressDialog(MenuAscensoresActivity.this);
            dialog4.setMessage("Actualizando Datos...");
            dialog4.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            ListaTarifasResponse resultado;
            String mensaje = "";
            int error;

            resultado = CallRest.get(Comun.urlws, "listatarifas",Comun.usuario, Comun.password, "", ListaTarifasResponse.class);
            if(resultado != null){
                if(resultado.getRespuesta().getId()==1){
                    if(resultado.getTarifas() != null){
                        error = insertaTarifas(resultado.getTarifas());
                        // A nonzero count sets a message, which also skips the trade reload below.
                        if(error != 0) {
                            mensaje = "No se han insertado " + error + " registros";
                        }
                    }
                }else{
                    mensaje = resultado.getRespuesta().getMensaje();
                }
            }else{
                mensaje = "Error al obtener Tarifas";
            }

            // Trades are reloaded only when the rate step left no error, so at most one message
            // reaches the toast.
            if(mensaje.equals("")) {
                mensaje = insertaGremios();
            }

            return mensaje;
        }

        @Override
        protected void onPostExecute(String result) {
            if(!result.equals("")) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
            if(dialog4.isShowing()){
                dialog4.dismiss();
            }
        }
    }

    /**
     * Article refresh for Ascensores mode. It follows the same steps as LlenaTarifasTask but calls
     * "listaarticulos" with an empty article filter; the answer has the same ListaTarifasResponse
     * shape and goes into the Tarifa table.
     */
    public class LlenaArticulosTask extends AsyncTask<Void, Void, String>{

        @Override
        protected void onPreExecute() {
            dialog3 = new ProgressDialog(MenuAscensoresActivity.this);
            dialog3.setMessage("Actualizando datos, por favor espere...");
            dialog3.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            ListaTarifasResponse resultado;
            String mensaje = "", request = "";
            int error;

            request = "&articulo=";

            resultado = CallRest.get(Comun.urlws, "listaarticulos",Comun.usuario, Comun.password, request, ListaTarifasResponse.class);
            if(resultado != null){
                if(resultado.getRespuesta().getId()==1){
                    if(resultado.getTarifas() != null){
                        error = insertaTarifas(resultado.getTarifas());
                        if(error != 0) {
                            mensaje = "No se han insertado " + error + " registros";
                        }
                    }
                }else{
                    mensaje = resultado.getRespuesta().getMensaje();
                }
            }else{
                mensaje = "Error al obtener Artículos";
            }

            if(mensaje.equals("")) {
                mensaje = insertaGremios();
            }
            return mensaje;
        }

        @Override
        protected void onPostExecute(String result) {
            if(!result.equals("")) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
            if(dialog3.isShowing()){
                dialog3.dismiss();
            }
        }
    }

    /**
     * Loads the recorded hours for the task id given as the first parameter and shows the first
     * entry's entry and exit times in the day labels.
     */
    private class LlenaHorasTask extends AsyncTask<String, Void, ListaHorasResponse>{

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(MenuAscensoresActivity.this);
            dialog.setMessage("Cargando Horas...");
            dialog.show();

            super.onPreExecute();
        }

        @Override
        protected ListaHorasResponse doInBackground(String... params) {
            String request = "&tarea=" + URLEncoder.encode(params[0]);
            return CallRest.get(Comun.urlws, "listahoras", Comun.usuario,  Comun.password, request, ListaHorasResponse.class);
        }

        @Override
        protected void onPostExecute(ListaHorasResponse result) {
            String mensaje = "";
            if (result != null){
                if(result.getRespuesta().getId()==1){
                    // When the response carries no list, horas keeps its previous value, so the
                    // labels below may be filled from an earlier load.
                    if(result.getListahoras() != null) {
                        horas = result.getListahoras();
                    }
                }else{
                    mensaje = result.getRespuesta().getMensaje();
                }
            }else{
                mensaje = "Error al cargar horas";
            }
            if(horas != null && !horas.isEmpty()) {
                if(horas.get(0).getHoraEntrada() != null) {
                    txtMenuAscensoresInicioJornada.setText(Fecha.extraeHora(horas.get(0).getHoraEntrada()));
                }
                if(horas.get(0).getHoraSalida() != null) {
                    txtMenuAscensoresFinJornada.setText(Fecha.extraeHora(horas.get(0).getHoraSalida()));
                }
            }
            if(!mensaje.isEmpty()){
                Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
            }
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        }
    }

    /**
     * Sends the current accionActual (4 start, 5 end) for task "0" to the "horas" service and
     * shows the server's timestamp in the matching label.
     */
    private class FijaHoraTask extends AsyncTask<String, Void, HorasResponse>{

        @Override
        protected void onPreExecute() {
            dialog2 = new ProgressDialog(MenuAscensoresActivity.this);
            // Any action other than 4 or 5 shows the dialog without a message.
            switch (accionActual) {
                case 4:
                    dialog2.setMessage("Registrando hora Inicio...");
                    break;
                case 5:
                    dialog2.setMessage("Registrando hora Fin...");
                    break;
            }
            dialog2.show();

            super.onPreExecute();
        }

        @Override
        protected HorasResponse doInBackground(String... params) {
            // accionActual is read here on the background thread, so it must not change between
            // fijarHora and this call.
            String request = "&tarea=" + URLEncoder.encode("0") + "&accion=" + URLEncoder.encode(String.valueOf(accionActual));
            return CallRest.get(Comun.urlws, "horas", Comun.usuario,  Comun.password, request, HorasResponse.class);
        }

        @Override
        protected void onPostExecute(HorasResponse result) {
            String mensaje = "", fecha = "";
            if (result != null){
                if(result.getRespuesta().getId()==1){
                    fecha = result.getFechaHora()!=null?Fecha.getFechaHoraFromCalendar(Fecha.convierteFechaHoraEngCalendar(result.getFechaHora())):"";
                    // After a successful start in Reparaciones mode, pending parts are checked and
                    // sent. A successful end shows the server's message in a dialog instead of a
                    // toast.
                    if(accionActual == 4) {
                        if(Comun.modoAplicacion.equalsIgnoreCase("Reparaciones")){
                            goPartesNoSincronizados();
                        }
                    } else if(accionActual == 5){
                        Comun.mensajeSimple(MenuAscensoresActivity.this, result.getRespuesta().getMensaje());
                    }

                }else{
                    mensaje = result.getRespuesta().getMensaje();
                }
            }else{
                mensaje = "Error al guardar hora";
            }
            // The label only changes when the server returned a timestamp; the switch uses the
            // same 4/5 codes as the dialog text above.
            if((fecha != null)&&(!fecha.isEmpty())){
                Fecha.extraeFecha(fecha);
                switch (accionActual) {
                    case 4:
                        txtMenuAscensoresInicioJornada.setText(Fecha.extraeHora(fecha));
                        break;
                    case 5:
                        txtMenuAscensoresFinJornada.setText(Fecha.extraeHora(fecha));
                        break;
                }
            }
            if(!mensaje.isEmpty()){
                Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
            }
            if(dialog2.isShowing()){
                dialog2.dismiss();
            }
        }
    }
}
