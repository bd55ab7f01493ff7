/*
 * Shows the operator's task list as the home screen and runs the background jobs around it. On
 * creation, and when a child screen reports success, LlenaTareasTask fetches tasks over REST into
 * the tareas field. It then compares their times with the single date kept in the local
 * UltimaTarea table to count new tasks, and stores the newest time. Menu actions start other
 * AsyncTasks that refill the Tarifa and Gremio tables, send stored photos, check historic tasks
 * and resend their parts, or download a PDF report and open it when DownloadManager reports
 * completion. Dialogs and the download receiver are kept in fields so onDestroy can release them.
 */
package es.landezo.gservicios;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import es.landezo.fragments.FotosFragment;
import es.landezo.fragments.LineasNoSincronizadasFragment;
import es.landezo.fragments.MensajeSimpleFragment;
import es.landezo.gservicios.adapters.TareaAdapter;
import es.landezo.gservicios.entities.Gremio;
import es.landezo.gservicios.entities.ListaGremiosResponse;
import es.landezo.gservicios.entities.ListaTarifasResponse;
import es.landezo.gservicios.entities.Tarea;
import es.landezo.gservicios.entities.TareasResponse;
import es.landezo.gservicios.entities.Tarifa;

import java.io.File;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import lr.utiles.Fecha;

/**
 * Acts as the listener for the photo dialog and the unsynced-lines dialog. Each callback only
 * starts the matching AsyncTask.
 */
public class MenuInicioActivity extends AppCompatActivity implements FotosFragment.FotosListener,
		LineasNoSincronizadasFragment.SincronizarHistoricoListener {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to decide
	 * whether to retitle the screen or reload the tasks.
	 */
	private final static int NUM_MAQUINA_REQUEST = 100;
	private final static int TAREA_REQUEST = 101;
	private final static int ADD_OPERARIO_REQ = 102;
	private final static int PENDIENTE_FIRMA_REQ = 103;

	/**
	 * Each dialog belongs to one task (tasks, rates, articles, photos), so onDestroy can dismiss
	 * whichever is still showing.
	 */
	private ProgressDialog dialog, dialog2, dialog3, dialog4;
	/**
	 * List positions in lv are indexes into this list, because every adapter is built from it.
	 * LlenaTareasTask replaces the list rather than editing it.
	 */
	public List<Tarea> tareas = new ArrayList<Tarea>();
	private ListView lv;
	/**
	 * Filled by TareasHistoricoTask and read by InsertarPartesTask, so a sync only has data after
	 * a history check has run.
	 */
	private List<Tarea> historico;

	String mensaje2 = "";
	String mensaje3 = "";
	private String urlWsFotos;
	/**
	 * Receiver for the latest PDF download, or null when none is registered. At most one is
	 * registered at a time.
	 */
	private BroadcastReceiver descargaPdf;

	/**
	 * Metodos del ciclo de vida
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_inicio);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setIcon(R.drawable.ic_launcher);
			ab.setTitle(R.string.title_activity_menu_inicio);
		}

		lv = findViewById(R.id.lvTareas);
		lv.setEmptyView(findViewById(R.id.lblMenuInicioSinTareas));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
				// The chosen task is handed to the next screen through Comun.tarea; the intents
				// carry no extras.
				Comun.tarea = tareas.get(pos);

				// A pendienteFirma value of exactly 1 opens the pending-signature screen. Any
				// other value opens the detail screen.
				if (Comun.tarea.getPendienteFirma() == 1) {
					Intent i = new Intent(MenuInicioActivity.this, TareasPendientesActivity.class);
					startActivityForResult(i, PENDIENTE_FIRMA_REQ);
				}
				else {
					Intent i = new Intent(MenuInicioActivity.this, DetalleServicioActivity.class);
					startActivityForResult(i, TAREA_REQUEST);
				}
			}
		});

		Button revisiones = findViewById(R.id.btnMenuInicioRevisiones);
		revisiones.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MenuInicioActivity.this, RevisionesActivity.class);
				// The same activity serves both buttons; the "tipo" extra is 1 here and 2 for
				// presupuestos.
				i.putExtra("tipo", 1);
				startActivity(i);
			}
		});

		Button presupuestos = findViewById(R.id.btnMenuInicioPresupuestos);
		presupuestos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MenuInicioActivity.this, RevisionesActivity.class);
				i.putExtra("tipo", 2);
				startActivity(i);
			}
		});

		Button maquinas = findViewById(R.id.btnMenuInicioMaquinas);
		maquinas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MenuInicioActivity.this, MaquinasActivity.class);
				startActivityForResult(i, NUM_MAQUINA_REQUEST);
			}
		});

		// Visualiza las cosas de revisiones y presupuestos cuando estamos en
		// modo comunidades o ascensores
		if (Comun.modoAplicacion != null) {
			// In these two modes both buttons are shown. In other modes they are hidden but keep
			// their space (INVISIBLE), while the machines button is removed (GONE). A null mode
			// leaves the layout defaults.
			if (Comun.modoAplicacion.equals("Comunidades") || Comun.modoAplicacion.equals("Ascensores")) {
				revisiones.setVisibility(View.VISIBLE);
				presupuestos.setVisibility(View.VISIBLE);
				if (Comun.modoAplicacion.equals("Ascensores")) {
					if (Comun.operario.getMaquina() != null) {
						// After a machine is chosen, onActivityResult sets the same title form.
						this.setTitle("Tareas - " + Comun.operario.getMaquina().getMatricula());
					}
					else
						this.setTitle("Tareas");
				}
			}
			else {
				revisiones.setVisibility(View.INVISIBLE);
				presupuestos.setVisibility(View.INVISIBLE);
				maquinas.setVisibility(View.GONE);
			}
		}

		// The first load only happens when an operator is set; otherwise the list starts empty.
		if (Comun.operario != null)
			new LlenaTareasTask().execute(String.valueOf(Comun.operario.getIdoperario()));

	}

	/**
	 * Both branches end in the same Tarifa table and then refill Gremio. This needs a non-null
	 * modoAplicacion.
	 */
	private void actualizarTarifas() {
		if (Comun.modoAplicacion.equals("Ascensores")) {
			LlenaArticulosTask llenaArticulos = new LlenaArticulosTask();
			llenaArticulos.execute();
		}
		else {
			LlenaTarifasTask llenaTarifasTask = new LlenaTarifasTask();
			llenaTarifasTask.execute();
		}
	}

	/**
	 * Counts LineaParte rows whose idTarea matches no task in tareas. The count is per row, so a
	 * missing task with three lines adds 3. The check is a nested loop over rows and tasks.
	 */
	private int comprobarPartesNoSincronizados() {
		int cont = 0;

		if (tareas != null) {
			ConexionBD con = new ConexionBD(getApplicationContext());
			con.openDataBase();

			String sql = "SELECT * FROM LineaParte";

			Cursor c = con.ejecutaConsulta(sql);

			if (c != null) {
				int existe;

				// Recorremos el cursor hasta que no haya más registros
				if (c.moveToFirst()) {
					do {
						int id = c.getInt(c.getColumnIndex("idTarea"));
						existe = 0;

						for (Tarea tarea : tareas) {
							if (id == tarea.getIdTarea()) {
								existe = 1;
							}
						}

						if (existe == 0)
							cont++;
					}
					while (c.moveToNext());
				}

				c.close();
				con.close();
			}
		}

		return cont;
	}

	/**
	 * The history check decides which dialog appears. Only a non-empty historic list offers the
	 * sync dialog.
	 */
	private void goPartesNoSincronizados() {
		TareasHistoricoTask historicoTask = new TareasHistoricoTask();
		historicoTask.execute(String.valueOf(Comun.operario.getIdoperario()));
	}

	/**
	 * Called from onPostExecute, which is already on the UI thread, so runOnUiThread runs the
	 * block at once.
	 */
	private void mensajeHistorico() {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MensajeSimpleFragment newInstance = MensajeSimpleFragment.newInstance("Histórico",
						"No hay tareas históricas sin sincronizar");
				FragmentManager fm = getSupportFragmentManager();
				newInstance.show(fm, "tagHistorico");
			}
		});
	}

	/**
	 * The count comes from historico.size(). Confirming in this dialog reaches this activity
	 * through onSincronizarHistorico.
	 */
	private void goSincronizarHistorico(final int sizeHistorico) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LineasNoSincronizadasFragment fragment = LineasNoSincronizadasFragment.newInstance(
						"Lineas no sincronizadas", "Hay " + sizeHistorico
								+ " tarea/s histórica/s pendientes de sincronizar");
				FragmentManager fm = getSupportFragmentManager();
				fragment.show(fm, "tagLineasNoSincronizadas");
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_menu_inicio, menu);

		// Si seleccionado el modo de aplicación Ascensores, se muestra el estado parte de trabajo
		if (Comun.modoAplicacion != null && Comun.modoAplicacion.equals("Ascensores"))
			menu.findItem(R.id.MenuIncioParteTrabajo).setVisible(true);

		// Solo en modo Reparaciones se muestra la capacidad de insertar tareas
		if (Comun.modoAplicacion != null && !Comun.modoAplicacion.equals("Reparaciones"))
			menu.findItem(R.id.MenuInicioAdd).setVisible(false);

		// Enviar horas no se muestra
		menu.findItem(R.id.MenuInicioEnviarHoras).setVisible(false);

		// The parte-de-trabajo item is shown only in Ascensores mode. Add is hidden in any
		// non-null mode except Reparaciones. Enviar horas is always hidden.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.MenuInicioActualizar:
				LlenaTareasTask llenaTareasTask = new LlenaTareasTask();
				llenaTareasTask.execute(String.valueOf(Comun.operario.getIdoperario()));
				return true;
			case R.id.MenuInicioActualizarTarifas:
				this.actualizarTarifas();
				return true;
			case R.id.MenuInicioAdd:
				Intent i = new Intent(this, AddTareaActivity.class);
				startActivityForResult(i, ADD_OPERARIO_REQ);
				return true;
			case R.id.MenuInicioSincronizarHistorico:
				goPartesNoSincronizados();
				return true;
			case R.id.MenuInicioEnviarFotos:
				// The URL is copied before the dialog opens; sending only starts from
				// onEnviarFotos.
				urlWsFotos = Comun.urlws;
				goEnviar();
				return true;
			case R.id.MenuInicioListarFotos:
				listarFotos();
			case R.id.MenuInicioEnviarHoras:
				return true;
			case R.id.MenuIncioParteTrabajo:
				goPartesDeTrabajoPDF();
				return false;
			default:
				return false;
		}
	}

	private void goPartesDeTrabajoPDF() {
		// User and password go as URL-encoded query parameters. DownloadManager saves the file
		// under the fixed name in the public Downloads folder.
		String urlPdf = Comun.urlws + "partepdf/?usuario=" + URLEncoder.encode(Comun.usuario) + "&password=" + URLEncoder.encode(Comun.password);
		String fileName = "ParteDeTrabajo.pdf";
		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(urlPdf);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle("ParteDeTrabajo.pdf");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		// Sin la copia anterior, la descarga se guarda con el mismo nombre.
		new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName).delete();
		// The id is kept final so the receiver can ignore completion broadcasts from other
		// downloads.
		final long idDescarga = manager.enqueue(request);

		// Abrir el PDF generado, al terminar su descarga.
		File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS +
				"/" + fileName);
		Uri pdfEnSDcard;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			pdfEnSDcard = FileProvider.getUriForFile(this,
					"es.landezo.gservicios.entities.GenericFileProvider",
					file);
		}
		else {
			pdfEnSDcard = Uri.fromFile(file);
		}

		final Intent intentPDF = new Intent(Intent.ACTION_VIEW);
		intentPDF.setDataAndType(pdfEnSDcard, "application/pdf");
		intentPDF.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentPDF.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intentPDF.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		// Only the newest request's completion opens a viewer. An earlier download still finishes,
		// but nothing opens it.
		if (descargaPdf != null)
			unregisterReceiver(descargaPdf);
		descargaPdf = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts for other ids return early and leave the receiver registered.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != idDescarga)
					return;
				// The field is cleared after unregistering, so neither onDestroy nor the next
				// request unregisters it again; a second unregister throws
				// IllegalArgumentException.
				unregisterReceiver(this);
				descargaPdf = null;
				try {
					startActivity(intentPDF);
				}
				catch (ActivityNotFoundException e) {
					Toast.makeText(MenuInicioActivity.this, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
				}
			}
		};
		registerReceiver(descargaPdf, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (dialog2 != null && dialog2.isShowing())
			dialog2.dismiss();
		if (dialog3 != null && dialog3.isShowing())
			dialog3.dismiss();
		if (dialog4 != null && dialog4.isShowing())
			dialog4.dismiss();
		// A download still pending when the screen closes will not open the PDF.
		if (descargaPdf != null)
			unregisterReceiver(descargaPdf);
	}

	@Override
	protected void onResume() {
		// listFiles returns null when the GServicios folder does not exist, so the toast needs a
		// non-empty array. It is shown on every resume.
		File imagenes[] = getDir().listFiles();

		if (imagenes != null && imagenes.length > 0)
			Toast.makeText(getApplicationContext(), imagenes.length + " Imágenes sin sincronizar", Toast.LENGTH_LONG)
					.show();

		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == NUM_MAQUINA_REQUEST && resultCode == RESULT_OK)
			this.setTitle("Tareas - " + Comun.operario.getMaquina().getMatricula());

		// The task and pending-signature screens report success with Comun.REQ_OK, while the add
		// screen uses RESULT_OK. All three reload the list.
		if (requestCode == TAREA_REQUEST && resultCode == Comun.REQ_OK)
			new LlenaTareasTask().execute(String.valueOf(Comun.operario.getIdoperario()));

		if (requestCode == ADD_OPERARIO_REQ && resultCode == RESULT_OK)
			new LlenaTareasTask().execute(String.valueOf(Comun.operario.getIdoperario()));

		// Se actualizan las tareas
		if (requestCode == PENDIENTE_FIRMA_REQ && resultCode == Comun.REQ_OK)
			new LlenaTareasTask().execute(String.valueOf(Comun.operario.getIdoperario()));
	}

	/**
	 * Joins every Foto path, each prefixed with "1." and ending in a newline. Any exception keeps
	 * the text built so far, and nothing shows when it is empty.
	 */
	private void listarFotos() {
		String mostrar = "";

		try {
			ConexionBD con = new ConexionBD(getApplicationContext());
			con.openDataBase();

			Cursor c = con.ejecutaConsulta("SELECT path from Foto");

			while (c.moveToNext()) {
				String path = c.getString(0);
				mostrar += "1." + path + "\n";
			}
			c.close();
			con.close();
		}
		catch (Exception e) {
		}

		if (mostrar.equals("") == false)
			Toast.makeText(getApplicationContext(), mostrar, Toast.LENGTH_LONG).show();
	}

	private void goEnviar() {
		FragmentManager fm = getSupportFragmentManager();
		FotosFragment newInstance = FotosFragment.newInstance("Fotos");
		newInstance.show(fm, "tagEnviarFotos");
	}

	/**
	 * Empties Tarifa and inserts every rate inside one transaction. Text values have single quotes
	 * doubled, and String.valueOf turns a null code or barcode into the text null, while a null
	 * description becomes empty. The sum of ejecutaActualizacion results is returned, and callers
	 * report any non-zero sum as rows not inserted. The transaction is marked successful after the
	 * loop regardless of that sum.
	 */
	private int insertaTarifas(List<Tarifa> listaTarifas) {
		int notInserted = 0;
		Iterator<Tarifa> iterator = listaTarifas.iterator();

		ConexionBD bd = new ConexionBD(getApplicationContext());
		bd.openDataBase();
		bd.db.beginTransaction();

		bd.ejecutaActualizacion("DELETE FROM Tarifa");

		while (iterator.hasNext()) {
			Tarifa tarifa = iterator.next();

			//@formatter:off
			String query = "INSERT OR REPLACE INTO Tarifa " +
					"(idTarifa,codigo,descripcion,tipoTarifa,gremio,importe,tipoControl,codigoBarras,stock) VALUES(" +
					tarifa.getIdTarifa() + ",'" +
					String.valueOf(tarifa.getCodigo()).replace("'", "''") + "','" +
					(tarifa.getDescripcion() == null ? "" : tarifa.getDescripcion().replaceAll("'", "''")) + "'," +
					tarifa.getTipotarifa() + "," +
					tarifa.getGremio() + "," +
					tarifa.getImporte() + "," +
					tarifa.getTipoControl() + ",'" +
					String.valueOf(tarifa.getCodBarras()).replace("'", "''") + "'," +
					tarifa.getStock() + ")";
			//@formatter:on

			notInserted += bd.ejecutaActualizacion(query);
		}

		bd.db.setTransactionSuccessful();
		bd.db.endTransaction();
		bd.close();

		return notInserted;
	}

	/**
	 * Makes a blocking REST call, so it is only called from doInBackground. Returns "" on success,
	 * the server message when the response id is not 1, or a connection error when there is no
	 * response.
	 */
	private String insertaGremios() {
		String resultado = "";

		String param1 = "";

		ListaGremiosResponse listaGremios = CallRest.get(Comun.urlws, "listagremios",
				Comun.usuario, Comun.password, param1, ListaGremiosResponse.class);

		if (listaGremios != null) {
			if (listaGremios.getRespuesta().getId() == 1) {
				Iterator<Gremio> iterator = listaGremios.getGremios().iterator();

				ConexionBD bd = new ConexionBD(getApplicationContext());
				bd.openDataBase();

				bd.db.beginTransaction();

				bd.ejecutaActualizacion("DELETE FROM Gremio");

				while (iterator.hasNext()) {
					Gremio gremio = iterator.next();

					String query = "INSERT OR REPLACE INTO Gremio " +
							"(idGremio,denominacion,tipo) VALUES(" +
							gremio.getIdGremio() + "," +
							"'" + String.valueOf(gremio.getDenominacion()).replace("'", "''") + "'," +
							gremio.getTipo() + ")";

					bd.ejecutaActualizacion(query);
				}

				bd.db.setTransactionSuccessful();
				bd.db.endTransaction();
				bd.close();
			}
			else {
				resultado = listaGremios.getRespuesta().getMensaje();
			}
		}
		else {
			resultado = "Error de conexión";
		}

		return resultado;
	}

	/**
	 * Keeps UltimaTarea at a single row. This method closes con, so the caller must not use it
	 * afterwards.
	 */
	private void guardarUltimaFecha(ConexionBD con, String fecha) {
		con.ejecutaActualizacion("DELETE FROM UltimaTarea");
		String sql = "INSERT OR REPLACE INTO UltimaTarea values ('" + fecha + "')";
		con.ejecutaActualizacion(sql);

		con.close();
	}

	@Override
	public void onEnviarFotos() {
		new EnviarFotosTask().execute();
	}

	@Override
	public void onSincronizarHistorico() {
		new InsertarPartesTask().execute();
	}

	private class LlenaTareasTask extends AsyncTask<String, Void, TareasResponse> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MenuInicioActivity.this);
			dialog.setMessage("Actualizando Tareas...");
			dialog.show();
		}

		@Override
		protected TareasResponse doInBackground(String... params) {
			// The operator id is URL-encoded and appended as an extra query parameter.
			String param1 = "&operario=" + URLEncoder.encode(params[0]);

			return CallRest.get(Comun.urlws, "tareas",
					Comun.usuario, Comun.password, param1, TareasResponse.class);
		}

		@Override
		protected void onPostExecute(TareasResponse result) {
			// A failure response clears the list. A null response keeps the previous list on
			// screen.
			if (result != null) {
				if (result.getRespuesta().getId() == 1) {
					if (result.getTareas() != null)
						tareas = result.getTareas();
					else
						tareas = new ArrayList<Tarea>();
				}
				else {
					tareas = new ArrayList<Tarea>();
					Toast.makeText(getApplicationContext(), result.getRespuesta().getMensaje(), Toast.LENGTH_LONG)
							.show();
				}

			}
			else {
				Toast.makeText(getApplicationContext(), "Error al cargar tareas", Toast.LENGTH_LONG).show();
			}

			if (tareas != null) {
				if (tareas.size() > 0) {
					// The database is only opened when there are tasks. The connection is closed
					// later in guardarUltimaFecha.
					ConexionBD con = new ConexionBD(getApplicationContext());
					con.openDataBase();
					String sql = "SELECT * FROM UltimaTarea";

					Cursor c = con.ejecutaConsulta(sql);
					String horaCita2 = "";
					if (c != null) {
						// Recorremos el cursor hasta que no haya más
						// registros
						if (c.moveToFirst()) {
							do {
								// Keeps the last row's fecha; guardarUltimaFecha leaves at most
								// one row.
								horaCita2 = c.getString(c.getColumnIndex("fecha"));
							}
							while (c.moveToNext());
						}
						c.close();
					}

					String ultima = "";
					String horaCita = "";
					int nuevas = 0;
					SimpleDateFormat formato = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Date ultimaTarea = null;

					try {
						// When nothing is stored yet, parsing fails and ultimaTarea stays null. No
						// task is then counted as new, but the newest time is still saved for the
						// next load.
						ultimaTarea = formato.parse(horaCita2);
					}
					catch (ParseException e) {
						e.printStackTrace();
					}

					try {
						for (Tarea t : tareas) {
							if (Comun.modoAplicacion != null) {
								// Reparaciones compares appointment times; every other mode,
								// including a null mode, uses creation times.
								if (Comun.modoAplicacion.equals("Reparaciones"))
									horaCita = t.getHoraCita();
								else
									horaCita = t.getHoraCreacion();
							}
							else
								horaCita = t.getHoraCreacion();

							if (horaCita != null) {
								// The time is rebuilt with the Fecha helpers and must then parse
								// with the yyyy/MM/dd HH:mm:ss pattern. One ParseException ends
								// the whole loop, keeping the counts reached so far.
								horaCita = Fecha.formateaFechaEng(Fecha.extraeFecha(horaCita)) + " "
										+ Fecha.extraeHora(horaCita);
								// With fixed-width, zero-padded fields, the largest string is also
								// the latest time.
								if (ultima.compareTo(horaCita) < 0)
									ultima = horaCita;

								Date fechaTarea = formato.parse(horaCita);

								// Only times strictly after the stored date count; a task at the
								// same second is not new.
								if (fechaTarea != null && ultimaTarea != null && fechaTarea.after(ultimaTarea)) {
									nuevas++;
								}
							}
						}
					}
					catch (ParseException e) {
						e.printStackTrace();
					}

					// With new tasks, saving the date waits until CargarTareasNuevasTask finishes,
					// and the open connection goes with it.
					if (nuevas > 0) {
						Comun.mensajeSimple(MenuInicioActivity.this, "¡Tiene " + nuevas + " tarea/s nueva/s!");
						new CargarTareasNuevasTask(con, ultima).execute();
					}
					else
						guardarUltimaFecha(con, ultima);

					lv.setAdapter(new TareaAdapter(getApplicationContext(), tareas, 0));
				}
				else {
					lv.setAdapter(new TareaAdapter(getApplicationContext(), tareas, 0));
					lv.setEmptyView(findViewById(R.id.lblMenuInicioSinTareas));
				}
			}
			else {
				Toast.makeText(getApplicationContext(), result.getRespuesta().getMensaje(), Toast.LENGTH_SHORT).show();
			}

			if (dialog.isShowing())
				dialog.dismiss();
		}
	}

	/**
	 * Loads rates and then trades. The trades load only runs when no error message was set. An OK
	 * response with a null list skips Tarifa and still refills Gremio.
	 */
	public class LlenaTarifasTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog2 = new ProgressDialog(MenuInicioActivity.this);
			dialog2.setMessage("Actualizando Datos...");
			dialog2.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String resultado = "";
			String param1 = "";
			ListaTarifasResponse listaTarifas = CallRest.get(Comun.urlws, "listatarifas",
					Comun.usuario, Comun.password, param1, ListaTarifasResponse.class);

			if (listaTarifas != null) {
				if (listaTarifas.getRespuesta().getId() == 1) {
					if (listaTarifas.getTarifas() != null) {
						int notInserted = insertaTarifas(listaTarifas.getTarifas());
						if (notInserted != 0)
							resultado = "No se han insertado " + notInserted + " registros";
					}
				}
				else {
					resultado = listaTarifas.getRespuesta().getMensaje();
				}
			}
			else {
				resultado = "Error al obtener Tarifas";
			}

			// Si no hay ningún error se insertan los gremios
			if (resultado.equals(""))
				resultado = insertaGremios();

			return resultado;
		}

		@Override
		protected void onPostExecute(String resultado) {
			if (!resultado.equals(""))
				Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();

			if (dialog2.isShowing())
				dialog2.dismiss();
		}
	}

	/**
	 * Same flow as LlenaTarifasTask, but the listaarticulos endpoint with an empty articulo
	 * parameter fills the Tarifa table.
	 */
	public class LlenaArticulosTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog3 = new ProgressDialog(MenuInicioActivity.this);
			dialog3.setMessage("Actualizando datos, por favor espere...");
			dialog3.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String resultado = "";

			String param1 = "&articulo=";

			ListaTarifasResponse result2 = CallRest.get(Comun.urlws, "listaarticulos",
					Comun.usuario, Comun.password, param1, ListaTarifasResponse.class);

			if (result2 != null) {
				if (result2.getRespuesta().getId() == 1) {
					if (result2.getTarifas() != null) {
						int notInserted = insertaTarifas(result2.getTarifas());
						if (notInserted != 0)
							resultado = "No se han insertado " + notInserted + " registros";
					}
				}
				else {
					resultado = result2.getRespuesta().getMensaje();
				}
			}
			else {
				resultado = "Error al obtener Artículos";
			}

			// Si no hay errores insertamos los gremios
			if (resultado.equals(""))
				resultado = insertaGremios();

			return resultado;
		}

		@Override
		protected void onPostExecute(String resultado) {
			if (!resultado.equals(""))
				Toast.makeText(getApplicationContext(), resultado, Toast.LENGTH_SHORT).show();

			if (dialog3.isShowing())
				dialog3.dismiss();
		}
	}

	/**
	 * Result slot 0 holds the latest send error or "", and slot 1 holds the summary count.
	 */
	public class EnviarFotosTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPreExecute() {
			dialog4 = new ProgressDialog(MenuInicioActivity.this);
			dialog4.setMessage("Enviando Fotos...");
			dialog4.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			String[] resultado = new String[2];
			int fotosEnviadas = 0;

			try {
				ConexionBD con = new ConexionBD(getApplicationContext());
				con.openDataBase();

				// Primero recorremos las fotos almacenadas en la BD
				Cursor c = con.ejecutaConsulta("SELECT idFoto,idGremio,path,observaciones,idTarea from Foto order " +
						"by idFoto");

				while (c.moveToNext()) {
					String idFoto = c.getString(0);
					String idGremio = c.getString(1);
					String path = c.getString(2);
					String observaciones = c.getString(3);
					String idTarea = c.getString(4);

					// Enviamos la foto a traves del webservice
					resultado[0] = Comun.enviarFoto(path, idTarea, idGremio, observaciones);

					// Si se han enviado correctamente, se eliminan de la BD
					if (resultado[0].equals("")) {
						// Only rows sent without error are deleted, so failed photos stay for the
						// next attempt.
						con.ejecutaActualizacion("DELETE FROM Foto WHERE idFoto = " + idFoto);
						fotosEnviadas++;
					}
				}

				c.close();

				// Loose files are only sent once the Foto table is empty, that is, after every
				// registered photo was sent.
				Cursor c2 = con.ejecutaConsulta("SELECT 1 from Foto");
				if (c2.getCount() == 0) {
					File sdCardRoot = getDir();

					if (sdCardRoot.isDirectory()) {
						File[] images = sdCardRoot.listFiles();

						if (images != null) {
							for (int i = 0; i < images.length; i++) {
								String nombre = images[i].getName();
								// The task id is the text before the first '-', when that is not
								// the first character. Otherwise it comes from a name of the form
								// firma<id> plus a four-character extension. For "57-a.jpg" the id
								// is "57". For "firma123.jpg", substring(5, 12 - 4) gives "123".
								// Other names are skipped.
								int pos1 = nombre.indexOf("-");
								String idTarea = "";
								if (pos1 > 0)
									idTarea = nombre.substring(0, pos1);
								else if (nombre.startsWith("firma")) {
									idTarea = nombre.substring(5, nombre.length() - 4);
								}

								if (idTarea.equals("") == false) {
									resultado[0] = Comun.enviarFoto(images[i].getPath(), idTarea, "", "");

									if (resultado[0].equals(""))
										fotosEnviadas++;
								}
							}
						}
					}

					// In this folder only signature files are sent, using the same firma rule.
					File picRoot = Comun.getPicturesDir();

					if (picRoot.isDirectory()) {
						File[] images = picRoot.listFiles();

						if (images != null) {
							for (File f : images) {
								String nombre = f.getName();
								String idTarea = "";

								if (nombre.startsWith("firma")) {
									idTarea = nombre.substring(5, nombre.length() - 4);
								}

								if (idTarea.equals("") == false) {
									resultado[0] = Comun.enviarFoto(f.getPath(), idTarea, "", "");

									if (resultado[0].equals(""))
										fotosEnviadas++;
								}
							}
						}
					}
				}

				// The count covers both the database rows and the loose files.
				resultado[1] = "Fotos enviadas: " + fotosEnviadas;

				c2.close();
				con.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				resultado[0] = "Error al enviar las fotos";
			}

			return resultado;
		}

		@Override
		protected void onPostExecute(String[] result) {
			System.out.println("Servicio hecho");
			// usa el progressdialog y ciérralo
			if (dialog4.isShowing())
				dialog4.dismiss();

			if (result != null) {
				if (result[0] != null && result[0].equals("") == false)
					Toast.makeText(getApplicationContext(), result[0], Toast.LENGTH_SHORT).show();
				if (result[1] != null && result[1].equals("") == false)
					Toast.makeText(getApplicationContext(), result[1], Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The same folder is counted in onResume and scanned for loose files when sending photos.
	 */
	private File getDir() {
		File sdDir = Environment.getExternalStorageDirectory();
		return new File(sdDir, "GServicios");
	}

	private class TareasHistoricoTask extends AsyncTask<String, Void, TareasResponse> {
		/**
		 * Shadows the outer dialog field, so onDestroy does not dismiss this one.
		 */
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MenuInicioActivity.this);
			dialog.setMessage("Comprobando histórico...");
			dialog.show();
		}

		@Override
		protected TareasResponse doInBackground(String... params) {
			String param1 = "&operario=" + URLEncoder.encode(params[0]);

			return CallRest.get(Comun.urlws, "tareashistorico",
					Comun.usuario, Comun.password, param1, TareasResponse.class);
		}

		@Override
		protected void onPostExecute(TareasResponse result) {
			String mensaje = "";

			if (result != null) {
				if (result.getRespuesta().getId() == 1) {
					// Comun.getHistorico derives the historic list from the returned tasks, and it
					// is kept for InsertarPartesTask.
					historico = Comun.getHistorico(result.getTareas());

					if (historico != null && !historico.isEmpty())
						goSincronizarHistorico(historico.size());
					else
						mensajeHistorico();
				}
				else {
					// An error response shows the server message and also the "no historic tasks"
					// dialog.
					mensaje = result.getRespuesta().getMensaje();
					mensajeHistorico();
				}
			}
			else
				mensaje = "Error al comprobar histórico";

			if (!mensaje.isEmpty())
				Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();

			if (dialog.isShowing())
				dialog.dismiss();
		}
	}

	/**
	 * Stores the historic parts locally through Comun, then starts EnviaPartes with a new progress
	 * dialog. The returned string is always "".
	 */
	private class InsertarPartesTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MenuInicioActivity.this);
			dialog.setMessage("Preparando, espere...");
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String error = "";

			Comun.insertarPartesNoSincronizados(getApplicationContext(), historico);

			return error;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing())
				dialog.dismiss();

			EnviaPartes enviaPartes = new EnviaPartes(getApplicationContext(), new ProgressDialog(
					MenuInicioActivity.this), true);
			enviaPartes.execute();
		}
	}

	/**
	 * Owns the connection passed in by LlenaTareasTask and closes it by saving the date only after
	 * the notification step.
	 */
	private class CargarTareasNuevasTask extends AsyncTask<Void, Void, String> {
		private ConexionBD con;
		private String fecha;

		public CargarTareasNuevasTask(ConexionBD con, String fecha) {
			this.con = con;
			this.fecha = fecha;
		}

		@Override
		protected String doInBackground(Void... params) {
			return Comun.avisarTareas(getApplicationContext());
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty or "0" result from avisarTareas creates no notification.
			if (result != null && !result.equals("") && !result.equals("0"))
				Comun.creaNotificacion(result, getApplicationContext());

			guardarUltimaFecha(con, fecha);
		}
	}
}
