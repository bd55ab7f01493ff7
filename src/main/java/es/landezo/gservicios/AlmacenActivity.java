/*
 * First screen of a warehouse operation: it shows the current operario's name and machine plate,
 * offers two fixed operations and a list of centres loaded from the "listacentrosdelegacion"
 * service. The spinner listeners store the chosen centre, warehouse and operation index in fields.
 * The "Siguiente" button passes those three values as strings to AlmacenSecondActivity. When that
 * screen returns RESULT_OK, a "Documento finalizado" toast is shown and this screen closes.
 * Comun.operario must already be set, because its person is read while loading.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.StringSimpleSpinnerAdapter;
import es.landezo.gservicios.entities.Centro;
import es.landezo.gservicios.entities.ListaCentroResponse;

import java.util.ArrayList;
import java.util.List;

public class AlmacenActivity extends AppCompatActivity {

    private Button btnSiguiente;

    private TextView lblOperario;
    private TextView lblCentroAlmacen;

    private Spinner spCentro;
    private Spinner spOperacion;

    /**
     * Set only when the service returns a non-empty list. The centre listener uses it to map
     * spinner positions back to Centro objects.
     */
    private List<Centro> listaCentros;
    private List<String> listaOperaciones;

    private ProgressDialog dialog;

    /**
     * centro, almacen and operacion stay null until their spinner reports a selection, and are
     * then passed as they are to the next screen.
     */
    private String centro;
    private String almacen;
    private String operacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_almacen);
        loadActivity();

        spCentro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listaCentros != null) {
                    // Spinner positions follow the order of listaCentros, because the label list
                    // is built from it in that order.
                    centro = String.valueOf(listaCentros.get(position).getCentro());
                    almacen = listaCentros.get(position).getAlmacen();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spOperacion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listaOperaciones != null) {
                    // The operation is sent as its position: "0" for RECOGIDA MERCANCÍA and "1"
                    // for DEVOLUCIÓN MERCANCÍA, so the order in cargarOperaciones defines these
                    // codes.
                    operacion = String.valueOf(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(AlmacenActivity.this, AlmacenSecondActivity.class);

                Bundle b = new Bundle();
                b.putString("centro", centro);
                b.putString("operacion", operacion);
                b.putString("almacen", almacen);
                i.putExtras(b);

                // Comun.REQ_OK identifies this request in onActivityResult.
                startActivityForResult(i, Comun.REQ_OK);
            }
        });
    }

    private void loadActivity() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setTitle(getResources().getString(R.string.title_activity_almacen));
        }

        lblOperario = findViewById(R.id.lbllAlmacenOperario);
        lblCentroAlmacen = findViewById(R.id.lblAlmacenCentroAlmacen);
        spCentro = findViewById(R.id.spAlmacenCentro);
        spOperacion = findViewById(R.id.spAlmacenOperacion);
        btnSiguiente = findViewById(R.id.btnAlmacenSiguiente);

        // Dereferences Comun.operario and its person without checks; only the machine is optional.
        lblOperario.setText(Comun.operario.getPersona().getDenominacionSocial());
        if (Comun.operario.getMaquina() != null) {
            lblCentroAlmacen.setText(Comun.operario.getMaquina().getMatricula());
        }

        cargarOperaciones();
        new AlmacenActivity.CargarCentrosTask().execute();
    }

    private void cargarOperaciones() {
        listaOperaciones = new ArrayList<>();
        // The order of these entries matters, because the list position is the operation code that
        // is sent on.
        listaOperaciones.add("RECOGIDA MERCANCÍA");
        listaOperaciones.add("DEVOLUCIÓN MERCANCÍA");

        spOperacion.setAdapter(new StringSimpleSpinnerAdapter(getApplicationContext(), listaOperaciones));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Comun.REQ_OK && resultCode == RESULT_OK) {
            Toast.makeText(getApplicationContext(), "Documento finalizado", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private class CargarCentrosTask extends AsyncTask<Void, Void, ListaCentroResponse> {

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AlmacenActivity.this);
            dialog.setMessage("Cargando centros...");
            dialog.show();
        }

        @Override
        protected ListaCentroResponse doInBackground(Void... params) {
            return CallRest.get(Comun.urlws, "listacentrosdelegacion", Comun.usuario, Comun.password,
                    "", ListaCentroResponse.class);
        }

        protected void onPostExecute(ListaCentroResponse response) {
            String error = "";

            // Spinner labels in the form centre/warehouse, for example centre 3 with warehouse
            // "A1" gives "3/A1".
            List<String> lista = new ArrayList<>();

            if (response != null) {
                if (response.getRespuesta().getId() == 1) {
                    if (response.getCentros() != null && !response.getCentros().isEmpty()) {
                        listaCentros = response.getCentros();
                        for (Centro centro : listaCentros) {
                            lista.add(String.valueOf(centro.getCentro()) + "/" + centro.getAlmacen());
                        }
                    }
                } else {
                    error = response.getRespuesta().getMensaje();
                }
            } else {
                error = "Error al cargar centros";
            }

            // The adapter is set even on error or an empty result, so the spinner then shows no
            // centres.
            spCentro.setAdapter(new StringSimpleSpinnerAdapter(getApplicationContext(), lista));

            if (!error.equals("")) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }

            // dialog is always created in onPreExecute, so it is non-null here.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
