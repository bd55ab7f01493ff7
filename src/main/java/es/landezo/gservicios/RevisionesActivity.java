/*
 * The list comes from a single listarevisiones call that LlenaRevisionesTask makes when the screen
 * is created. Until a reply with id 1 arrives there is no adapter, so typing does nothing and the
 * empty view shows. tipo defaults to 1 when the extra is missing, and any value other than 2 gets
 * the revision titles.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.RevisionAdapter;
import es.landezo.gservicios.entities.ListaRevisionesResponse;
import es.landezo.gservicios.entities.Revision;

import java.util.ArrayList;

/**
 * Lists the operator's revisions (tipo 1) or budgets (tipo 2), filtered as the user types. A tap
 * sets Comun.revision and opens its detail with the same tipo.
 */
public class RevisionesActivity extends AppCompatActivity {

	/**
	 * Passed unchanged to the web call and to the detail screen; only the value 2 switches the
	 * texts to budgets.
	 */
	private int tipo;
	private ListView lv;
	private EditText txtBuscar;
	/**
	 * Null until a successful load; both the filter listener and the item click rely on it.
	 */
	private RevisionAdapter adapter;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_revisiones);

		tipo = getIntent().getIntExtra("tipo", 1);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(tipo == 2 ? R.string.title_activity_presupuestos : R.string.title_activity_revisiones));
		}

		lv = findViewById(R.id.lvRevisiones);
		// The empty label shows while there is no adapter and after a load that returns no items.
		lv.setEmptyView(findViewById(R.id.lblRevisionesSinDatos));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				// Read from the adapter, so it follows whatever the adapter currently holds.
				Comun.revision = (Revision) adapter.getItem(pos);
				Intent i = new Intent(RevisionesActivity.this, DetalleRevisionActivity.class);
				i.putExtra("tipo", tipo);
				startActivity(i);
			}
		});

		txtBuscar = findViewById(R.id.txtRevisionesBuscar);
		txtBuscar.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text typed before the load finishes is not applied when the list arrives,
				// because the adapter is created without a filter.
				if (adapter != null)
					adapter.filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		new LlenaRevisionesTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}

	private class LlenaRevisionesTask extends AsyncTask<Void, Void, ListaRevisionesResponse> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(RevisionesActivity.this);
			dialog.setMessage(tipo == 2 ? "Cargando presupuestos..." : "Cargando revisiones...");
			dialog.show();
		}

		@Override
		protected ListaRevisionesResponse doInBackground(Void... params) {
			// Example: operator 12 and tipo 2 give "&operario=12&tipo=2".
			String parametros = "&operario=" + Comun.operario.getIdoperario() + "&tipo=" + tipo;
			return CallRest.get(Comun.urlws, "listarevisiones", Comun.usuario, Comun.password, parametros, ListaRevisionesResponse.class);
		}

		@Override
		protected void onPostExecute(ListaRevisionesResponse res) {
			String mensaje = "";
			if (res != null) {
				// A respuesta id of 1 means success; a null revision list becomes an empty one, so
				// the adapter never receives null.
				if (res.getRespuesta().getId() == 1) {
					adapter = new RevisionAdapter(RevisionesActivity.this,
							res.getRevisiones() != null ? res.getRevisiones() : new ArrayList<Revision>());
					lv.setAdapter(adapter);
				} else {
					// The server's text is shown as it is; if it is empty, no toast appears.
					mensaje = res.getRespuesta().getMensaje();
				}
			} else {
				mensaje = "Error al cargar los datos";
			}
			if (!mensaje.equals("")) Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();

			if (dialog.isShowing()) dialog.dismiss();
		}
	}
}
