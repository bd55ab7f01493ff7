/*
 * Captures a standalone signature for Comun.tarea. Aceptar refuses an empty pad; GrabaFirmaTask
 * then copies the fields on the UI thread, writes the image through FirmaView.guardar and stores
 * the Firma row with the session credentials. EnviaFirmas starts and the screen closes only when
 * both steps succeed; any failure leaves the screen open with a toast.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;


/**
 * Signs the current task apart from closing it: keeps the Firma row and firma<idTarea>.jpg, then
 * starts EnviaFirmas, which uploads both.
 */
public class FirmaActivity extends AppCompatActivity {

	private EditText txtNombre;
	private EditText txtEmail;
	private EditText txtObservaciones;
	private FirmaView firma;
	/**
	 * Shared between GrabaFirmaTask and onDestroy, which dismisses it if the activity dies
	 * mid-save.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firma);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(R.string.title_activity_firma));
		}

		txtNombre = findViewById(R.id.txtFirmaNombre);
		txtEmail = findViewById(R.id.txtFirmaEmail);
		txtObservaciones = findViewById(R.id.txtFirmaObservaciones);
		firma = findViewById(R.id.firmaFirma);

		Button btnBorrar = findViewById(R.id.btnFirmaBorrar);
		btnBorrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firma.limpiar();
			}
		});

		Button btnAceptar = findViewById(R.id.btnFirmaAceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike FinTrabajoActivity, there is no opt-out: a signature is always required
				// here.
				if (!firma.isFirmado()) {
					Toast.makeText(getApplicationContext(), R.string.falta_firma, Toast.LENGTH_SHORT).show();
				} else {
					new GrabaFirmaTask().execute();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}

	private class GrabaFirmaTask extends AsyncTask<Void, Void, String> {
		private int idTarea;
		private Object[] valores;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FirmaActivity.this);
			dialog.setMessage("Grabando firma...");
			dialog.show();

			idTarea = Comun.tarea.getIdTarea();
			// The order matches the INSERT column list: idTarea, name, email, observations, user,
			// password.
			valores = new Object[]{idTarea, txtNombre.getText().toString(), txtEmail.getText().toString(),
					txtObservaciones.getText().toString(), Comun.usuario, Comun.password};
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// The image goes first; if it fails, no row is written.
				firma.guardar(idTarea);
			} catch (Exception e) {
				e.printStackTrace();
				return "Error al guardar la firma";
			}

			ConexionBD bd = new ConexionBD(getApplicationContext());
			bd.openDataBase();
			// INSERT OR REPLACE removes any existing row that clashes on a unique key before
			// inserting, so a repeat save replaces it instead of failing.
			int error = bd.ejecutaActualizacion("INSERT OR REPLACE INTO Firma(idTarea,nombreFirma,email,observaciones,usuario,password) VALUES(?,?,?,?,?,?)", valores);
			bd.close();
			return error == 0 ? "" : "Error al grabar la firma";
		}

		@Override
		protected void onPostExecute(String mensaje) {
			if (dialog.isShowing()) dialog.dismiss();

			if (mensaje.equals("")) {
				// No result code is set before finishing.
				new EnviaFirmas(getApplicationContext()).execute();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
