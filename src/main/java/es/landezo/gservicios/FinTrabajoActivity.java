/*
 * Collects the closing data for Comun.tarea. The Aceptar button checks the signature rules, then
 * GrabaParteTask saves the drawn signature when one is required and writes or updates the Parte
 * row. On success it launches EnviaPartes and EnviarFotosTareaTask for that task before finishing.
 * The affected-party values are held in this activity and change only through
 * PerjudicadoFragment's onAceptarPerjudicado callback.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.fragments.PerjudicadoFragment;
import es.landezo.gservicios.entities.EnviarFotosTareaTask;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Last step of closing a task: signer, flags, affected party and signature go into the task's
 * Parte row with enviar=1; the part and its photos start sending and the screen returns REQ_OK.
 */
public class FinTrabajoActivity extends AppCompatActivity implements PerjudicadoFragment.AceptarPerjudicadoListener {

	private EditText txtNombre, txtDni, txtEmail, txtParentesco;
	private CheckBox cbTerminado, cbCorreo, cbPendienteFirma, cbSinFirma, cbPresupuesto;
	private FirmaView firma;
	/**
	 * Created in GrabaParteTask.onPreExecute and dismissed either in its onPostExecute or in
	 * onDestroy if the screen goes away first.
	 */
	private ProgressDialog dialog;

	/**
	 * Start empty, so the fragment first opens blank and an unset party is saved as empty strings
	 * rather than null.
	 */
	private String nombrePerjudicado = "", areaPerjudicado = "", telefonoPerjudicado = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fin_trabajo);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(R.string.title_activity_fin_trabajo));
		}

		txtNombre = findViewById(R.id.txtFinTrabajoNombre);
		txtDni = findViewById(R.id.txtFinTrabajoDni);
		txtEmail = findViewById(R.id.txtFinTrabajoEmail);
		txtParentesco = findViewById(R.id.txtFinTrabajoParentesco);
		cbTerminado = findViewById(R.id.cbFinTrabajoTerminado);
		cbCorreo = findViewById(R.id.cbFinTrabajoCorreo);
		cbPendienteFirma = findViewById(R.id.cbFinTrabajoPendienteFirma);
		cbSinFirma = findViewById(R.id.cbFinTrabajoSinFirma);
		cbPresupuesto = findViewById(R.id.cbFinTrabajoPresupuesto);
		firma = findViewById(R.id.firmaFinTrabajo);

		Button btnPerjudicado = findViewById(R.id.btnFinTrabajoPerjudicado);
		btnPerjudicado.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the current values, so reopening the dialog shows what was last accepted.
				PerjudicadoFragment.newInstance(getResources().getString(R.string.perjudicado), nombrePerjudicado,
						areaPerjudicado, telefonoPerjudicado).show(getSupportFragmentManager(), "tagPerjudicado");
			}
		});

		Button btnBorrar = findViewById(R.id.btnFinTrabajoBorrarFirma);
		btnBorrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firma.limpiar();
			}
		});

		Button btnAceptar = findViewById(R.id.btnFinTrabajoAceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A signature is needed unless "sin firma" or "pendiente de firma" is ticked;
				// ticking both also skips it.
				boolean conFirma = !cbSinFirma.isChecked() && !cbPendienteFirma.isChecked();
				// Example: both boxes clear and an untouched pad give the falta_firma toast, and
				// nothing is saved.
				if (conFirma && !firma.isFirmado()) {
					Toast.makeText(getApplicationContext(), R.string.falta_firma, Toast.LENGTH_SHORT).show();
				} else if (cbSinFirma.isChecked() && Comun.ASCENSORES.equals(Comun.modoAplicacion) && Comun.tarea.isConMateriales()) {
					// A part with materials in Ascensores must be signed
					Toast.makeText(getApplicationContext(), R.string.materiales_sin_firma, Toast.LENGTH_SHORT).show();
				} else {
					// Only this branch saves; the two earlier ones leave the screen open for
					// correction.
					new GrabaParteTask(conFirma).execute();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Keeps the dialog from staying attached to a destroyed window when the activity closes
		// while the task is still running.
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}

	@Override
	public void onAceptarPerjudicado(String nombre, String area, String telefono) {
		nombrePerjudicado = nombre;
		areaPerjudicado = area;
		telefonoPerjudicado = telefono;
	}

	private class GrabaParteTask extends AsyncTask<Void, Void, String> {
		private boolean conFirma;
		private int idTarea;
		/**
		 * Built on the UI thread in onPreExecute because it reads the views; doInBackground only
		 * uses this snapshot.
		 */
		private Object[] valores;

		GrabaParteTask(boolean conFirma) {
			this.conFirma = conFirma;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FinTrabajoActivity.this);
			dialog.setMessage("Grabando parte...");
			dialog.show();

			// Copied before the background work, so a later change of Comun.tarea does not alter
			// which task is saved; the snapshot below stamps fecha_fin with the device clock as
			// yyyy/MM/dd HH:mm:ss.
			idTarea = Comun.tarea.getIdTarea();
			// Same order for the UPDATE and the INSERT below; idTarea last
			valores = new Object[]{txtDni.getText().toString(), txtNombre.getText().toString(), txtEmail.getText().toString(),
					cbTerminado.isChecked() ? 1 : 0, cbCorreo.isChecked() ? 1 : 0, Comun.usuario, Comun.password,
					cbPendienteFirma.isChecked() ? 1 : 0, cbSinFirma.isChecked() ? 1 : 0,
					nombrePerjudicado, areaPerjudicado, telefonoPerjudicado, txtParentesco.getText().toString(),
					cbPresupuesto.isChecked() ? 1 : 0, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()), idTarea};
		}

		@Override
		protected String doInBackground(Void... params) {
			// The image is written before the row, so a failed save returns without touching
			// Parte; when no signature is needed, no file is written.
			if (conFirma) {
				try {
					firma.guardar(idTarea);
				} catch (Exception e) {
					e.printStackTrace();
					return "Error al guardar la firma";
				}
			}

			ConexionBD bd = new ConexionBD(getApplicationContext());
			bd.openDataBase();
			// DialogoObservaciones may already have made the row with the observations
			Cursor c = bd.db.rawQuery("SELECT count(*) FROM Parte WHERE idTarea=?", new String[]{String.valueOf(idTarea)});
			// count(*) returns one row; the moveToNext check only guards against an empty cursor.
			boolean existe = c.moveToNext() && c.getInt(0) > 0;
			c.close();

			String sql;
			// UPDATE keeps any observations already on the row, while INSERT creates the row with
			// empty ones. Both set enviar=1 and historico=0, which is what EnviaPartes selects on.
			if (existe) {
				sql = "UPDATE Parte SET dni=?,nombreFirma=?,email=?,terminado=?,correo=?,usuario=?,password=?,pendienteFirma=?,sinFirma=?," +
						"nombre_perjudicado=?,area_perjudicado=?,telefono_perjudicado=?,parentesco=?,presupuesto=?,fecha_fin=?," +
						"enviar=1,historico=0 WHERE idTarea=?";
			} else {
				sql = "INSERT INTO Parte(dni,nombreFirma,email,terminado,correo,usuario,password,pendienteFirma,sinFirma," +
						"nombre_perjudicado,area_perjudicado,telefono_perjudicado,parentesco,presupuesto,fecha_fin,idTarea," +
						"enviar,historico,observaciones) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,0,'')";
			}
			// Only a 0 return counts as saved; any other value becomes the error text.
			int error = bd.ejecutaActualizacion(sql, valores);
			bd.close();
			return error == 0 ? "" : "Error al grabar el parte";
		}

		@Override
		protected void onPostExecute(String mensaje) {
			if (dialog.isShowing()) dialog.dismiss();

			if (mensaje.equals("")) {
				// Rows stay queued locally, so closing does not wait for the network
				new EnviaPartes(getApplicationContext(), null, false).execute();
				// Sends photos for this task only, while the periodic service passes -1.
				new EnviarFotosTareaTask(idTarea, getApplicationContext(), null).execute();
				// The result is set before finish so the caller receives REQ_OK.
				setResult(Comun.REQ_OK);
				finish();
			} else {
				// On failure the screen stays open with the entered data, so Aceptar can be
				// pressed again.
				Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
