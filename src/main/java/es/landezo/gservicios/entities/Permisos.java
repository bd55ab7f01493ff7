package es.landezo.gservicios.entities;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Only checks whether a permission is granted; the requests are made by the activities.
 */
public class Permisos {
    private Activity activity;

    public Permisos(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermisoConcedido(String permiso) {
        return ContextCompat.checkSelfPermission(activity, permiso) == PackageManager.PERMISSION_GRANTED;
    }
}
