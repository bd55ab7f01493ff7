package es.landezo.gservicios;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Base de los servicios de fondo: mientras está arrancado, ejecuta paso() en el hilo principal
 * cada INTERVALO, la primera vez un INTERVALO después de arrancar; stopService lo detiene.
 */
public abstract class ServicioPeriodico extends Service {
	public static final long INTERVALO = 5 * 60 * 1000;
	private Handler handler;

	private final Runnable periodo = new Runnable() {
		@Override
		public void run() {
			paso();
			handler.postDelayed(this, INTERVALO);
		}
	};

	protected abstract void paso();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(periodo, INTERVALO);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (handler != null)
			handler.removeCallbacks(periodo);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
