/*
 * Walks every row of the HorasEnviar table on a background thread, reading each row's fecha,
 * idTarea and accion_actual. It then closes the cursor and the database and returns an empty
 * string; the pre- and post-execute steps do nothing.
 */
package es.landezo.gservicios;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import es.landezo.gservicios.entities.HoraController;

public class EnviaHoras extends AsyncTask<String, Void, String> {
	private Context activity;	
	private HoraController hController;
	
	public EnviaHoras(Context activity){
		this.activity=activity;		
	}

	@Override
	protected void onPreExecute() {		
	}

	@Override
	protected String doInBackground(String... params) {
		ConexionBD bd=new ConexionBD(activity);
		bd.openDataBase();		
		Cursor c2=bd.ejecutaConsulta("SELECT * FROM HorasEnviar");    
		// An empty table skips the loop.
		if (c2.moveToFirst()) {
			do {
				String hora=c2.getString(c2.getColumnIndex("fecha"));
				int tarea=c2.getInt(c2.getColumnIndex("idTarea"));
				int tipo=c2.getInt(c2.getColumnIndex("accion_actual"));
			}while (c2.moveToNext());
		}		
		c2.close();		
		bd.close();		
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
	}
}
