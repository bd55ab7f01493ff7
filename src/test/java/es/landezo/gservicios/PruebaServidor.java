package es.landezo.gservicios;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.servidor.ServidorPartes;

/** Base of the screen tests: the stand-in server in-process, Configuracion pointed at it, AsyncTasks run in order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PruebaServidor.ToastSinTexto.class)
public abstract class PruebaServidor {

    /** Play services is not on the host, so the screens' GoogleApiClient fails with a null message; a device toasts it empty, Robolectric's Toast throws. */
    @Implements(Toast.class)
    public static class ToastSinTexto extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    @Rule public TemporaryFolder carpeta = new TemporaryFolder();
    protected ServidorPartes servidor;

    @Before
    public void arrancarServidor() throws Exception {
        servidor = ServidorPartes.arrancar(0, carpeta.newFolder("servidor"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps its roots in a static cache: drop the previous test's storage folders
        java.lang.reflect.Field raices = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        raices.setAccessible(true);
        ((java.util.Map<?, ?>) raices.get(null)).clear();
        sql("UPDATE Configuracion SET url=?, urlLocal=?", servidor.getUrl(), servidor.getUrl());
    }

    @After
    public void pararServidor() {
        servidor.parar();
    }

    /** The dialog of the DialogFragment shown under that tag. */
    protected static AlertDialog dialogo(Activity a, String tag) {
        return (AlertDialog) ((DialogFragment) ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Writes the part's observations through the work report's observations dialog. */
    protected static void observaciones(Activity parte, String texto) {
        parte.findViewById(R.id.btnParteTrabajoObservaciones).performClick();
        esperar();
        AlertDialog obs = dialogo(parte, "tagObservaciones");
        ((EditText) obs.findViewById(R.id.txtFragmentObservacionesObs)).setText(texto);
        obs.dismiss();
        esperar();
    }

    protected static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in from the start screen as a user would and returns the menu the app opens, created. */
    protected Activity entrar(String usuario, String password) {
        InicioActivity inicio = inicio(usuario, password);
        shadowOf(inicio).clearNextStartedActivities();
        inicio.findViewById(R.id.btnLoginEntrar).performClick();
        esperar();
        Intent siguiente = shadowOf(inicio).getNextStartedActivity();
        return siguiente == null ? null : abrir(siguiente);
    }

    /** The start screen with the location permission granted and the user and password typed. */
    protected static InicioActivity inicio(String usuario, String password) {
        InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((EditText) a.findViewById(R.id.txtLoginUsuario)).setText(usuario);
        ((EditText) a.findViewById(R.id.txtLoginPassword)).setText(password);
        return a;
    }

    /** Logs in and opens the task list as the user does (the menu's Tareas button, or straight in Comunidades/Acosol). */
    protected MenuInicioActivity tareas(String usuario) {
        Activity menu = entrar(usuario, "1234");
        if (menu instanceof MenuInicioActivity) return (MenuInicioActivity) menu;
        ((MenuAscensoresActivity) menu).onConnected(null);
        gps(menu);
        menu.findViewById(R.id.btnMenuAscensoresTareas).performClick();
        return (MenuInicioActivity) abrir(shadowOf(menu).getNextStartedActivity());
    }

    /** Turns the device's GPS on. */
    protected static void gps(Activity a) {
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A camera app on the device and the camera and storage permissions granted. */
    protected static void camara() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camara = new ComponentName("com.camara", "com.camara.Camara");
        IntentFilter filtro = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camara);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camara, filtro);
    }

    /** The text of a TextView of the screen. */
    protected static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A row of a list, drawn by its adapter. */
    protected static View fila(ListView lv, int pos) {
        return lv.getAdapter().getView(pos, null, lv);
    }

    /** Taps a row of a list as the user does. */
    protected static void tocar(ListView lv, int pos) {
        lv.performItemClick(fila(lv, pos), pos, lv.getAdapter().getItemId(pos));
        esperar();
    }

    /** Runs an update on the app's database, with ? args. */
    protected static void sql(String sql, Object... args) {
        ConexionBD bd = new ConexionBD(RuntimeEnvironment.getApplication());
        bd.openDataBase();
        bd.ejecutaActualizacion(sql, args);
        bd.close();
    }

    /** The first column of a local query's rows. */
    protected static List<String> columna(String sql) {
        ConexionBD bd = new ConexionBD(RuntimeEnvironment.getApplication());
        bd.openDataBase();
        List<String> l = new ArrayList<>();
        try (Cursor c = bd.ejecutaConsulta(sql)) {
            while (c.moveToNext()) l.add(c.getString(0));
        }
        bd.close();
        return l;
    }

    /** Rows of a local table (optionally with a WHERE). */
    protected static int cuenta(String tabla) {
        return Integer.parseInt(columna("SELECT count(*) FROM " + tabla).get(0));
    }

    /** The server's record of lista for a task. */
    protected JsonNode registro(String lista, int idTarea) {
        return registro(lista, "idTarea", String.valueOf(idTarea));
    }

    /** The first record of the server's lista whose campo is valor, or null. */
    protected JsonNode registro(String lista, String campo, String valor) {
        synchronized (servidor) {
            for (JsonNode n : servidor.lista(lista))
                if (n.path(campo).asText().equals(valor)) return n;
        }
        return null;
    }

    protected static Activity abrir(Intent intent) {
        try {
            Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(clase, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
