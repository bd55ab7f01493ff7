/*
 * Lets the user edit and store the web-service addresses, and start an app update. On creation it
 * asks for external storage write permission, sets the version label's font from an asset, and
 * fills the two address fields from the first row of the Configuracion table. The save button
 * replaces that table's contents with a single row and copies the values into the shared
 * Comun.urlws and Comun.urlwsLocal fields, so the rest of the app uses them without re-reading the
 * database. The update button opens a VersionesFragment dialog only when the storage permission is
 * held. The fragment calls back onDownloadVersion, which starts ActualizacionAppTask to hand the
 * chosen version's download to the version-checker library while a progress dialog is shown.
 */
package es.landezo.gservicios;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;

import es.landezo.fragments.VersionesFragment;
import es.landezo.gservicios.entities.Permisos;

public class ConfiguracionActivity extends AppCompatActivity
		implements VersionesFragment.VersionesListener {

	private ProgressDialog dialog;
	/**
	 * Created by ActualizacionAppTask and kept as a field so that onDestroy can dismiss it if the
	 * activity goes away while it is showing.
	 */
	private ProgressDialog dialog2;

	private Permisos mPermisos;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private final int PERMISSION_REQ = 10;
	private Typeface tipoLetra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuracion);

		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setIcon(R.drawable.ic_launcher);
			ab.setTitle(this.getResources().getString(R.string.configuracion));
		}

		mPermisos = new Permisos(this);
		// Asked for up front so the permission is likely granted by the time the update button
		// checks it; nothing is requested when it is already granted.
		checkPermiso(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		TextView lblVersion = findViewById(R.id.lblConfiguracionVersion);
		tipoLetra = Typeface.createFromAsset(getAssets(), "font/NeoSansStd-BlackItalic.otf");

        lblVersion.setTypeface(tipoLetra);
		lblVersion.setText("GServicios 1.43");
		
		ConexionBD conex = new ConexionBD(getApplicationContext());
		conex.openDataBase();
		
		// ifnull turns a missing local URL into an empty string, so setText below never receives
		// null for the second column.
		String consulta = "SELECT url,ifnull(urlLocal,'') from Configuracion";
		
		Cursor cur = conex.ejecutaConsulta(consulta);
		
		if (cur != null) {
			// Only the first row is read; with no rows the fields keep their layout defaults.
			if (cur.moveToNext()) {
				EditText url = findViewById(R.id.txtConfiguracionUrl);
				url.setText(cur.getString(0));
				EditText urlLocal = findViewById(R.id.txtConfiguracionUrlLocal);
				urlLocal.setText(cur.getString(1));
			}
			cur.close();
		} 
		
		conex.close();

		final Button btnGuardar = findViewById(R.id.btnConfiguracionGuardar);
		btnGuardar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				EditText  url = findViewById(R.id.txtConfiguracionUrl);
				EditText  urlLocal = findViewById(R.id.txtConfiguracionUrlLocal);
				
				ConexionBD conex = new ConexionBD(getApplicationContext());
		    	conex.openDataBase();
		    	// Deleting first keeps the table at one row, which is what the first-row read in
		    	// onCreate relies on.
		    	conex.ejecutaActualizacion("DELETE FROM Configuracion");
		    	// Single quotes are doubled so the values stay inside the SQL literals
		    	conex.ejecutaActualizacion(
		    		"INSERT INTO Configuracion (url,urlLocal) VALUES('" +
		    			url.getText().toString().replace("'", "''") + "','" +
		    			urlLocal.getText().toString().replace("'", "''") + "')"
		    	);
		    	
		    	// The shared fields take the raw text, not the escaped text, so other screens use
		    	// the new addresses at once without re-reading the table.
		    	Comun.urlws = url.getText().toString();
                Comun.urlwsLocal = urlLocal.getText().toString();
		    	
		    	conex.close();

		    	Toast.makeText(
		    			getApplicationContext(), 
		    			ConfiguracionActivity.this.getResources().getString(R.string.guardado) , 
		    			Toast.LENGTH_SHORT
		    	).show();
			}
		});

		final Button btnActualizar = findViewById(R.id.btnConfiguracionActualizar);
		btnActualizar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actualizarApp();
			}
		});
	}

	private void actualizarApp() {
        // Permission is checked again at click time because the user may have denied the request
        // made in onCreate.
        if (mPermisos.checkPermisoConcedido(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        	this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					VersionesFragment versiones = VersionesFragment.newInstance("Versiones");
					versiones.show(getSupportFragmentManager(), "tagVersiones");
				}
			});
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    "Sin permiso para actualizar la aplicación",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

	private void checkPermiso(String permiso) {
		// A request is made only when the permission is not granted, and the switch handles only
		// the storage permission, so any other name is ignored.
		if (ContextCompat.checkSelfPermission(this, permiso) != PackageManager.PERMISSION_GRANTED) {
			switch (permiso) {
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					ActivityCompat.requestPermissions(
							this,
							new String[]{permiso},
							PERMISSION_REQ
					);
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQ: {
				// Only a denial shows a message; an empty result array, as on a cancelled request,
				// shows nothing.
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(
							this.getApplicationContext(),
							"Permiso denegado",
							Toast.LENGTH_LONG
					).show();
				}
			}
		}
	}

	@Override public void onDestroy() {
		super.onDestroy(); 
		
		// Dismissing dialogs that are still showing keeps their windows from outliving the
		// destroyed activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (dialog2 != null && dialog2.isShowing()) {
			dialog2.dismiss();
		}
	}

	@Override
	public void onDownloadVersion(String version) {
		// VersionesFragment calls this with the version the user picked; the version reaches the
		// task through its constructor, not through execute arguments.
		new ActualizacionAppTask(version).execute();
	}

	/**
	 * Wraps the download request: onPreExecute shows dialog2 on the UI thread, doInBackground
	 * builds the download address from the version and hands it to the library, and onPostExecute
	 * dismisses the dialog.
	 */
	private class ActualizacionAppTask extends AsyncTask<String, Void, String> {
		private String version;

		public ActualizacionAppTask(String version){
			this.version = version;
		}

		@Override
		protected void onPreExecute() {
			dialog2 = new ProgressDialog(ConfiguracionActivity.this);
			dialog2.setMessage("Actualizando...");
			
			// The dialog is shown only while the activity is not finishing, since a window cannot
			// be added for an activity that is going away.
			if (!ConfiguracionActivity.this.isFinishing())
				dialog2.show();
		}
		
		@Override
		protected String doInBackground(String... arg) {
			// The file name is the fixed prefix plus the version plus ".apk", so version "1.44"
			// requests GServicios1.44.apk; the library shows the title and the confirmation text
			// with the version and carries out the download.
			AllenVersionChecker
					.getInstance()
					.downloadOnly(UIData.create().setDownloadUrl("http://www.descargas.example/files/PDA/repo/GServicios/GServicios"+version+".apk").
							setTitle("GServicios").
							setContent(ConfiguracionActivity.this.getResources().getString(R.string.desea_actualizar_version)+" "+version+"?"))
					.executeMission(getBaseContext());

			// The returned value is not used; onPostExecute only dismisses the dialog.
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (dialog2 != null)
				dialog2.dismiss();
		}
	}
}
