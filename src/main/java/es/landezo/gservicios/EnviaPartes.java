/*
 * Uploads queued work reports in the background. doInBackground first reads every flagged Parte
 * row into FinParte objects, each with its lines and incidences, and closes that cursor. Only then
 * does it post each part to the configured URL through EnviaFirmas.enviaFirma. A part whose post
 * returns 1 is removed from Parte, LineaParte and IncidenciaParte; each other part adds a line to
 * the returned message. onPostExecute hides the optional dialog and, when asked, toasts the count
 * plus those errors.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import es.landezo.gservicios.entities.FinParte;
import es.landezo.gservicios.entities.Gremio;
import es.landezo.gservicios.entities.LineaParte;
import es.landezo.gservicios.entities.Persona;

import java.util.ArrayList;
import java.util.List;

/**
 * Envía los partes de la tabla Parte con enviar=1, uno por petición (uploadparte), con sus líneas,
 * gremios, perjudicado y firma (EnviaFirmas.enviaFirma). Un parte y su firma se borran sólo cuando el servidor responde "OK".
 */
public class EnviaPartes extends AsyncTask<Void, Void, String> {
	private Context context;
	private ProgressDialog dialog;
	/**
	 * When false, onPostExecute shows no toast; the periodic service and FinTrabajoActivity both
	 * pass false.
	 */
	private boolean mostrarMensaje;
	/**
	 * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground ends. It counts only posts that returned 1, even if a later step throws.
	 */
	private int partesEnviados;

	/**
	 * dialog may be null; both dialog callbacks check for it before use.
	 */
	public EnviaPartes(Context c, ProgressDialog dialog, boolean mostrarMensaje){
		context=c;
		this.dialog=dialog;
		this.mostrarMensaje=mostrarMensaje;
		partesEnviados=0;
	}

	@Override
	protected void onPreExecute() {
		if(dialog!=null){
			dialog.setMessage("Enviando partes...");
			dialog.show();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		// All rows are loaded here before any upload, so the deletes below never run while the
		// query cursor is still open.
		List<FinParte>partes=new ArrayList<>();

		// Collects one line per failed part; an exception anywhere replaces it with a single
		// generic message.
		String mensaje="";
		try{
			ConexionBD bd=new ConexionBD(context);
			bd.openDataBase();
			Cursor c=bd.ejecutaConsulta("select * from Parte where enviar=1");

			// With no flagged rows the list stays empty, nothing is posted and the toast reads
			// "Partes enviados: 0".
			if(c.moveToFirst()){
				do {
					FinParte parte=new FinParte();
					parte.setIdTarea(c.getInt(c.getColumnIndex("idTarea")));
					parte.setDni(c.getString(c.getColumnIndex("dni")));
					parte.setNombreFirma(c.getString(c.getColumnIndex("nombreFirma")));
					parte.setEmail(c.getString(c.getColumnIndex("email")));
					parte.setObservaciones(c.getString(c.getColumnIndex("observaciones")));
					parte.setTerminado(c.getInt(c.getColumnIndex("terminado")));
					parte.setCorreo(c.getInt(c.getColumnIndex("correo")));
					parte.setPendienteFirma(c.getInt(c.getColumnIndex("pendienteFirma")));
					parte.setSinFirma(c.getInt(c.getColumnIndex("sinFirma")));
					parte.setHistorico(c.getInt(c.getColumnIndex("historico")));
					parte.setParentesco(c.getString(c.getColumnIndex("parentesco")));
					parte.setPresupuesto(c.getInt(c.getColumnIndex("presupuesto")));
					parte.setFechaFin(c.getString(c.getColumnIndex("fecha_fin")));
					Persona afectado=new Persona();
					afectado.setDenominacionSocial(c.getString(c.getColumnIndex("nombre_perjudicado")));
					afectado.setDireccion(c.getString(c.getColumnIndex("area_perjudicado")));
					afectado.setTelefono(c.getString(c.getColumnIndex("telefono_perjudicado")));
					parte.setAfectado(afectado);
					parte.setUsuario(c.getString(c.getColumnIndex("usuario")));
					parte.setPassword(c.getString(c.getColumnIndex("password")));
					// Sin usuario o contraseña en la fila se usan los de la sesión
					if(parte.getUsuario()==null||parte.getUsuario().equals(""))
						parte.setUsuario(Comun.usuario);
					if(parte.getPassword()==null||parte.getPassword().equals(""))
						parte.setPassword(Comun.password);
					// Lines and incidences are read per part through the same open connection, two
					// extra queries for each row.
					parte.setLineas(leeLineas(bd,parte.getIdTarea()));
					parte.setGremios(leeGremios(bd,parte.getIdTarea()));
					partes.add(parte);
				} while (c.moveToNext());
			}
			c.close();

			// An empty URL skips sending entirely: every row stays queued for a later run and no
			// error is reported.
			String url = EnviaFirmas.urlConfigurada(bd);

			if(!url.equals("")){
				for(FinParte parte:partes){
					// The endpoint is the configured URL with uploadparte appended directly, with
					// no separator added; each part sends its own credentials, after the session
					// fallback above.
					if(EnviaFirmas.enviaFirma(url + "uploadparte",parte.getUsuario(),parte.getPassword(),parte)==1){
						partesEnviados++;
						// One single-element argument array is shared by the three deletes for the
						// part, its lines and its incidences.
						Object[] id=new Object[]{parte.getIdTarea()};
						bd.ejecutaActualizacion("delete from Parte where idTarea=?",id);
						bd.ejecutaActualizacion("delete from LineaParte where idTarea=?",id);
						bd.ejecutaActualizacion("delete from IncidenciaParte where idTarea=?",id);
					}
					else{
						// Example: tasks 7 and 9 failing give two lines, "Error al enviar parte de
						// la tarea 7" and then 9, and the trailing newline is trimmed on return.
						mensaje+="Error al enviar parte de la tarea "+parte.getIdTarea()+"\n";
					}
				}
			}
			bd.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Drops any per-part lines already collected; partesEnviados still counts the uploads
			// made before the failure.
			mensaje = "Error al enviar partes";
		}
		return mensaje.trim();
	}

	@Override
	protected void onPostExecute(String mensaje) {
		// The dialog is null when started from the service or after closing a task.
		if(dialog!=null && dialog.isShowing())
			dialog.dismiss();
		// The count always comes first; trim drops the trailing newline when there were no errors,
		// giving e.g. "Partes enviados: 2".
		if(mostrarMensaje)
			Toast.makeText(context, ("Partes enviados: "+partesEnviados+"\n"+mensaje).trim(), Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the task's LineaParte rows ordered by line number, or an empty list if there are
	 * none. The cursor indexes below follow the order of the select list.
	 */
	private List<LineaParte> leeLineas(ConexionBD bd,int idTarea){
		List<LineaParte>lineas=new ArrayList<>();
		Cursor c=bd.db.rawQuery("select idTarea,linea,idTarifa,unidades,descripcion,importe,tipoTarifa,serie from LineaParte where idTarea=? order by linea",
				new String[]{String.valueOf(idTarea)});
		while(c.moveToNext()){
			LineaParte linea=new LineaParte();
			linea.setIdTarea(c.getInt(0));
			linea.setLinea(c.getInt(1));
			linea.setIdTarifa(c.getInt(2));
			linea.setUnidades(c.getDouble(3));
			linea.setDescripcion(c.getString(4));
			linea.setImporte(c.getDouble(5));
			linea.setTipoTarifa(c.getInt(6));
			linea.setSerie(c.getString(7));
			lineas.add(linea);
		}
		c.close();
		return lineas;
	}

	/**
	 * Returns the task's IncidenciaParte rows as Gremio objects with only id, tipo and
	 * observaciones set; denominacion and seleccionado keep their defaults, and no order is
	 * requested.
	 */
	private List<Gremio> leeGremios(ConexionBD bd,int idTarea){
		List<Gremio>gremios=new ArrayList<>();
		Cursor c=bd.db.rawQuery("select idGremio,tipo,observaciones from IncidenciaParte where idTarea=?",
				new String[]{String.valueOf(idTarea)});
		while(c.moveToNext()){
			Gremio gremio=new Gremio();
			gremio.setIdGremio(c.getInt(0));
			gremio.setTipo(c.getInt(1));
			gremio.setObservaciones(c.getString(2));
			gremios.add(gremio);
		}
		c.close();
		return gremios;
	}
}
