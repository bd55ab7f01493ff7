package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.ClienteAdapter;
import es.landezo.gservicios.entities.Cliente;
import es.landezo.gservicios.entities.ListaClientesResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class BuscaClientesActivity extends AppCompatActivity {

	EditText txtCondicion;

	private ListView lv;
	private ProgressDialog dialog;

	/**
	 * Holds the list the adapter shows, so a tapped row's position indexes straight into it. It
	 * stays empty until a search succeeds.
	 */
	private List<Cliente> clientes = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_busca_clientes);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			// Vista personalizada con título, sin icono.
			actionBar.setCustomView(R.layout.menu_busca_clientes);
			int optionsDisplay = ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE;
			actionBar.setDisplayOptions(optionsDisplay);
		}

		// The search field and icon sit in the custom action-bar view set above, so they are
		// looked up there rather than in the activity layout.
		txtCondicion = actionBar.getCustomView().findViewById(R.id.txtBuscaClientesCondicion);
		txtCondicion.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a query; returning false for other
				// actions leaves their default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Sends the typed text and the gremio id from the launching intent. The task
					// parses that id as an integer, so the extra must hold digits.
					new LlenaClientesTask().execute(new String[]{txtCondicion.getText().toString(), getIntent().getStringExtra("idGremio")});
					return true;
				}
				return false;
			}
		});

		lv = findViewById(R.id.lvBuscaClientes);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reuses the launching intent as the result, so its original extras travel back
				// with the chosen id.
				Intent data = getIntent();
				data.putExtra("condicionClientes", clientes.get(position).getIdCliente());
				setResult(RESULT_OK, data);
				finish();
		    }
		});

		ImageView btnBuscar = actionBar.getCustomView().findViewById(R.id.btnBuscaClientesBuscar);
		btnBuscar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LlenaClientesTask().execute(new String[]{txtCondicion.getText().toString(), getIntent().getStringExtra("idGremio") });
			}
		});

		Button btnTodos = findViewById(R.id.btnBuscaClientesTodos);
		btnTodos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = getIntent();
				// Uses the same key as a row tap but carries the raw search text instead of a
				// client id, so the caller gets either form.
				data.putExtra("condicionClientes", txtCondicion.getText().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The search task may still be showing its dialog when the activity is destroyed.
		if (dialog != null)
			if (dialog.isShowing())
				dialog.dismiss();
	}

	//TAREAS EN SEGUNDO PLANO
	private class LlenaClientesTask extends AsyncTask<String, Void, ListaClientesResponse> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(BuscaClientesActivity.this);
			dialog.setMessage("Buscando clientes...");
			dialog.show();
		}

		@Override
		protected ListaClientesResponse doInBackground(String... textos) {

			// Builds the suffix that CallRest.get appends after the credentials, so it starts with
			// "&". For example, text "ana" and gremio "3" give "&cliente=ana&gremio=3".
			String parametros = "&cliente=" + URLEncoder.encode(textos[0]) + "&gremio="
					+ Integer.parseInt(URLEncoder.encode(textos[1]));

			return CallRest.get(Comun.urlws, "listaclientes", Comun.usuario,
					Comun.password, parametros, ListaClientesResponse.class);
		}

		@Override
		protected void onPostExecute(ListaClientesResponse lista) {

			String mensaje = "";

			if (lista != null) {
				// Id 1 marks success. Any other id shows the server's message and leaves the
				// previous results on screen.
				if (lista.getRespuesta().getId() == 1) {
					// A null list keeps the old adapter, while an empty list replaces it with an
					// empty one; both cases show "Sin Resultados".
					if (lista.getClientes() == null) {
						Toast.makeText(getApplicationContext(), "Sin Resultados",
								Toast.LENGTH_SHORT).show();
					} else {
						clientes = lista.getClientes();
						lv.setAdapter(new ClienteAdapter(BuscaClientesActivity.this, clientes));
						if (clientes.size() == 0) {
							Toast.makeText(getApplicationContext(), "Sin Resultados",
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					mensaje = lista.getRespuesta().getMensaje();
				}
			} else {
				mensaje = "Error al cargar clientes";
			}

			if (!mensaje.equals("")) {
				Toast.makeText(getApplicationContext(), mensaje,
						Toast.LENGTH_SHORT).show();
			}

			if (dialog.isShowing())
				dialog.dismiss();
		}

	}

}
