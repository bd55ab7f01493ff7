/*
 * Lists the documentation photos of the active task Comun.tarea, fetched from the "listafotos" web
 * service on a background task and shown through DocumentacionAdapter. Tapping a row opens
 * VerFotoActivity with that photo's path. When it returns RESULT_OK, or when the refresh menu item
 * is chosen, the list is loaded again. A failed call, an error response or an empty list shows a
 * toast and closes the screen.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.DocumentacionAdapter;
import es.landezo.gservicios.entities.Foto;
import es.landezo.gservicios.entities.ListaFotosResponse;

import java.net.URLEncoder;
import java.util.List;

public class DocumentacionActivity extends AppCompatActivity {
    private ListView lv;
    /**
     * Set only by a successful load in onPostExecute and null until then, which is why goVerFoto
     * checks it before indexing.
     */
    private List<Foto> fotos;

    private final int RECARGAR_REQ = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documentacion);

        // loadActivity assigns lv before the listener is attached. When there is no active task it
        // calls finish, but lv is already found, so attaching the listener still works.
        loadActivity();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                goVerFoto(i);
            }
        });

    }

    private void loadActivity() {
        lv = findViewById(R.id.lvDocumentacion);
        if (Comun.tarea != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setIcon(R.drawable.ic_launcher);
                actionBar.setTitle(getResources().getString(R.string.documentacion));
            }
            new CargarListaDocumentacion().execute(String.valueOf(Comun.tarea.getIdTarea()));
        } else {
            Toast.makeText(getApplicationContext(), "No hay tarea activa", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void goVerFoto(int i) {
        String errorMensaje = "";

        if (fotos != null && !fotos.isEmpty()) {
            // The clicked position indexes the same list the adapter was built from, so it stays
            // in range while both come from the same load.
            Foto foto = fotos.get(i);
            if (foto != null) {
                Intent intent = new Intent(this, VerFotoActivity.class);
                intent.putExtra("url", foto.getPathFoto());
                startActivityForResult(intent, RECARGAR_REQ);
            } else
                errorMensaje = "La foto no existe";
        } else
            errorMensaje = "No hay fotos";

        if (!errorMensaje.isEmpty()) {
            Toast.makeText(getApplicationContext(), errorMensaje, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RECARGAR_REQ) {
            if (resultCode == RESULT_OK) {
                // Reloading replaces both fotos and the adapter on success, so rows changed in the
                // photo viewer show up.
                new CargarListaDocumentacion().execute(String.valueOf(Comun.tarea.getIdTarea()));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_documentacion, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == R.id.actualizarFotos) {
            new CargarListaDocumentacion().execute(String.valueOf(Comun.tarea.getIdTarea()));
            ret = true;
        }
        return ret;
    }

    private class CargarListaDocumentacion extends AsyncTask<String, Void, ListaFotosResponse> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(DocumentacionActivity.this);
            dialog.setMessage("Cargando documentación...");
            dialog.show();
        }

        @Override
        protected ListaFotosResponse doInBackground(String... strings) {
            String paramsUrl = "";

            // The task id is URL-encoded and then parsed back to an int. For "42" this yields
            // "&tarea=42"; a non-numeric string would throw NumberFormatException on the
            // background thread.
            paramsUrl += "&tarea=" + Integer.parseInt(URLEncoder.encode(strings[0]));

            return CallRest.get(Comun.urlws,
                    "listafotos",
                    Comun.usuario,
                    Comun.password,
                    paramsUrl,
                    ListaFotosResponse.class);
        }

        @Override
        protected void onPostExecute(ListaFotosResponse listaFotosResponse) {
            // This default remains when the response id is 1 but the list is null or empty, so a
            // task without photos also shows a toast and closes.
            String error = "Tarea sin documentación";

            if (listaFotosResponse != null) {
                if (listaFotosResponse.getRespuesta().getId() == 1) {
                    if (listaFotosResponse.getFotos() != null && !listaFotosResponse.getFotos().isEmpty()) {
                        fotos = listaFotosResponse.getFotos();
                        lv.setAdapter(new DocumentacionAdapter(getApplicationContext(), fotos));

                        error = "";
                    }
                } else
                    error = listaFotosResponse.getRespuesta().getMensaje();
            } else
                error = "Error al cargar documentación";

            // Any error closes the activity, including a failed reload after returning from the
            // photo viewer.
            if (!error.isEmpty()) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                finish();
            }

            // finish does not destroy the activity at once, so the dialog is still dismissed after
            // a failure.
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }
}
