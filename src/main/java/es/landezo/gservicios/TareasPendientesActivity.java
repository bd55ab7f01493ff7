/*
 * Lets the user pick incident categories for the current task (Comun.tarea) from the local Gremio
 * table and saves the picks as IncidenciaParte rows before moving on to the next step of finishing
 * the job. onCreate loads gremios whose tipo matches the task's revision flag. In "Ascensores"
 * mode it also counts the task's LineaParte rows in the background to set the conMateriales flag.
 * The OK menu item copies the selected gremios into Comun.gremiosPendientes, and
 * GrabaIncidenciasParteTask writes them in one transaction and then opens the cobro screen, the
 * end-of-work screen, or a second list of tipo 0 gremios for revision tasks. When either child
 * screen returns REQ_OK, this activity passes REQ_OK back to its caller and closes.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.GremioAdapter;
import es.landezo.gservicios.entities.Gremio;
import es.landezo.gservicios.entities.ListaGremiosResponse;

import java.util.ArrayList;
import java.util.List;

public class TareasPendientesActivity extends AppCompatActivity {

    private TextView txtGremios;
    private ListView lvGremios;
    /**
     * Backs the list adapter; cargaGremios and LlenaGremiosTask replace the whole list, so each of
     * them sets a new adapter afterwards.
     */
    private List<Gremio> gremios = new ArrayList<>();
    private EditText txtObservaciones;
    /**
     * Each AsyncTask has its own progress dialog, so onDestroy can dismiss whichever one is still
     * showing.
     */
    private ProgressDialog dialog;
    private ProgressDialog dialog2;
    private ProgressDialog dialog3;

    /**
     * Stays false until the first save of a revision task; after that the list holds tipo 0
     * gremios, and the next save goes on to FinTrabajoActivity.
     */
    private boolean incidenciaHecha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tareas_pendientes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setTitle(getResources().getString(R.string.title_activity_tareas_pendientes));
        }

        incidenciaHecha = false;

        lvGremios = findViewById(R.id.lvFinTrabajoGremios);
        txtGremios = findViewById(R.id.lblFinTrabajoGremios);
        txtObservaciones = findViewById(R.id.txtFinTrabajoObservaciones);

        // A task with revision 1 lists tipo 1 gremios and any other task lists tipo 0; with no
        // current task no adapter is set and the list stays empty.
        if (Comun.tarea != null) {
            if (Comun.tarea.getRevision() == 1) {
                cargaGremios(1);
            } else {
                cargaGremios(0);
            }
        }

            // The label is only changed in these modes; any other mode keeps the label text from
            // the layout.
            if (Comun.modoAplicacion.equals("Acosol") || Comun.modoAplicacion.equals("Comunidades")) {
                txtGremios.setText(getResources().getString(R.string.incidencias));
            } else if (Comun.modoAplicacion.equals("Ascensores") && Comun.tarea != null) {
                if (Comun.tarea.getRevision() == 1) {
                    txtGremios.setText(getResources().getString(R.string.incidencias_revisiones));
                } else {
                    txtGremios.setText(getResources().getString(R.string.incidencias));
                }
            }

        // Only this mode checks whether the task has material lines, and only with a current task.
        if (Comun.modoAplicacion.equals("Ascensores") && Comun.tarea != null) {
            PartesConMaterialesTask cargaPartes = new PartesConMaterialesTask();
            cargaPartes.execute();
        }

        Comun.hideTeclado(getCurrentFocus(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing stops its window from outliving the destroyed
        // activity.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        if (dialog2 != null && dialog2.isShowing()){
            dialog2.dismiss();
        }
        if (dialog3 != null && dialog3.isShowing()){
            dialog3.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CobroActivity and FinTrabajoActivity are both started with REQ_FIN_TRABAJO; passing
        // REQ_OK upward lets the caller close the whole chain of screens once the job is finished.
        if (requestCode == Comun.REQ_FIN_TRABAJO && resultCode == Comun.REQ_OK) {
            setResult(Comun.REQ_OK);
            finish();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aceptar_firma, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuAceptarFirmaFirmar:

                //llamar a firma
                Intent firma = new Intent(getApplicationContext(), FirmaActivity.class);

                // The signature screen is started without a request code, so its outcome does not
                // come back through onActivityResult.
                startActivity(firma);

                return true;
            case R.id.menuAceptarFirmaOk:
                //Finalizar trabajo
                Comun.gremiosPendientes = new ArrayList<>();
                for (Gremio g : gremios) {
                    if (g.isSeleccionado()) {
                        g.setObservaciones(txtObservaciones.getText().toString());
                        Comun.gremiosPendientes.add(g);
                    }
                }
                GrabaIncidenciasParteTask grabaIncidenciasParte = new GrabaIncidenciasParteTask();
                grabaIncidenciasParte.execute();

                Comun.hideTeclado(getCurrentFocus(), this);

                return true;
        }
        // Any other item is also reported as handled.
        return true;
    }

    /**
     * Runs on the UI thread and puts the revision value straight into the tipo filter; for
     * example, revision 1 lists only rows with tipo 1. The id and name are read by position and
     * tipo by column name.
     */
    private void cargaGremios(int revision) {


        gremios = new ArrayList<>();

        ConexionBD myDbHelper = new ConexionBD(this.getApplicationContext());
        myDbHelper.openDataBase();

        String sql = "SELECT idGremio,denominacion,tipo " +
                "FROM Gremio " +
                "WHERE tipo = " + revision;

        Cursor cur = myDbHelper.ejecutaConsulta(sql);

        while (cur.moveToNext()) {
            Gremio g = new Gremio();
            g.setIdGremio(cur.getInt(0));
            g.setDenominacion(cur.getString(1));
            g.setTipo(cur.getInt(cur.getColumnIndex(("tipo"))));
            gremios.add(g);
        }
        cur.close();
        myDbHelper.close();
        lvGremios.setAdapter(new GremioAdapter(this, gremios, true));

    }


    /**
     * Sets conMateriales to true only when the task has at least one LineaParte row; for example,
     * a count of 3 sets it true and a count of 0 leaves it false. It always returns an empty
     * string, so no toast is shown.
     */
    public class PartesConMaterialesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog2 = new ProgressDialog(TareasPendientesActivity.this);
            dialog2.setMessage("Cargando partes...");
            dialog2.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Resetting first means a task flagged earlier does not keep a true value when it now
            // has no lines.
            Comun.tarea.setConMateriales(false);
            ConexionBD myDbHelper = new ConexionBD(TareasPendientesActivity.this.getApplicationContext());
            myDbHelper.openDataBase();

            String query = "SELECT count(*) from LineaParte where idTarea=" + Comun.tarea.getIdTarea();

            Cursor cur = myDbHelper.ejecutaConsulta(query);

            if (cur.moveToNext()) {
                int n = cur.getInt(0);
                if (n > 0) {
                    Comun.tarea.setConMateriales(true);
                }
            }

            cur.close();

            myDbHelper.close();


            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equals("")) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
            if (dialog2.isShowing()) {
                dialog2.dismiss();
            }
        }

    }

    /**
     * Fetches the gremio list from the "listagremios" web call using the shared credentials. A
     * response id of 1 replaces the list and its adapter; any other id shows the server message,
     * and a null response shows a fixed error.
     */
    public class LlenaGremiosTask extends AsyncTask<Void, Void, ListaGremiosResponse> {

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(TareasPendientesActivity.this);
            dialog.setMessage("Actualizando Datos...");
            dialog.show();
        }

        @Override
        protected ListaGremiosResponse doInBackground(Void... params) {
            return CallRest.get(Comun.urlws, "listagremios", Comun.usuario, Comun.password, "", ListaGremiosResponse.class);
        }

        @Override
        protected void onPostExecute(final ListaGremiosResponse res) {

            String toastMessage = "";
            if (res != null) {
                if (res.getRespuesta().getId() == 1) {
                    gremios = res.getGremios();
                    lvGremios.setAdapter(new GremioAdapter(TareasPendientesActivity.this, gremios, true));

                } else {
                    toastMessage = res.getRespuesta().getMensaje();
                }
            } else {
                toastMessage = "Error al obtener gremios";
            }
            if (!toastMessage.equals("")) {
                Toast.makeText(getApplicationContext(),
                        toastMessage, Toast.LENGTH_SHORT).show();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

    /**
     * Saves Comun.gremiosPendientes for the current task, then chooses the next screen.
     */
    private class GrabaIncidenciasParteTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog3 = new ProgressDialog(TareasPendientesActivity.this);
            dialog3.setMessage("Grabando incidencias...");
            dialog3.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            ConexionBD myDbHelper = new ConexionBD(getApplicationContext());

            myDbHelper.openDataBase();

            // All inserts share one transaction, so they are committed together. INSERT OR REPLACE
            // overwrites any existing row that clashes on a unique key instead of failing.
            myDbHelper.db.beginTransaction();
            for (Gremio g : Comun.gremiosPendientes) {

                // Escapar comillas simples de las observaciones
                String observaciones = String.valueOf(g.getObservaciones()).replace("'", "''");

                String query = "INSERT OR REPLACE " +
                        "INTO IncidenciaParte " +
                        "(idTarea,idGremio,tipo,observaciones) " +
                        "VALUES(" + Comun.tarea.getIdTarea() + "," + g.getIdGremio() + "," + g.getTipo() + ",'" + observaciones + "')";

                myDbHelper.ejecutaActualizacion(query);

            }
            // Without the successful mark, endTransaction would roll back every insert made in the
            // loop.
            myDbHelper.db.setTransactionSuccessful();
            myDbHelper.db.endTransaction();

            myDbHelper.close();

            return "OK";
        }

        @Override
        protected void onPostExecute(final String result) {
            //Siguiente parte de la validación
            if (Comun.modoAplicacion.equals("Reparaciones")&&Comun.tarea.getServicio().getCompania()==null) {
                // Partes de reparaciónes mandarlo a CobroActivity
                Intent cobro = new Intent(getApplicationContext(), CobroActivity.class);
                startActivityForResult(cobro, Comun.REQ_FIN_TRABAJO);
            } else if (Comun.tarea.getRevision() == 1) {
                // For a revision task, the first OK saves the tipo 1 picks and reloads the list
                // with tipo 0 gremios. The second OK saves those and opens FinTrabajoActivity.
                if (incidenciaHecha) {
                    Intent i = new Intent(getApplicationContext(), FinTrabajoActivity.class);
                    startActivityForResult(i, Comun.REQ_FIN_TRABAJO);
                } else {
                    //Recargar la lista con los gremios de incidencias
                    incidenciaHecha = true;
                    cargaGremios(0);
                    txtGremios.setText(getResources().getString(R.string.incidencias));
                }
            } else {
                Intent i = new Intent(getApplicationContext(), FinTrabajoActivity.class);
                startActivityForResult(i, Comun.REQ_FIN_TRABAJO);
            }

            if (!result.equals("OK")) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
            if (dialog3.isShowing()) {
                dialog3.dismiss();
            }
        }
    }

}
