package es.landezo.gservicios;

/**
 * Mientras está arrancado, cada INTERVALO consulta en un hilo aparte las tareas nuevas
 * (avisotareas) y, si hay alguna, muestra la notificación.
 */
public class NotifyService extends ServicioPeriodico {

	@Override
	protected void paso() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String numTareas = Comun.avisarTareas(NotifyService.this);
				if (numTareas != null && !numTareas.isEmpty() && !numTareas.equals("0"))
					Comun.creaNotificacion(numTareas, NotifyService.this);
			}
		}).start();
	}
}
