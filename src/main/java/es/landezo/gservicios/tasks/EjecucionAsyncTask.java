package es.landezo.gservicios.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.CallRest;
import es.landezo.gservicios.Comun;

/**
 * Clase para ejecutar tareas asyncronas.
 *
 * Solo ejecuta métodos get.
 *
 * Para utilizarla simplenete se debe crear la clase desde la activity con el nombre de la
 * activity, el metodo a llamar, los paramtros y la clase que se espera como resultado.
 *
 * Crear objeto con nombre de la activity y con el nombre del metdo
 *
 * Método onAsyncTaskReturn() se debe implementar en la activity con el interface
 */
public class EjecucionAsyncTask extends AsyncTask<String, Void, Object> {

    private String usuario;
    private String password;
    private String metodo;
    private String parametros;
    private Class c;
    private ProgressDialog dialog;

    private AppCompatActivity activity;

    private AsyncTaskListener mListener = null;

    /**
     * Reads Comun.usuario and Comun.password once, when the task is built. Later changes to them
     * do not affect a task already created.
     */
    public EjecucionAsyncTask(AppCompatActivity activity, AsyncTaskListener mListener, String metodo, String parametros, Class c, ProgressDialog dialog) {
        this.activity = activity;
        this.mListener = mListener;
        this.usuario = Comun.usuario;
        this.password = Comun.password;
        this.parametros = parametros;
        this.c = c;
        this.metodo = metodo;
        this.dialog = dialog;

    }

    /**
     * Use this form to call with explicit credentials instead of the shared ones in Comun.
     */
    public EjecucionAsyncTask(AppCompatActivity activity, AsyncTaskListener mListener, String usuario, String password, String metodo, String parametros, Class c, ProgressDialog dialog) {
        this.activity = activity;
        this.mListener = mListener;
        this.usuario = usuario;
        this.password = password;
        this.parametros = parametros;
        this.c = c;
        this.metodo = metodo;
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        // Showing a dialog on a finishing activity can fail because its window is going away, so
        // the dialog is skipped.
        if (dialog != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    @Override
    protected Object doInBackground(String... entrada) {
        // The varargs passed to execute are ignored. Everything the call needs comes from the
        // constructor.
        return CallRest.get(Comun.urlws, metodo, usuario, password, parametros, c);
    }

    @Override
    protected void onPostExecute(Object result) {

        //Se comprueba que no haya cambiado de estado
        if (activity.isDestroyed()) {
            // When the activity is destroyed the dialog is not dismissed and the listener is never
            // called. Callers get no result in that case.
            return;
        }

        //Se oculta el progressBar
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        //Se devuelve al a activity el resultado
        if (mListener != null) {
            // metodo is passed back so one listener can tell apart several concurrent calls. The
            // listener must cast obj to the class given as c.
            mListener.onAsyncTaskReturn(metodo, result);
        }
    }


    public interface AsyncTaskListener{
        void onAsyncTaskReturn(String method,Object obj);
    }

}
