package es.landezo.gservicios;

import es.landezo.gservicios.entities.EnviarFotosTareaTask;

/**
 * Mientras está arrancado, cada INTERVALO envía los partes pendientes y las fotos de todas las
 * tareas (que a su vez envían las firmas); los partes, sin diálogo ni mensaje. Las AsyncTask se
 * crean desde el hilo principal.
 */
public class EnvioPartesServicio extends ServicioPeriodico {

	@Override
	protected void paso() {
		new EnviaPartes(getApplicationContext(), null, false).execute();
		new EnviarFotosTareaTask(-1, getApplicationContext(), null).execute();
	}
}
