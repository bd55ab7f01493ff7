package es.landezo.gservicios;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Mientras está arrancado, cada INTERVALO envía en un hilo aparte la última localización
 * conocida del dispositivo (grabalocalizacion).
 */
public class Servicio extends Service {
	public static final long INTERVALO = 5 * 60 * 1000;
	// Tipo de localización de los envíos periódicos
	public static final String TIPO = "1";
	private Handler handler;

	private final Runnable localizar = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Location location = ultimaLocalizacion();
					if (location != null)
						EnviaLocalizacion.grabaLocalizacion(String.valueOf(location.getLatitude()),
								String.valueOf(location.getLongitude()), TIPO, 0, 1, "");
				}
			}).start();
			handler.postDelayed(this, INTERVALO);
		}
	};

	private Location ultimaLocalizacion() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return null;
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location mejor = null;
		for (String proveedor : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(proveedor);
			if (location != null && (mejor == null || location.getTime() > mejor.getTime()))
				mejor = location;
		}
		return mejor;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(localizar, INTERVALO);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (handler != null)
			handler.removeCallbacks(localizar);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
