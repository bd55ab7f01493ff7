/*
 * Lets the user build the lines of a work report for the task in Comun.tarea, stored in the local
 * LineaParte table. onCreate wires the views and, when a task is set, loads its saved lines with
 * LlenaLineasTask. The options menu opens a tariff picker, which hands back its choice through the
 * static Comun.tarifa. onActivityResult shows that choice and, for serialized items, loads serial
 * numbers. The add button either saves a line directly or first checks the chosen serial with the
 * web service. Every task that changes the in-memory parte calls refrescaLista so the list shows
 * it.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import es.landezo.fragments.DialogoObservaciones;
import es.landezo.gservicios.adapters.LineaParteAdapter;
import es.landezo.gservicios.adapters.NumeroSerieSpinnerAdapter;
import es.landezo.gservicios.entities.Linea;
import es.landezo.gservicios.entities.Parte;
import es.landezo.gservicios.entities.Respuesta;
import es.landezo.gservicios.entities.Tarifa;
import es.landezo.gservicios.entities.listaNumeroSerieResponse;

import java.net.URLEncoder;
import java.util.ArrayList;

import lr.utiles.Matematicas;

public class ParteTrabajoActivity extends AppCompatActivity {

	private TextView lblTarifaSeleccionada;
	private EditText txtCantidad;
	private ImageButton btnObservaciones;
	private Parte parte;
	private ListView lv;
	/**
	 * Last serial list fetched by LlenaNumeroSerieTask; the spinner listener indexes it by
	 * position, so it must be the same list given to the spinner adapter.
	 */
	private listaNumeroSerieResponse listaSerie;
	private Spinner spSerie;
	private LinearLayout lytSerie;
	/**
	 * Serial chosen in the spinner; SerieArticuloTask sends it to the web service and also writes
	 * it to the serie column.
	 */
	private String serie;
	/**
	 * Quantity parsed on each add click; the save tasks read this field when they run, so a line
	 * always carries the value from the latest click.
	 */
	private double unidades = 0;
	protected static final int CONTEXTMENU_DELETEITEM = 0;
	/**
	 * List position picked in the context menu; BorraLineaTask uses it both for the line id it
	 * deletes and for the in-memory removal. It stays -1 until a line is picked.
	 */
	private int indiceLinea = -1;

	/**
	 * Each progress dialog belongs to one task, and dialog is shared by LlenaNumeroSerieTask and
	 * LlenaLineasTask; onDestroy closes any that are still showing.
	 */
	private ProgressDialog dialog;
	private ProgressDialog dialog2;
	private ProgressDialog dialog3;
	private ProgressDialog dialog4;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_parte_trabajo, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both menu items use request code 1; onActivityResult ignores the request code and reacts
		// only to resultCode and Comun.tarifa.
		boolean handled = false;
		int idItem = item.getItemId();
		if (idItem == R.id.buscarArticulo) {
			Intent i = new Intent(getApplicationContext(), SeleccionTarifaActivity.class);
			startActivityForResult(i, 1);
			handled = true;
		} else if (idItem == R.id.articuloManual) {
			Intent i = new Intent(getApplicationContext(), TarifaManualActivity.class);
			startActivityForResult(i, 1);
			handled = true;
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_parte_trabajo);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayShowHomeEnabled(true);
			supportActionBar.setIcon(R.drawable.ic_launcher);
			supportActionBar.setTitle(getResources().getString(R.string.title_activity_parte_trabajo));
		}

		// Starts with an empty list so the adapter set below has data before LlenaLineasTask
		// replaces parte.
		parte = new Parte();
		parte.setLinea(new ArrayList<Linea>());

		lblTarifaSeleccionada = findViewById(R.id.lblParteTrabajoTarifaSeleccionada);

		txtCantidad = findViewById(R.id.txtParteTrabajoCantidad);

		btnObservaciones = findViewById(R.id.btnParteTrabajoObservaciones);
		lv = findViewById(R.id.lvParteTrabajoLineas);
		lv.setEmptyView(findViewById(R.id.lblParteTrabajoSinLineas));
		spSerie = findViewById(R.id.spParteTrabajoSerie);
		lytSerie = findViewById(R.id.lytParteTrabajoSerie);

		btnObservaciones.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentManager f = ParteTrabajoActivity.this.getSupportFragmentManager();
				// The notes dialog is keyed by the current task id, read from Comun.tarea at click
				// time.
				DialogoObservaciones dialogoObservaciones = DialogoObservaciones.newInstance(Comun.tarea.getIdTarea());
				dialogoObservaciones.show(f, "tagObservaciones");
			}
		});

		spSerie.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into listaSerie, which matches the items of the
				// NumeroSerieSpinnerAdapter built from it.
				serie = listaSerie.getSerie().get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// nada que hacer
			}
		});

		Button btnAdd = findViewById(R.id.btnParteTrabajoAdd);

		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Any parse failure, such as an empty field or "abc", counts as 0, and a 0
					// quantity saves nothing; "2.5" gives 2.5.
					unidades = Double.valueOf(txtCantidad.getText().toString());
				} catch (Exception ex) {
					unidades = 0;
				}

				if (unidades != 0) {
					if (Comun.tarifa != null) {
						// Los articulos seriados tienen un control de tipo 4
						// o 5.
						if (Comun.tarifa.getTipoControl() == 4 || Comun.tarifa.getTipoControl() == 5) {
							// Serialized items save only while the serial area is visible, which
							// onActivityResult turns on for control types 4 and 5.
							if (lytSerie.getVisibility() == View.VISIBLE) {
								if (Comun.modoAplicacion.equals("Ascensores")) {
									// In Ascensores mode, going over stock only shows a warning
									// and the check still runs; with stock 3 and quantity 5 the
									// toast appears and the serial is then verified.
									if (unidades > Comun.tarifa.getStock()) {
										Toast.makeText(getApplicationContext(), "¡Stock insuficiente!",
												Toast.LENGTH_SHORT).show();
									}

									new SerieArticuloTask().execute(serie);
								} else {
									new SerieArticuloTask().execute(serie);
								}
							}
						} else {
							if (Comun.modoAplicacion.equals("Ascensores")) {
								if (unidades > Comun.tarifa.getStock()) {
									Toast.makeText(getApplicationContext(), "¡Stock insuficiente!", Toast.LENGTH_SHORT)
											.show();
								}
							}

							// Items without serial control skip the web check and go straight to
							// the local insert.
							new GrabaLineaTask().execute();
						}
					}
				}
			}
		});

		// Label wording depends on the mode; a null mode keeps the layout's default text.
		if (Comun.modoAplicacion != null) {
			if (Comun.modoAplicacion.equals("Ascensores") || Comun.modoAplicacion.equals("Acosol")) {
				lblTarifaSeleccionada.setText(R.string.sinArticuloSeleccionado);
			} else {
				lblTarifaSeleccionada.setText(R.string.sinTarifaSeleccionada);
			}

		}
		lv.setAdapter(new LineaParteAdapter(this, parte.getLinea()));

		// The only menu entry uses CONTEXTMENU_DELETEITEM, which onContextItemSelected matches.
		lv.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("Líneas");
				menu.add(0, ParteTrabajoActivity.CONTEXTMENU_DELETEITEM, 0, "Borrar línea");
			}
		});

		if (Comun.tarea != null) {
			new LlenaLineasTask().execute();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The adapter is built from parte.getLinea(), so the adapter position is also the index in
		// that list.
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case CONTEXTMENU_DELETEITEM:
			indiceLinea = menuInfo.position;
			new BorraLineaTask().execute();
			refrescaLista();

			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		if (dialog2 != null) {
			if (dialog2.isShowing()) {
				dialog2.dismiss();
			}
		}

		if (dialog3 != null) {
			if (dialog3.isShowing()) {
				dialog3.dismiss();
			}
		}

		if (dialog4 != null) {
			if (dialog4.isShowing()) {
				dialog4.dismiss();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker activities leave their choice in Comun.tarifa; a tariff present takes
		// precedence over resultCode 3.
		if (Comun.tarifa != null) {
			lblTarifaSeleccionada.setText(Comun.tarifa.getDescripcion());

			// Los artículos seriados tienen un control de tipo 4 o 5.
			if (Comun.tarifa.getTipoControl() == 4 || Comun.tarifa.getTipoControl() == 5) {
				lytSerie.setVisibility(View.VISIBLE);
				// Only resultCode 2 loads serials; it fixes the quantity at 1 and locks the field
				// so the add check (unidades != 0) passes.
				if (resultCode == 2) {
					txtCantidad.setText("1"); // es necesario poner dicho
												// valor para pasar la
												// validación
					txtCantidad.setFocusable(false);

					// Arguments are the task id then the tariff id, read as arg0[0] and arg0[1] by
					// the task.
					new LlenaNumeroSerieTask().execute(new String[] { String.valueOf(Comun.tarea.getIdTarea()),
							String.valueOf(Comun.tarifa.getIdTarifa()) });
				}
			} else {
				txtCantidad.setText("");
				txtCantidad.setFocusableInTouchMode(true);
				txtCantidad.setFocusable(true);
				lytSerie.setVisibility(View.GONE);
			}
		} else if (resultCode == 3) {
			lblTarifaSeleccionada.setText("Sin artículo seleccionado");
			lytSerie.setVisibility(View.GONE);
			txtCantidad.setText("");
			txtCantidad.setFocusableInTouchMode(true);
			txtCantidad.setFocusable(true);
			Toast.makeText(getApplicationContext(), "No se ha encontrado ningún artículo", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Deletes the chosen line from LineaParte inside a transaction. doInBackground always returns
	 * "", so onPostExecute removes the line from the list, clears the selected tariff and resets
	 * the form.
	 */
	private class BorraLineaTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog3 = new ProgressDialog(ParteTrabajoActivity.this);
			dialog3.setMessage("Borrando línea...");
			dialog3.show();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String id = "";

			ConexionBD cx = new ConexionBD(getApplicationContext());
			cx.openDataBase();
			cx.db.beginTransaction();
			// The line id comes from the in-memory list at indiceLinea, so that list and the table
			// must stay aligned.
			cx.ejecutaActualizacion("delete from LineaParte where idTarea=" + Comun.tarea.getIdTarea() + " and linea="
					+ parte.getLinea().get(indiceLinea).getIdlinea());

			cx.db.setTransactionSuccessful();
			cx.db.endTransaction();
			cx.close();

			return id;
		}

		@Override
		protected void onPostExecute(String mensaje) {
			if (mensaje.equals("")) {
				// Removed by index after the row is gone, keeping list positions equal to adapter
				// positions.
				parte.getLinea().remove(indiceLinea);
				Comun.tarifa = null;
				if (Comun.modoAplicacion.equals("Ascensores") || Comun.modoAplicacion.equals("Acosol")) {
					lblTarifaSeleccionada.setText(R.string.sinArticuloSeleccionado);
				} else {
					lblTarifaSeleccionada.setText(R.string.sinTarifaSeleccionada);
				}

				txtCantidad.setText("");
				refrescaLista();
			} else {
				Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
			}

			if (dialog3.isShowing()) {
				dialog3.dismiss();
			}
		}
	}

	/**
	 * Inserts a line for Comun.tarea and Comun.tarifa with an empty serial. It returns the new
	 * line number as text when ejecutaActualizacion returns 0 and "" otherwise; onPostExecute
	 * treats "" as failure.
	 */
	private class GrabaLineaTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			dialog2 = new ProgressDialog(ParteTrabajoActivity.this);
			dialog2.setMessage("Grabando línea...");
			dialog2.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String id = "";

			int numLinea = 1;
			ConexionBD cx = new ConexionBD(getApplicationContext());
			cx.openDataBase();
			cx.db.beginTransaction();

			Cursor c1;

			c1 = cx.ejecutaConsulta("SELECT max(ifnull(linea,0))+1 from LineaParte");
			while (c1.moveToNext()) {
				numLinea = c1.getInt(0);
			}
			c1.close();

			if (Comun.tarea != null && Comun.tarifa != null) {
				// Single quotes in the description are doubled to keep it inside the SQL literal,
				// so 2' tube becomes 2'' tube; the price is rounded to two decimals.
				int x = cx.ejecutaActualizacion(
						"INSERT OR REPLACE INTO LineaParte (idTarea,linea,idTarifa,unidades,descripcion,importe,tipoTarifa,serie) VALUES("
								+ Comun.tarea.getIdTarea() + "," + numLinea + "," + Comun.tarifa.getIdTarifa() + ","
								+ unidades + ",'" + String.valueOf(Comun.tarifa.getDescripcion()).replace("'", "''") + "',"
								+ Matematicas.redondea(Comun.tarifa.getImporte(), 2) + ","
								+ Comun.tarifa.getTipotarifa() + ",'" + "" + "')");

				if (x == 0) {
					id = String.valueOf(numLinea);
				}
			}

			cx.db.setTransactionSuccessful();
			cx.db.endTransaction();
			cx.close();

			return id;
		}

		@Override
		protected void onPostExecute(String mensaje) {
			if (dialog2.isShowing()) {
				dialog2.dismiss();
			}

			// The in-memory line gets the same number that was stored, so a later delete targets
			// the matching row.
			if (!mensaje.equals("")) {
				Linea l = new Linea();
				l.setTarifa(Comun.tarifa);
				l.setUnidades(unidades);
				l.setIdlinea(Integer.parseInt(mensaje));
				parte.getLinea().add(l);
				Comun.tarifa = null;
				lblTarifaSeleccionada.setText("Sin tarifa seleccionada");
				txtCantidad.setText("");
				refrescaLista();
			} else {
				Toast.makeText(getApplicationContext(), "No se ha podido añadir la línea", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fetches the serial numbers for a task and an article from the listanumerosserie web service.
	 * On a reply with id 1 it stores the list and fills the spinner; otherwise it shows the server
	 * message or a load error.
	 */
	private class LlenaNumeroSerieTask extends AsyncTask<String, Void, listaNumeroSerieResponse> {
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ParteTrabajoActivity.this);
			dialog.setMessage("Cargando números de serie...");
			dialog.show();
		}

		@Override
		protected listaNumeroSerieResponse doInBackground(String... arg0) {
			String parametros = "";
			// Each value is URL-encoded with the one-argument URLEncoder.encode, which uses the
			// platform default charset.
			parametros += "&tarea=" + URLEncoder.encode(String.valueOf(arg0[0]));
			parametros += "&articulo=" + URLEncoder.encode(String.valueOf(arg0[1]));

			return CallRest.get(Comun.urlws, "listanumerosserie",
					Comun.usuario, Comun.password, parametros, listaNumeroSerieResponse.class);
		}

		@Override
		protected void onPostExecute(listaNumeroSerieResponse l) {
			String validacion = "";
			if (l != null) {
				// A Respuesta id of 1 is the only success case; any other id carries a message to
				// show.
				if (l.getRespuesta().getId() == 1) {
					listaSerie = l;

					spSerie.setAdapter(
							new NumeroSerieSpinnerAdapter(getApplicationContext(), listaSerie.getSerie()));
				} else {
					validacion = l.getRespuesta().getMensaje();
				}
			} else {
				validacion = "Error al cargar números de serie";
			}

			if (!validacion.equals("")) {
				Toast.makeText(getApplicationContext(), validacion, Toast.LENGTH_LONG).show();
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Asks the seriearticulo web service whether the chosen serial fits the article, sending the
	 * tariff code rather than its id. A null reply or an id other than 1 stops with a toast.
	 * Otherwise onPostExecute inserts the line on the UI thread, numbered the same way as in
	 * GrabaLineaTask, and stores the serial.
	 */
	private class SerieArticuloTask extends AsyncTask<String, Void, Respuesta> {
		@Override
		public void onPreExecute() {
			dialog4 = new ProgressDialog(ParteTrabajoActivity.this);
			dialog4.setMessage("Comprobando serie...");
			dialog4.show();
		}

		@Override
		protected Respuesta doInBackground(String... arg0) {
			String parametros = "";
			parametros += "&tarea=" + URLEncoder.encode(String.valueOf(Comun.tarea.getIdTarea()));
			parametros += "&articulo=" + URLEncoder.encode(String.valueOf(Comun.tarifa.getCodigo()));
			parametros += "&serie=" + URLEncoder.encode(String.valueOf(arg0[0]));

			return CallRest.get(Comun.urlws, "seriearticulo", Comun.usuario, Comun.password,
					parametros, Respuesta.class);
		}

		@Override
		protected void onPostExecute(Respuesta mensaje) {
			String men = "";
			if (mensaje != null) {
				if (mensaje.getId() != 1) {
					men = mensaje.getMensaje();
				}
			} else {
				men = "Error al comprobar la serie";
			}

			if (!men.equals("")) {
				Toast.makeText(getApplicationContext(), men, Toast.LENGTH_LONG).show();
			} else {
				int numLinea = 1;
				ConexionBD cx = new ConexionBD(getApplicationContext());
				cx.openDataBase();
				cx.db.beginTransaction();

				Cursor c1;

				// Same numbering as GrabaLineaTask: the highest line in the whole table plus one.
				c1 = cx.ejecutaConsulta("SELECT max(ifnull(linea,0))+1 from LineaParte");
				while (c1.moveToNext()) {
					numLinea = c1.getInt(0);
				}
				c1.close();

				cx.ejecutaActualizacion(
						"INSERT OR REPLACE INTO LineaParte (idTarea,linea,idTarifa,unidades,descripcion,importe,tipoTarifa,serie) VALUES("
								+ Comun.tarea.getIdTarea() + "," + numLinea + "," + Comun.tarifa.getIdTarifa() + ","
								+ unidades + ",'" + String.valueOf(Comun.tarifa.getDescripcion()).replace("'", "''") + "',"
								+ Matematicas.redondea(Comun.tarifa.getImporte(), 2) + ","
								+ Comun.tarifa.getTipotarifa() + ",'" + String.valueOf(serie).replace("'", "''") + "')");

				cx.db.setTransactionSuccessful();
				cx.db.endTransaction();
				cx.close();

				// Set to the new line number once the insert has run, so the check below passes.
				men = String.valueOf(numLinea);

				if (!men.equals("")) {
					Linea l = new Linea();
					l.setTarifa(Comun.tarifa);
					l.setUnidades(unidades);
					l.setIdlinea(numLinea);
					parte.getLinea().add(l);
					Comun.tarifa = null;
					lblTarifaSeleccionada.setText("Sin tarifa seleccionada");
					// Makes the quantity field focusable again after the serial flow, in which
					// onActivityResult locked it.
					txtCantidad.setFocusable(true);
					txtCantidad.setFocusableInTouchMode(true);
					lytSerie.setVisibility(View.GONE);
					txtCantidad.setText("");
					refrescaLista();
				}
			}

			if (dialog4.isShowing()) {
				dialog4.dismiss();
			}
		}
	}

	/**
	 * Rebuilds parte from the LineaParte rows of the current task, making a Tarifa for each row
	 * that holds its id, description, price and tariff type. The quantity and price are read with
	 * getFloat. The task always reports "", so onPostExecute only refreshes the list and closes
	 * the dialog.
	 */
	private class LlenaLineasTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ParteTrabajoActivity.this);
			dialog.setMessage("Actualizando Líneas...");
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			ConexionBD cx = new ConexionBD(getApplicationContext());
			cx.openDataBase();

			Cursor c1 = cx.ejecutaConsulta(
					"SELECT linea,idTarifa,unidades,descripcion,importe,tipoTarifa,serie from LineaParte where idTarea="
							+ Comun.tarea.getIdTarea());

			// Replaces parte with a new object, so adapters built on the old list no longer match
			// it until refrescaLista runs.
			parte = new Parte();
			parte.setLinea(new ArrayList<Linea>());
			while (c1.moveToNext()) {
				Linea l = new Linea();
				l.setIdlinea(c1.getInt(0));
				l.setTarifa(new Tarifa());
				l.getTarifa().setIdTarifa(c1.getInt(1));
				l.setUnidades(c1.getFloat(2));
				l.getTarifa().setDescripcion(c1.getString(3));
				l.getTarifa().setImporte(c1.getFloat(4));
				l.getTarifa().setTipotarifa(c1.getInt(5));

				parte.getLinea().add(l);
			}

			c1.close();
			cx.close();

			return "";
		}

		@Override
		protected void onPostExecute(String mensaje) {
			if (!mensaje.equals("")) {
				Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
			}

			if (parte != null) {
				refrescaLista();
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	private void refrescaLista() {
		// Builds a new adapter over the current parte list instead of notifying the old one, so it
		// also shows the data after parte itself has been replaced.
		lv.setAdapter(new LineaParteAdapter(this, parte.getLinea()));
	}
}
