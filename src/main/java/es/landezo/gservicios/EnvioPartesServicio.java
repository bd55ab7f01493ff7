package es.landezo.gservicios;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import es.landezo.gservicios.entities.EnviarFotosTareaTask;

/**
 * Mientras está arrancado, cada INTERVALO envía los partes pendientes y las fotos de todas las
 * tareas (que a su vez envían las firmas); los partes, sin diálogo ni mensaje.
 */
public class EnvioPartesServicio extends Service {
	public static final long INTERVALO = 5 * 60 * 1000;
	private Handler handler;

	private final Runnable enviar = new Runnable() {
		@Override
		public void run() {
			new EnviaPartes(getApplicationContext(), null, false).execute();
			new EnviarFotosTareaTask(-1, getApplicationContext(), null).execute();
			handler.postDelayed(this, INTERVALO);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Las AsyncTask se crean desde el hilo principal
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(enviar, INTERVALO);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (handler != null)
			handler.removeCallbacks(enviar);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
