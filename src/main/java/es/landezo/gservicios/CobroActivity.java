/*
 * Shows the billing summary for the current task and records the payment. On start,
 * LlenaLineasTask reads the task's LineaParte rows from the local database, builds them into a
 * Parte shown in the list, and fills in base, 21% tax and total. The menu's finish action sends
 * the task id and the amount typed in txtCobrar to "grabacobroparte". On success it opens
 * FinTrabajoActivity, and when that returns REQ_OK this activity passes the same code back and
 * closes. Each task owns its own progress dialog field, and onDestroy dismisses both.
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

import es.landezo.gservicios.adapters.LineaParteAdapter;
import es.landezo.gservicios.entities.Linea;
import es.landezo.gservicios.entities.Parte;
import es.landezo.gservicios.entities.Respuesta;
import es.landezo.gservicios.entities.Tarifa;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CobroActivity extends AppCompatActivity {

	private ListView lv;
	/**
	 * Opened and closed by LlenaLineasTask for its single query.
	 */
	ConexionBD bd;
	private Parte parte;
	private ProgressDialog dialog;
	private ProgressDialog dialog2;

	private TextView lblBase;
	private TextView lblCuota;
	private TextView lblExento;
	private TextView lblTotal;
	private EditText txtCobrar;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.terminar_trabajo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.terminarTrabajo :
			// Sends the current task id and the field's text as typed, URL-encoded. After a load
			// with no lines, that text is "0".
			new GrabaCobroTask().execute(new String[]{String.valueOf(Comun.tarea.getIdTarea()), txtCobrar.getText().toString()});
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cobro);

		// Título e icono de la barra de acción
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(R.string.cobros));
		}

		lv = findViewById(R.id.lvCobro);
		lblBase = findViewById(R.id.lblCobroBase);
		lblCuota = findViewById(R.id.lblCobroCuota);
		lblExento = findViewById(R.id.lblCobroExento);
		lblTotal = findViewById(R.id.lblCobroTotal);
		txtCobrar = findViewById(R.id.txtCobroCobrado);

		bd = new ConexionBD(getApplicationContext());

		new LlenaLineasTask().execute();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (dialog != null)
			if (dialog.isShowing())
				dialog.dismiss();

		if (dialog2 != null)
			if (dialog2.isShowing())
				dialog2.dismiss();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case Comun.REQ_FIN_TRABAJO:
			// Only a REQ_OK from the finish screen closes this one, passing the same code to its
			// own caller; any other result leaves the user here.
			if (resultCode==Comun.REQ_OK) {
				setResult(Comun.REQ_OK);
				finish();
			}
			break;
		default: break;
		}
	}

	private void refrescaLista(List<Linea> lineas) {
		lv.setAdapter(new LineaParteAdapter(this, lineas));
	}
	
	//TAREAS EN SEGUNDO PLANO
	private class GrabaCobroTask extends AsyncTask<String, Void, Respuesta> {

		@Override
		protected void onPreExecute() {
			dialog2 = new ProgressDialog(CobroActivity.this);
			dialog2.setMessage("Grabando cobro...");
			dialog2.show();
		}

		@Override
		protected Respuesta doInBackground(String... textos) {

			String parametros = "&tarea=" + URLEncoder.encode(textos[0]) + 
					"&importe=" + URLEncoder.encode(textos[1]);

			return CallRest.get(Comun.urlws, "grabacobroparte", Comun.usuario, Comun.password, parametros, Respuesta.class);
		}
		
		@Override
		protected void onPostExecute(Respuesta respuesta) {
			String mensaje = "";

			// Success is id 1, which leaves the message empty. A null response or any other id
			// shows a toast and keeps the user on this screen.
			if (respuesta != null) {
				if (respuesta.getId() == 1) {
					
				} else {
					mensaje = "Error:" + respuesta.getMensaje();
				}
			} else {
				mensaje = "Error al grabar cobro";
			}

			if (mensaje.equals("")) {
				Intent intent = new Intent(getApplicationContext(), FinTrabajoActivity.class);
				startActivityForResult(intent, Comun.REQ_FIN_TRABAJO);
			} else {
				Toast.makeText(getApplicationContext(), mensaje,
						Toast.LENGTH_SHORT).show();
			}

			if (dialog2.isShowing())
				dialog2.dismiss();
		}

	}
	
	private class LlenaLineasTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(CobroActivity.this);
			dialog.setMessage("Cargando documento...");
			dialog.show();
		}

		@Override
		protected Cursor doInBackground(Void... voids) {
			bd.openDataBase();
			// Comun.tarea must be set before this activity starts, since both this query and the
			// save read its id.
			return bd.ejecutaConsulta("SELECT * FROM LineaParte WHERE idTarea = " + Comun.tarea.getIdTarea());
		}

		@Override
		protected void onPostExecute(Cursor c) {
			parte = new Parte();
			Linea linea;
			Tarifa tarifa;
			List<Linea> lineas;
			double importe;
			String mensaje = "";
			importe = 0;
			
			// An empty cursor leaves the list without an adapter, sets every label and the amount
			// field to "0", and shows "Sin líneas".
			if (c.moveToFirst()) {
				lineas = new ArrayList<Linea>();
				// Recorremos el cursor hasta que no haya más registros
				do {
					linea = new Linea();
					tarifa = new Tarifa();

					tarifa.setTipotarifa(c.getInt(c.getColumnIndex("tipoTarifa")));
					tarifa.setIdTarifa(c.getInt(c.getColumnIndex("idTarifa")));
					tarifa.setImporte(c.getDouble(c.getColumnIndex("importe")));
					tarifa.setDescripcion(c.getString(c.getColumnIndex("descripcion")));

					linea.setUnidades(c.getFloat(c.getColumnIndex("unidades")));
					linea.setTarifa(tarifa);

					lineas.add(linea);

					// Adds price times units for each row to get the pre-tax base. For example,
					// rows 10.5×2 and 4×1 give 25.
					importe += c.getFloat(c.getColumnIndex("importe")) * c.getFloat(c.getColumnIndex("unidades"));
				} while (c.moveToNext());
				
				parte.setLinea(lineas);
			} else {
				parte.setLinea(new ArrayList<Linea>());
				mensaje = "Sin líneas";
			}
			
			if (!mensaje.equals("")) {
				lblBase.setText("0");
				lblCuota.setText("0");
				lblExento.setText("0");
				lblTotal.setText("0");
				txtCobrar.setText("0");
				Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
			} else {
				refrescaLista(parte.getLinea());
				// Tax is a fixed 21% of the base, and the exempt amount is always shown as 0.
				double cuota = importe * 0.21;
				// Casting the rounded long to double makes the division fractional. A base of 25
				// gives cuota 5.25 and total 30.25, whereas without the cast 3025/100 would
				// truncate to 30.
				lblBase.setText(String.valueOf((double) Math.round((importe) * 100) / 100));
				lblCuota.setText(String.valueOf((double) Math.round((cuota) * 100) / 100));
				lblExento.setText("0");
				lblTotal.setText(String.valueOf((double) Math.round((importe + cuota) * 100) / 100));
			}
			
			if (dialog.isShowing())
				dialog.dismiss();
			
			// The connection and cursor are both released once the rows are read, so each load
			// opens the database again.
			bd.close();
			c.close();
		}

	}
	
}
