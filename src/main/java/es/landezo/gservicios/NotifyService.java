package es.landezo.gservicios;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Mientras está arrancado, cada INTERVALO consulta en un hilo aparte las tareas nuevas
 * (avisotareas) y, si hay alguna, muestra la notificación.
 */
public class NotifyService extends Service {
	public static final long INTERVALO = 5 * 60 * 1000;
	private Handler handler;

	private final Runnable comprobar = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String numTareas = Comun.avisarTareas(NotifyService.this);
					if (numTareas != null && !numTareas.isEmpty() && !numTareas.equals("0"))
						Comun.creaNotificacion(numTareas, NotifyService.this);
				}
			}).start();
			handler.postDelayed(this, INTERVALO);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(comprobar, INTERVALO);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (handler != null)
			handler.removeCallbacks(comprobar);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
