/*
 * Starts remote calls through EjecucionAsyncTask, passing on the activity and the listener given
 * at construction. Results reach that listener rather than the caller.
 */
package es.landezo.gservicios.entities;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.tasks.EjecucionAsyncTask;

public class Llamadas {

    private AppCompatActivity activity;
    private EjecucionAsyncTask.AsyncTaskListener mListener;

    public Llamadas(AppCompatActivity activity, EjecucionAsyncTask.AsyncTaskListener listener)
    {
        this.activity = activity;
        this.mListener = listener;
    }

    // Fichaje
    public void grabaFichaje(int operario, ProgressDialog dialog)
    {
        // The leading "&" lets the string follow other query parameters; operator 7 gives
        // "&operario=7".
        String parametros = "&" + "operario=" + operario;
        // A new task is created on every call, since an AsyncTask instance can run only once.
        new EjecucionAsyncTask(this.activity,mListener, Metodos.GRABA_FICHAJE, parametros, RespuestaFichaje.class, dialog).execute();
    }

}
