/*
 * Records one expense for a job, or for no job, sends it to the web service and then takes a photo
 * of the receipt. onCreate reads the "tarea" extra and builds the form. The type spinner picks
 * which fields are visible, and the fuel type also loads machine plates. The search button loads
 * suppliers into a picker, which calls back onSelectProveedor. Saving runs grabarGasto, then
 * GrabarGastoTask, and on success the location is recorded, the server's reply is kept as idGasto
 * and the camera is opened. onActivityResult then stores the photo path in the local FotoGasto
 * table and closes the screen.
 */
package es.landezo.gservicios;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import es.landezo.fragments.MensajeSimpleAceptarFragment;
import es.landezo.fragments.ProveedoresFragment;
import es.landezo.gservicios.adapters.MaquinaAdapter;
import es.landezo.gservicios.adapters.StringSimpleSpinnerAdapter;
import es.landezo.gservicios.entities.Cliente;
import es.landezo.gservicios.entities.ListaClientesResponse;
import es.landezo.gservicios.entities.Maquinas;
import es.landezo.gservicios.entities.MaquinasResponse;
import es.landezo.gservicios.entities.Permisos;
import es.landezo.gservicios.entities.Respuesta;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides the form, the activity receives the supplier picker's selection, the Google API client's
 * connection and location callbacks, and the accept callback that reopens the camera.
 */
public class GastosActivity extends AppCompatActivity implements ProveedoresFragment.ProveedoresListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, MensajeSimpleAceptarFragment.AceptarListener {

    private Spinner spTipos, spMatriculas;
    private LinearLayout lytProveedor, lytNombre, lytImporte, lytServicio, lytNumeroServicio, lytLitros, lytLitrosDeposito, lytMatriculas, lytKilometros;
    private EditText txtProveedor, txtNombre, txtImporte, txtLitros, txtLitrosDeposito, txtKilometros, txtNumeroServicio;
    private TextView txtServicio;
    private ImageButton btnBuscar;
    /**
     * One progress dialog per async task: dialog for saving, dialog2 for plates, dialog3 for
     * suppliers; onDestroy dismisses any still showing.
     */
    private ProgressDialog dialog, dialog2, dialog3;
    /**
     * The "tarea" extra as an int; 0 means the expense is not tied to a job, and the user types a
     * service number instead.
     */
    private int idServicio;
    /**
     * Position chosen in spTipos, sent unchanged as the expense type: 0 diets/other, 1 purchase
     * delivery note, 2 fuel.
     */
    private int tipo;
    /**
     * idGasto stays empty until the save succeeds and holds the server's reply; filename is set in
     * openCamera and read back after the camera returns.
     */
    private String matricula, idGasto = "", filename;
    private List<Maquinas> maquinas;
    private static final int CAMERA_GASTO_REQ = 10;
    private static final int CAMERA_PERMISSION_REQ = 100;
    private Permisos mPermisos;
    private List<Cliente> proveedores;
    private Cliente cliente;
    /**
     * True between onConnected and onConnectionSuspended or onStop; grabarLocalizacion waits on
     * it.
     */
    private boolean conectado;
    private GoogleApiClient mGoogleApiClient;
    private Location mCurrentLocation;
    private LocationManager manager;
    /**
     * Job id taken from the shared current job, or 0 when the extra is "0".
     */
    private int idTarea;

    /**
     * Null until LlenarProveedoresTask first loads a list successfully.
     */
    public List<Cliente> getProveedores() {
        return proveedores;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gastos);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setTitle(getResources().getString(R.string.title_activity_gastos));
        }
        // The client is only built here; onStart connects it and onStop disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }
        lytProveedor = findViewById(R.id.lytGastosProveedor);
        lytNombre = findViewById(R.id.lytGastosNombre);
        lytImporte = findViewById(R.id.lytGastosImporte);
        lytServicio = findViewById(R.id.lytGastosServicio);
        lytNumeroServicio = findViewById(R.id.lytGastosNumeroServicio);
        lytLitros = findViewById(R.id.lytGastosLitros);
        lytLitrosDeposito = findViewById(R.id.lytGastosLitrosDeposito);
        lytMatriculas = findViewById(R.id.lytGastosMatriculas);
        lytKilometros = findViewById(R.id.lytGastosKilometros);
        txtProveedor = findViewById(R.id.txtGastosProveedor);
        txtNombre = findViewById(R.id.txtGastosNombre);
        txtImporte = findViewById(R.id.txtGastosImporte);
        txtServicio = findViewById(R.id.txtGastosServicio);
        txtLitros = findViewById(R.id.txtGastosLitros);
        txtLitrosDeposito = findViewById(R.id.txtGastosLitrosDeposito);
        txtKilometros = findViewById(R.id.txtGastosKilometros);
        txtNumeroServicio = findViewById(R.id.txtGastosNumeroServicio);
        btnBuscar = findViewById(R.id.btnGastosBuscarProveedor);
        spTipos = findViewById(R.id.spGastosTipo);
        spMatriculas = findViewById(R.id.spGastosMatriculas);
        // Fills the type spinner and preselects position 1, the purchase delivery note.
        setGastos(new ArrayList<String>());
        // The "tarea" extra must be present: when it is missing, getStringExtra gives null and
        // equals throws. For example, "57" gives idServicio 57, idTarea from Comun.tarea, and a
        // label showing 57. "0" gives 0 for both and a blank label.
        idServicio = (getIntent().getStringExtra("tarea").equals("0"))? 0 : Integer.parseInt(getIntent().getStringExtra("tarea"));
        idTarea = ((getIntent().getStringExtra("tarea").equals("0"))? 0 : Comun.tarea.getIdTarea());
        txtServicio.setText((idServicio == 0)? "":String.valueOf(idServicio));
        txtProveedor.requestFocus();
        mPermisos = new Permisos(this);
        // Asks for camera and storage access up front, because saving and the photo step both need
        // them.
        checkPermisos(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        spTipos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                tipo = i;
                setCampos(tipo);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spMatriculas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the same maquinas list that LlenaMatriculasTask used to build
                // the adapter, so both stay in step.
                matricula = maquinas.get(i).getMatricula();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a fresh download and opens a new picker when it succeeds.
                new LlenarProveedoresTask().execute();
            }
        });
    }
    /**
     * The order of the items here sets the numeric type codes that setCampos and the server rely
     * on.
     */
    private void setGastos(List<String> list) {
        list.add("DIETAS Y OTROS");
        list.add("ALBARÁN COMPRA");
        list.add("GASOLINA");
        spTipos.setAdapter(new StringSimpleSpinnerAdapter(getApplicationContext(), list));
        spTipos.setSelection(1);
    }
    private void setCampos(int tipo){
        switch (tipo){
            case 0:
                setGastosVarios();
                break;
            case 1:
                setAlbaranCompra();
                break;
            case 2:
                setGasolina();
                break;
        }
    }
    /**
     * Shows the same fields as setAlbaranCompra. The service-number input is editable only when no
     * job was passed; otherwise the read-only job label is shown.
     */
    private void setGastosVarios(){
        lytProveedor.setVisibility(View.VISIBLE);
        lytNombre.setVisibility(View.VISIBLE);
        lytImporte.setVisibility(View.VISIBLE);
        lytNumeroServicio.setVisibility((idServicio == 0)? View.VISIBLE:View.GONE);
        lytServicio.setVisibility((idServicio == 0)? View.GONE:View.VISIBLE);
        lytLitros.setVisibility(View.GONE);
        lytLitrosDeposito.setVisibility(View.GONE);
        lytMatriculas.setVisibility(View.GONE);
        lytKilometros.setVisibility(View.GONE);
    }
    private void setAlbaranCompra(){
        lytProveedor.setVisibility(View.VISIBLE);
        lytNombre.setVisibility(View.VISIBLE);
        lytImporte.setVisibility(View.VISIBLE);
        lytNumeroServicio.setVisibility((idServicio == 0)? View.VISIBLE:View.GONE);
        lytServicio.setVisibility((idServicio == 0)? View.GONE:View.VISIBLE);
        lytLitros.setVisibility(View.GONE);
        lytLitrosDeposito.setVisibility(View.GONE);
        lytMatriculas.setVisibility(View.GONE);
        lytKilometros.setVisibility(View.GONE);
    }
    /**
     * Also shows the plate, litres, tank-litres and kilometre fields. The plates are downloaded
     * again each time fuel is selected.
     */
    private void setGasolina(){
        lytProveedor.setVisibility(View.VISIBLE);
        lytNombre.setVisibility(View.VISIBLE);
        lytImporte.setVisibility(View.VISIBLE);
        lytMatriculas.setVisibility(View.VISIBLE);
        lytLitros.setVisibility(View.VISIBLE);
        lytLitrosDeposito.setVisibility(View.VISIBLE);
        lytKilometros.setVisibility(View.VISIBLE);
        lytNumeroServicio.setVisibility((idServicio == 0)? View.VISIBLE:View.GONE);
        lytServicio.setVisibility((idServicio == 0)? View.GONE:View.VISIBLE);
        new LlenaMatriculasTask().execute();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_grabar_gastos, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.grabar:
                grabarGasto(tipo);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onStart() {
        // Connects before the activity becomes visible, so onConnected can set conectado before
        // the user saves.
        mGoogleApiClient.connect();
        super.onStart();
    }
    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        // Cleared here as well, because onConnectionSuspended is not called on a normal
        // disconnect.
        conectado = false;
        super.onStop();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (dialog2 != null && dialog2.isShowing()) {
            dialog2.dismiss();
        }
        if (dialog3 != null && dialog3.isShowing()) {
            dialog3.dismiss();
        }
    }

    /**
     * Does nothing, and shows no message, unless both camera and storage access are granted.
     * Fields that cannot apply to the chosen type are forced to neutral values before the task
     * starts.
     */
    private void grabarGasto(int tipo){
        if (mPermisos.checkPermisoConcedido(Manifest.permission.CAMERA) && mPermisos.checkPermisoConcedido(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String proveedor = txtProveedor.getText().toString();
            String nombre = txtNombre.getText().toString();
            String tarea = String.valueOf(idTarea);
            String operario = String.valueOf(Comun.operario.getIdoperario());
            String servicio = txtNumeroServicio.getText().toString();
            // A decimal comma is read as a point, so "12,5" is sent as 12.5. An empty or
            // unparseable number silently becomes 0.
            double importe = 0, litros = 0, litrosdeposito = 0, kilometros = 0;
            try {
                importe = Double.parseDouble(txtImporte.getText().toString().replace(',', '.'));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                litros = Double.parseDouble(txtLitros.getText().toString().replace(',', '.'));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                litrosdeposito = Double.parseDouble(txtLitrosDeposito.getText().toString().replace(',', '.'));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                kilometros = Double.parseDouble(txtKilometros.getText().toString().replace(',', '.'));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String pimporte = String.valueOf(importe);
            String plitros = String.valueOf(litros);
            String plitrosdeposito = String.valueOf(litrosdeposito);
            String pkilometros = String.valueOf(kilometros);
            // The supplier code or the name is enough; only when both are empty is the save
            // refused.
            if (proveedor.isEmpty() && nombre.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Inserte, al menos, el nombre", Toast.LENGTH_SHORT).show();
            } else {
                if (servicio.isEmpty()) {
                    servicio = "0";
                }
                // Types other than fuel send an empty plate and zero litres, tank litres and
                // kilometres, even if those hidden fields still hold text.
                if (tipo != 2) {
                    matricula = "";
                    plitros = "0";
                    plitrosdeposito = "0";
                    pkilometros = "0";
                }
                // When opened from a job, the service is sent as 0 and the job goes in tarea. For
                // example, idServicio 57 sends servicio=0; with no job and "123" typed, it sends
                // 123.
                String pservicio = (idServicio > 0) ? "0" : servicio;
                // The eleven values must stay in this order, because GrabarGastoTask reads them by
                // index 0 to 10.
                new GrabarGastoTask(tipo).execute(tarea, operario, String.valueOf(tipo), proveedor, nombre, pimporte, plitros, plitrosdeposito, pkilometros, matricula, pservicio);
            }
        }
    }
    /**
     * Waits at most four one-second steps for the client to connect, then reads the last known
     * location. That location may still be null, and it is handed on with the connection flag and
     * the job id.
     */
    private void grabarLocalizacion() {
        if (mPermisos.checkPermisoConcedido(Manifest.permission.ACCESS_FINE_LOCATION)) {
            for (int i = 0; (!conectado && i < 4); i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            Comun.grabarLocalizacion(getApplicationContext(), mCurrentLocation, manager, conectado, "6", idTarea);
        }
    }
    /**
     * A "GServicios" folder at the root of shared external storage, created on demand by
     * openCamera.
     */
    private File getDir() {
        File sdDir = Environment.getExternalStorageDirectory();
        return new File(sdDir, "GServicios");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQ) {
            // Only the first result is checked, so a denial of the second permission shows no
            // warning.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "Permiso denegado", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Expects exactly two permissions. It requests both, only the missing one, or nothing when
     * both are already granted.
     */
    private void checkPermisos(String[] permissions) {
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, CAMERA_PERMISSION_REQ);
        } else if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permissions[0]}, CAMERA_PERMISSION_REQ);
        } else if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permissions[1]}, CAMERA_PERMISSION_REQ);
        }
    }

    private void guardarFoto() {
        if (mPermisos.checkPermisoConcedido(Manifest.permission.CAMERA) && mPermisos.checkPermisoConcedido(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openCamera();
        } else {
            Toast.makeText(getApplicationContext(), "No tiene los permisos necesarios", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Builds the photo path from idGasto, so it must run after a successful save; idGasto "1234"
     * gives GServicios/Gasto-1234.jpg. On newer platforms the camera gets a FileProvider content
     * URI, and otherwise a plain file URI. If no camera app resolves the intent, nothing happens.
     */
    private void openCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile;
        File dir = getDir();
        if (dir.exists() || dir.mkdir()) {
            filename = dir.getPath() + File.separator + "Gasto-" + idGasto + ".jpg";
            photoFile = new File(filename);
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, (Comun.isPostLollipop())? FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".entities.GenericFileProvider", photoFile): Uri.fromFile(photoFile));
                // Lets the camera app use the granted content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivityForResult(intent, CAMERA_GASTO_REQ);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "No se puede crear el directorio para guardar la imagen", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Requires idGasto to be a whole number after trimming, or parseLong throws.
     */
    private void insertFotoGasto() {
        ConexionBD db = new ConexionBD(getApplicationContext());
        db.openDataBase();
        long gasto = Long.parseLong(idGasto.trim());
        // Doubling single quotes keeps the path a valid SQL string literal, so a path such as
        // O'Neil is written as 'O''Neil'.
        db.ejecutaActualizacion("INSERT OR REPLACE INTO FotoGasto (idGasto, idTarea, path) VALUES(" + gasto + "," + idTarea + ",'" + filename.replace("'", "''") + "')");
        db.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String error = "";
        if (requestCode == CAMERA_GASTO_REQ) {
            try {
                if (resultCode == RESULT_OK) {
                    // A failed conversion still stores the original photo
                    try {
                        Comun.convertirFoto(filename);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    insertFotoGasto();
                    Toast.makeText(getApplicationContext(), "Foto guardada", Toast.LENGTH_LONG).show();
                    finish();
                } else if (resultCode != RESULT_CANCELED) {
                    error = "Error al realizar la foto.\nRESULT_CODE: " + resultCode;
                } else {
                    error = "Por favor, realice una foto del ticket";
                }
            } catch (Exception e) {
                error = "Error al realizar la foto. EXCEPCION:\n" + e.getMessage();
                e.printStackTrace();
            }
        }
        if (!error.isEmpty()) {
            Comun.mensajeSimpleAceptar(this, error);
        }
    }

    /** LISTENERS */
    @Override
    public void onSelectProveedor(String idCliente) {
        // The loop does not stop at the first match, so if ids repeat the last one wins; with no
        // match the fields are left unchanged. The supplier list must already be loaded.
        for (Cliente cliente : proveedores) {
            if (cliente.getIdCliente().equals(idCliente)) {
                this.cliente = cliente;
                txtNombre.setText(this.cliente.getPersona().getDenominacionSocial());
                txtProveedor.setText(this.cliente.getIdCliente());
            }
        }
    }
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        conectado = true;
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (mPermisos.checkPermisoConcedido(Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onConnectionSuspended(int i) {
        conectado = false;
    }
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(getApplicationContext(), connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();
    }
    @Override
    public void onAceptar() {
        openCamera();
    }

    /** TAREAS ASÍNCRONAS */
    private class LlenarProveedoresTask extends AsyncTask<Void,Void, ListaClientesResponse> {
        @Override
        protected void onPreExecute() {
            dialog3 = new ProgressDialog(GastosActivity.this);
            dialog3.setMessage("Cargando proveedores");
            dialog3.show();
        }
        @Override
        protected ListaClientesResponse doInBackground(Void... voids) {
            return CallRest.get(Comun.urlws, "listaproveedores", Comun.usuario, Comun.password, "", ListaClientesResponse.class);
        }
        @Override
        protected void onPostExecute(ListaClientesResponse response) {
            String mensaje = "";
            if (response != null) {
                if (response.getRespuesta().getId() == 1) {
                    proveedores = response.getClientes();
                    ProveedoresFragment.newInstance("Proveedores").show(getSupportFragmentManager(), "tagProveedores");
                } else {
                    mensaje = response.getRespuesta().getMensaje();
                }
            } else {
                mensaje = "Error al cargar proveedores";
            }
            if (!mensaje.equals("")) {
                Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
            }
            if (dialog3.isShowing()) {
                dialog3.dismiss();
            }
        }
    }
    /**
     * Downloads the machines with controlcentro=0 and fills the plate spinner. The operator's own
     * machine is preselected when it is in the list.
     */
    private class LlenaMatriculasTask extends AsyncTask<Void,Void, MaquinasResponse> {
        @Override
        protected void onPreExecute() {
            dialog2 = new ProgressDialog(GastosActivity.this);
            dialog2.setMessage("Cargando matrículas...");
            dialog2.show();
        }
        @Override
        protected MaquinasResponse doInBackground(Void... voids) {
            return CallRest.get(Comun.urlws, "listamaquinas", Comun.usuario, Comun.password, "&controlcentro=0", MaquinasResponse.class);
        }
        @Override
        protected void onPostExecute(MaquinasResponse response) {
            String mensaje = "";
            if (response != null) {
                if (response.getRespuesta().getId() == 1) {
                    maquinas = response.getMaquinas();
                    spMatriculas.setAdapter(new MaquinaAdapter(getApplicationContext(), maquinas));
                    spMatriculas.setSelection(0);
                    // Starts at position 0, then moves to any plate that matches the operator's
                    // machine, ignoring case; with several matches the last one is kept.
                    int i = 0;
                    for (Maquinas maquina : maquinas) {
                        if (Comun.operario.getMaquina() != null) {
                            if (maquina.getMatricula().equalsIgnoreCase(Comun.operario.getMaquina().getMatricula())) {
                                spMatriculas.setSelection(i);
                            }
                        }
                        i++;
                    }
                } else {
                    mensaje = response.getRespuesta().getMensaje();
                }
            } else {
                mensaje = "Error al cargar las matrículas";
            }
            if (!mensaje.equals("")) {
                Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
            }
            if (dialog2.isShowing()) {
                dialog2.dismiss();
            }
        }
    }
    /**
     * Sends the expense to the "grabagasto" operation. On success it starts the location and photo
     * steps; failures end in a toast.
     */
    private class GrabarGastoTask extends AsyncTask<String,Void, Respuesta> {
        private int tipo;
        public GrabarGastoTask(int tipo) {
            this.tipo = tipo;
        }
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(GastosActivity.this);
            dialog.setMessage("Grabando gastos...");
            dialog.show();
        }
        @Override
        protected Respuesta doInBackground(String... strings) {
            String params;
            Respuesta respuesta = null;
            try {
                // Numeric values are parsed again, so their text form is Java's: "0" becomes 0.0
                // and "12.5" stays 12.5. A typed service number that is not a whole number, such
                // as "A1", throws and becomes the "Parámetros incorrectos" reply. Text fields are
                // form-encoded, so "Bar Pepe" becomes Bar+Pepe.
                params = "&tarea=" + Integer.parseInt(URLEncoder.encode(strings[0])) + "&operario=" + Integer.parseInt(URLEncoder.encode(strings[1])) + "&tipo=" + Integer.parseInt(URLEncoder.encode(strings[2])) + "&proveedor=" + URLEncoder.encode(strings[3]) + "&nombre=" + URLEncoder.encode(strings[4]) + "&importe=" + Double.parseDouble(URLEncoder.encode(strings[5])) + "&litros=" + Double.parseDouble(URLEncoder.encode(strings[6])) + "&litrosdeposito=" + Double.parseDouble(URLEncoder.encode(strings[7])) + "&kilometros=" + Double.parseDouble(URLEncoder.encode(strings[8])) + "&matricula=" + URLEncoder.encode(strings[9]) + "&servicio=" + Integer.parseInt((URLEncoder.encode(strings[10])));
                respuesta = CallRest.get(Comun.urlws, "grabagasto", Comun.usuario, Comun.password, params, Respuesta.class);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                respuesta = new Respuesta();
                respuesta.setId(0);
                respuesta.setMensaje("Parámetros incorrectos");
            }
            return respuesta;
        }
        @Override
        protected void onPostExecute(Respuesta respuesta) {
            String mensaje = "";
            if (respuesta != null) {
                // Reply id 1 means success, and its message carries the new expense id. idGasto
                // must be set before guardarFoto, because openCamera builds the file name from it.
                if (respuesta.getId() == 1) {
                    grabarLocalizacion();
                    idGasto = respuesta.getMensaje();
                    guardarFoto();
                    mensaje = "Se han grabado los gastos correctamente";
                } else {
                    mensaje = respuesta.getMensaje();
                }
            } else {
                mensaje = "Error al grabar los gastos";
            }
            if (!mensaje.equals("")) {
                Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
            }
            // Dismissed after the toast, whatever the outcome.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
