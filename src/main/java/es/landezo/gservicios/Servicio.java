/*
 * Each tick of the base class starts a thread that takes the newest cached fix across the enabled
 * providers and, if there is one, passes its latitude and longitude as strings with TIPO to
 * EnviaLocalizacion.grabaLocalizacion. No fresh location is requested.
 */
package es.landezo.gservicios;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * Mientras está arrancado, cada INTERVALO envía en un hilo aparte la última localización
 * conocida del dispositivo (grabalocalizacion).
 */
public class Servicio extends ServicioPeriodico {
	// Tipo de localización de los envíos periódicos
	public static final String TIPO = "1";

	@Override
	protected void paso() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread, where paso is called, so the send does not block it.
				Location location = ultimaLocalizacion();
				if (location != null)
					EnviaLocalizacion.grabaLocalizacion(String.valueOf(location.getLatitude()),
							String.valueOf(location.getLongitude()), TIPO, 0, 1, "");
			}
		}).start();
	}

	private Location ultimaLocalizacion() {
		// Without fine-location permission no provider is queried and the tick sends nothing, even
		// if coarse permission is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return null;
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location mejor = null;
		// getProviders(true) lists only enabled providers, and the newest fix by timestamp wins: a
		// network fix from a minute ago beats an older GPS one.
		for (String proveedor : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(proveedor);
			if (location != null && (mejor == null || location.getTime() > mejor.getTime()))
				mejor = location;
		}
		return mejor;
	}
}
