package es.landezo.gservicios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.servidor.ServidorPartes;

/** Base of the job tests: the stand-in server in-process, Configuracion pointed at it, AsyncTasks run in order. */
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
        ConexionBD bd = new ConexionBD(RuntimeEnvironment.getApplication());
        bd.openDataBase();
        bd.ejecutaActualizacion("UPDATE Configuracion SET url=?, urlLocal=?", new Object[]{servidor.getUrl(), servidor.getUrl()});
        bd.close();
    }

    @After
    public void pararServidor() {
        servidor.parar();
    }

    protected static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in from the start screen as a user would and returns the menu the app opens, created. */
    protected Activity entrar(String usuario, String password) {
        ActivityController<InicioActivity> inicio = Robolectric.buildActivity(InicioActivity.class).setup();
        shadowOf(inicio.get().getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ((EditText) inicio.get().findViewById(R.id.txtLoginUsuario)).setText(usuario);
        ((EditText) inicio.get().findViewById(R.id.txtLoginPassword)).setText(password);
        shadowOf(inicio.get()).clearNextStartedActivities();
        ((Button) inicio.get().findViewById(R.id.btnLoginEntrar)).performClick();
        esperar();
        Intent siguiente = shadowOf(inicio.get()).getNextStartedActivity();
        return siguiente == null ? null : abrir(siguiente);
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
