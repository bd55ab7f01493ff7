/*
 * Second step of saving a task: the user picks the "tramitadora" from a team list, then the task
 * is recorded for every worker chosen on the previous screen. GetEquiposOperariosTask loads the
 * teams into the spinner, and the selected team's workers are shown in the list. Tapping one
 * worker starts AddTareasTask with that worker's id. For each worker in
 * Comun.operariosSeleccionados, the task inserts a local Trabajo row to obtain a job id and sends
 * a "grabaservicio" REST call built from the received extras. It then shows a summary, returns
 * RESULT_OK and closes.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.EquipoAdapter;
import es.landezo.gservicios.adapters.TramitadoraAdapter;
import es.landezo.gservicios.entities.Equipo;
import es.landezo.gservicios.entities.ListaEquiposResponse;
import es.landezo.gservicios.entities.Operario;
import es.landezo.gservicios.entities.Respuesta;

import java.net.URLEncoder;
import java.util.List;

public class AddTareaOperarioTramitadoraActivity extends AppCompatActivity {

    private ProgressDialog dialog;
    /**
     * Progress dialog for the save task, kept separate from the one for the team loading task so
     * onDestroy can dismiss each.
     */
    private ProgressDialog dialog2;

    private Spinner spEquipos;
    private TextView lblCliente;
    private TextView lblDireccion;
    private ListView lvOperarios;

    /**
     * Workers of the selected team, shown through TramitadoraAdapter; a tapped one becomes the
     * tramitadora for every saved task.
     */
    private List<Operario> tramitadoras;
    /**
     * Last successful team response; the spinner listener indexes into its team list by position.
     */
    private ListaEquiposResponse equiposOperarios;

    private Bundle b;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addtarea_operario_tramitadora);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setTitle(getResources().getString(R.string.grabar_tarea));
        }

        lblCliente = findViewById(R.id.lblNuevaTareaCliente2);
        lblDireccion = findViewById(R.id.lblNuevaTareaDescripcion2);
        spEquipos = findViewById(R.id.spNuevaTareaEquipo);
        lvOperarios = findViewById(R.id.listNuevaTareaOperario);

        b = getIntent().getExtras();
        lblCliente.setText(b.getString("cliente"));
        lblDireccion.setText(b.getString("direccion"));

        new GetEquiposOperariosTask().execute();

        spEquipos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions match the order of equiposOperarios.getEquipos(), because that
                // same list was given to the EquipoAdapter.
                tramitadoras = equiposOperarios.getEquipos().get(position).getOperarios();
                lvOperarios.setAdapter(new TramitadoraAdapter(getApplicationContext(), tramitadoras));
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        lvOperarios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Operario tramitadora = (Operario) parent.getAdapter().getItem(position);
                // The tapped worker's id is passed as the tramitadora id for every task saved.
                grabarTareas(tramitadora.getIdoperario());
            }
        });

    }

    private void grabarTareas(int idTramitadora) {
        new AddTareasTask(idTramitadora).execute();
    }

    /**
     * Runs on the background thread, using the database connection opened by AddTareasTask.
     * Returns null only when the REST call yields null. A failed local insert returns an error
     * Respuesta with id 0 without calling the service.
     */
    private Respuesta grabarTarea(int operario, int tramitadora, ConexionBD bd) {
        int idTrabajo = 0;
        Respuesta respuesta = null;

        String sql = "INSERT INTO Trabajo (idTrabajo) VALUES (NULL)";
        // A result of 0 is taken as success; any other value aborts with the error below.
        int res = bd.ejecutaActualizacion(sql);
        if (res == 0) {
            sql = "SELECT idTrabajo FROM Trabajo";
            Cursor c = bd.ejecutaConsulta(sql);

            // The idTrabajo of the last row the query returns is used as the new job's id; if the
            // cursor is empty, idTrabajo stays 0 and is still sent.
            if(c.moveToLast()) {
                idTrabajo = c.getInt(c.getColumnIndex("idTrabajo"));
            }
            c.close();
        } else {
            respuesta = new Respuesta();
            respuesta.setId(0);
            respuesta.setMensaje("Error al insertar el nuevo trabajo");
            return respuesta;
        }

        // Each value is URL-encoded so spaces or "&" in the extras do not break the query string.
        // Example: operario 5, tramitadora 7 and a new id of 12 end the string with
        // "&operario=5&idtrabajo=12&tramitadora=7".
        String parameters = "&denominacion=" + URLEncoder.encode(b.getString("cliente")) + "&direccion="
                + URLEncoder.encode(b.getString("direccion")) + "&telefono=" + URLEncoder.encode(b.getString("telefono"))
                + "&descripcion=" + URLEncoder.encode(b.getString("descripcion")) + "&observaciones="
                + URLEncoder.encode(b.getString("observaciones")) + "&operario=" + URLEncoder.encode(String.valueOf(operario))
                + "&idtrabajo=" + URLEncoder.encode(String.valueOf(idTrabajo)) + "&tramitadora="
                + URLEncoder.encode(String.valueOf(tramitadora));

        return CallRest.get(Comun.urlws, "grabaservicio", Comun.usuario, Comun.password, parameters, Respuesta.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (dialog2 != null && dialog2.isShowing()) {
            dialog2.dismiss();
        }
    }

    private class GetEquiposOperariosTask extends AsyncTask<Void, Void, ListaEquiposResponse> {
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AddTareaOperarioTramitadoraActivity.this);
            dialog.setMessage("Cargando equipos y operarios...");
            dialog.show();
        }

        @Override
        protected ListaEquiposResponse doInBackground(Void... params) {
            // The equipo parameter is sent with the fixed value 14.
            return CallRest.get(Comun.urlws, "listaequipos", Comun.usuario, Comun.password,
                    "&equipo=" + 14, ListaEquiposResponse.class);
        }

        protected void onPostExecute(ListaEquiposResponse response) {
            String error = "";

            if (response != null) {
                // A respuesta id of 1 marks success; any other id carries the server's message to
                // show.
                if (response.getRespuesta().getId() == 1) {
                    equiposOperarios = response;
                    spEquipos.setAdapter(new EquipoAdapter(getApplicationContext(), equiposOperarios.getEquipos()));
                    // Shows the first team's operarios right away, if the response has a team.
                    if (!equiposOperarios.getEquipos().isEmpty()) {
                        tramitadoras = equiposOperarios.getEquipos().get(0).getOperarios();
                        lvOperarios.setAdapter(new TramitadoraAdapter(getApplicationContext(), tramitadoras));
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

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private class AddTareasTask extends AsyncTask<String, Void, String> {
        /**
         * Counts the workers whose task the server confirmed with id 1; onPostExecute reads it for
         * the summary.
         */
        private int operariosSeleccionados;

        private int idTramitadora;

        public AddTareasTask(int idTramitadora) {
            this.idTramitadora = idTramitadora;
        }

        @Override
        protected void onPreExecute() {
            dialog2 = new ProgressDialog(AddTareaOperarioTramitadoraActivity.this);
            dialog2.setMessage("Añadiendo tarea a los operarios...");
            dialog2.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String error = "";
            // One database connection serves every insert in the loop and is closed once all
            // workers are processed.
            ConexionBD bd = new ConexionBD(getApplicationContext());
            bd.openDataBase();

            operariosSeleccionados = 0;

            if (Comun.operariosSeleccionados != null) {
                for (Operario operario : Comun.operariosSeleccionados) {
                    Respuesta respuesta = grabarTarea(operario.getIdoperario(), idTramitadora, bd);

                    if (respuesta != null) {
                        if (respuesta.getId() == 1) {
                            operariosSeleccionados++;
                        } else {
                            // Failures are collected rather than stopping the loop, so later
                            // workers are still processed.
                            error += "\n" + respuesta.getMensaje();
                        }
                    } else {
                        // A null response is reported with the worker's name, because there is no
                        // server message to show.
                        error += "\nError al añadir tarea al operario: "
                                + operario.getPersona().getDenominacionSocial();
                    }
                }
            }

            bd.close();

            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            if (operariosSeleccionados > 0) {
                // Example: three workers, two saved and one rejected with message "X": the toast
                // reads "Ha seleccionado la tarea a 2 operario/s", an empty line, then "X".
                error = "Ha seleccionado la tarea a " + operariosSeleccionados + " operario/s\n" + error;
            }

            if (!error.isEmpty()) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }

            if (dialog2 != null && dialog2.isShowing()) {
                dialog2.dismiss();
            }

            // RESULT_OK is returned whatever the outcome, so AddTareaOperarioActivity also closes.
            setResult(RESULT_OK);
            finish();
        }
    }
}
