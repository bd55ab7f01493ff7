/*
 * Lets the user pick a team from a spinner filled by a "listaequipos" REST call, show that team's
 * workers in a checkable list, and gather the ticked ones. GetEquiposOperariosTask fills the
 * spinner. Each spinner selection copies the team's workers into the operarios list that the list
 * adapter is bound to. addTarea copies the selected workers into the shared
 * Comun.operariosSeleccionados list and opens AddTareaOperarioTramitadoraActivity with this
 * screen's own extras. When that screen returns RESULT_OK, this one also returns RESULT_OK and
 * closes.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.AddOperarioAdapter;
import es.landezo.gservicios.adapters.EquipoAdapter;
import es.landezo.gservicios.entities.Equipo;
import es.landezo.gservicios.entities.ListaEquiposResponse;
import es.landezo.gservicios.entities.Operario;

import java.util.ArrayList;
import java.util.List;

public class AddTareaOperarioActivity extends AppCompatActivity {

    /**
     * Created in onPreExecute of the loading task; onDestroy dismisses it if it is still showing.
     */
    private ProgressDialog dialog;

    private Button btnAddTarea;
    private Spinner spEquipos;
    private TextView lblCliente;
    private TextView lblDireccion;
    private ListView lvOperarios;

    /**
     * Workers of the currently selected team. The same list instance is given to
     * AddOperarioAdapter, so it is refilled in place rather than replaced.
     */
    private List<Operario> operarios;

    /**
     * Extras received from the caller; only "cliente" and "direccion" are read here, but the whole
     * bundle is forwarded to the next screen.
     */
    private Bundle b;

    /**
     * Request code used to recognise the next screen's result in onActivityResult.
     */
    private final int ADD_OPERARIOS_REQ = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tarea_operario);
        loadActivity();

        spEquipos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's adapter is an EquipoAdapter, so its items are Equipo objects.
                Equipo equipo = (Equipo) parent.getAdapter().getItem(position);
                selectEquipo(equipo);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnAddTarea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTarea();
            }
        });
    }

    private void loadActivity() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setTitle(getResources().getString(R.string.grabar_tarea));
        }

        lblCliente = findViewById(R.id.lblNuevaTareaCliente2);
        lblDireccion = findViewById(R.id.lblNuevaTareaDescripcion2);
        btnAddTarea = findViewById(R.id.btnNuevaTareaAddOperario);
        spEquipos = findViewById(R.id.spNuevaTareaEquipo);
        lvOperarios = findViewById(R.id.listNuevaTareaOperario);

        // Assumes the launching intent carries extras; a missing bundle would fail on the next
        // line.
        b = getIntent().getExtras();
        lblCliente.setText(b.getString("cliente"));
        lblDireccion.setText(b.getString("direccion"));

        new GetEquiposOperariosTask().execute();
    }

    private void selectEquipo(Equipo equipo) {
        // A team with a null worker list leaves the previous team's workers on screen.
        if (equipo != null && equipo.getOperarios() != null) {
            clearOperarios();
            operarios.addAll(equipo.getOperarios());
            refrescarOperarios();
        }
    }

    /**
     * Clearing the existing list instead of creating a new one keeps the instance the adapter
     * already holds, so notifyDataSetChanged shows the new contents.
     */
    private void clearOperarios() {
        if (operarios == null) {
            operarios = new ArrayList<>();
        } else {
            operarios.clear();
        }
    }

    private void refrescarOperarios() {
        // The first selection creates the adapter over operarios; later selections only notify it,
        // because it still points at the same list.
        if (lvOperarios.getAdapter() == null) {
            lvOperarios.setAdapter(new AddOperarioAdapter(getApplicationContext(), operarios));
        } else {
            AddOperarioAdapter adapter = (AddOperarioAdapter) lvOperarios.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void addTarea() {
        // The shared list is emptied before rebuilding, so repeated taps do not add the same
        // worker twice.
        if (Comun.operariosSeleccionados == null) {
            Comun.operariosSeleccionados = new ArrayList<>();
        } else {
            Comun.operariosSeleccionados.clear();
        }

        // If no team has been selected yet, operarios is null and the tap does nothing, without a
        // message.
        if (operarios != null) {
            for (Operario operario : operarios) {
                if (operario.isSeleccionado()) {
                    Comun.operariosSeleccionados.add(operario);
                }
            }

            // At least one ticked worker is required before moving on; the shared list stays empty
            // in that case.
            if (Comun.operariosSeleccionados.size() == 0) {
                Toast.makeText(getApplicationContext(), "Seleccione, al menos, a un operario", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(AddTareaOperarioActivity.this, AddTareaOperarioTramitadoraActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ADD_OPERARIOS_REQ);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful save on the next screen closes this one as well and passes RESULT_OK on to
        // its own caller.
        if (requestCode == ADD_OPERARIOS_REQ && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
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

    private class GetEquiposOperariosTask extends AsyncTask<Void, Void, ListaEquiposResponse> {
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AddTareaOperarioActivity.this);
            dialog.setMessage("Cargando equipos y operarios...");
            dialog.show();
        }

        @Override
        protected ListaEquiposResponse doInBackground(Void... params) {
            // Runs off the main thread; the equipo parameter is sent with an empty value.
            return CallRest.get(Comun.urlws, "listaequipos", Comun.usuario, Comun.password,
                    "&equipo=", ListaEquiposResponse.class);
        }

        protected void onPostExecute(ListaEquiposResponse response) {
            // The activity may have been closed while the request ran; returning here avoids
            // touching its views and dialog.
            if (AddTareaOperarioActivity.this.isDestroyed()) {
                return;
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // An empty string means no error; any message set below is shown as a long toast.
            String error = "";

            if (response != null) {
                if (response.getRespuesta().getId() == 1) {

                    // With a successful response but no teams, the spinner is left without an
                    // adapter and no message is shown.
                    if (response.getEquipos() != null && !response.getEquipos().isEmpty()) {
                        spEquipos.setAdapter(new EquipoAdapter(getApplicationContext(), response.getEquipos()));
                    }
                } else {
                    error = response.getRespuesta().getMensaje();
                }
            } else {
                error = "Error al cargar equipos y operarios";
            }

            if (!error.equals("")) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
