/*
 * Sends a location record (latitude, longitude, type, task id, conecta flag and observations) to
 * the "grabalocalizacion" REST service with Comun's credentials. As a task it runs
 * grabaLocalizacion in the background and prints the server message or an error; the static method
 * can also be called directly.
 */
package es.landezo.gservicios;

import android.os.AsyncTask;

import es.landezo.gservicios.entities.Respuesta;

import java.net.URLEncoder;

public class EnviaLocalizacion extends AsyncTask<Void, Void, Respuesta> {
	private int conecta;
	private String latitud;
	private String longitud;
	private String tipo;
	private int idTarea;
	private String observaciones;
	
	public EnviaLocalizacion(String lat, String lon, String tipo,int idTarea,int conecta,String observaciones){
		this.latitud=lat;
		this.longitud=lon;
		this.tipo=tipo;
		this.idTarea=idTarea;
		this.conecta=conecta;
		this.observaciones=observaciones;
	}

	@Override
	protected void onPreExecute() {	
		System.out.println("GRABANDO LOCALIZACION");
	}

	@Override
	protected Respuesta doInBackground(Void... params) {
		return grabaLocalizacion(latitud,longitud,tipo,idTarea, conecta,observaciones);		
	}

	@Override
	protected void onPostExecute(Respuesta mensaje) {
		String texto;
		// The server message is printed for any respuesta id; only a null response gets the local
		// error text.
		if(mensaje!=null){
			if(mensaje.getId()==1){				
				texto=mensaje.getMensaje();				
			}
			else
				texto=mensaje.getMensaje();
		}
		else{
			texto="Error al grabar localización";
		}
		System.out.println(texto);
		System.out.println("FIN GRAB LOCALIZACION");
	}	
		
	public static Respuesta grabaLocalizacion(String lat, String lon, String tipo,int idTarea, int conecta,String observaciones){		
		// lat, lon, tipo and observaciones must be non-null, since URLEncoder.encode throws on
		// null; conecta is appended as a plain number.
		String params="&latitud=" + URLEncoder.encode(lat) + "&longitud=" + URLEncoder.encode(lon)
				+ "&tipo=" + URLEncoder.encode(tipo) + "&tarea=" + URLEncoder.encode(String.valueOf(idTarea))
				+ "&conecta=" + conecta+"&observaciones="+URLEncoder.encode(observaciones);
		return CallRest.get(Comun.urlws, "grabalocalizacion", Comun.usuario, Comun.password,
				params, Respuesta.class);
	}
}
