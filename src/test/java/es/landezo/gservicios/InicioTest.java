/*
 * Robolectric tests for the start screen: logging in to each mode, refused logins, exiting,
 * connection settings, app updates and crash traces. Results are checked in three places: the
 * local database through fila and cuenta, the server's lists under synchronized (servidor), and
 * what the shadow application recorded as started activities and services or stopped services.
 * pulsar and responder click a button and wait, then report what followed.
 */
package es.landezo.gservicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import es.landezo.gservicios.entities.Version;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Log in, exit, connection settings, app update and crash traces, from the start screen. */
public class InicioTest extends PruebaServidor {

    /**
     * The three service classes that a login starts and that exiting stops.
     */
    private static final String[] SERVICIOS = {"es.landezo.gservicios.EnvioPartesServicio", "es.landezo.gservicios.NotifyService", "es.landezo.gservicios.Servicio"};
    private final Application app = RuntimeEnvironment.getApplication();

    private String[] fila(String sql) {
        // Opens the app's local database, reads only the first row of the query as strings, and
        // closes the cursor and the database. It returns null when there is no row.
        ConexionBD bd = new ConexionBD(app);
        bd.openDataBase();
        Cursor c = bd.ejecutaConsulta(sql);
        String[] r = null;
        if (c.moveToFirst()) {
            r = new String[c.getColumnCount()];
            for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
        }
        c.close();
        bd.close();
        return r;
    }

    private int enServidor(String lista) {
        // Counts a server list while holding the server's lock, because app threads change the
        // same lists.
        synchronized (servidor) { return servidor.lista(lista).size(); }
    }

    private Intent pulsar(Activity a, int boton) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        a.findViewById(boton).performClick();
        esperar();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void responder(int boton) {
        // Clicks the given button of the latest alert dialog and waits for what that starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        esperar();
    }

    @Test
    public void entrarEnAscensoresGuardaCredencialesCargaGremiosYArrancaLosServicios() throws Exception {
        Activity menu = entrar("ascensores", "1234");

        assertTrue(menu instanceof MenuAscensoresActivity);
        assertEquals("Ascensores", Comun.modoAplicacion);
        assertEquals(1, Comun.operario.getIdoperario());
        // The login stores the user and password in the Configuracion table.
        assertEquals("ascensores,1234", String.join(",", fila("SELECT usuario,password FROM Configuracion")));
        assertEquals(enServidor("gremios"), cuenta("Gremio"));
        // This ascensores login loads gremios but no articles.
        assertEquals(0, cuenta("Tarifa"));
        Set<String> arrancados = new TreeSet<>();
        // Services may start after the login returns, so the check repeats up to 50 times, 100 ms
        // apart, about five seconds in all, until all three classes appear.
        for (int i = 0; i < 50 && arrancados.size() < 3; i++) {
            Thread.sleep(100);
            for (Intent s : shadowOf(app).getAllStartedServices()) arrancados.add(s.getComponent().getClassName());
        }
        assertEquals(Set.of(SERVICIOS), arrancados);
    }

    @Test
    public void primerLoginEnAscensoresCargaArticulosYLuegoGremios() {
        assertTrue(entrar("tecnico", "1234") instanceof MenuAscensoresActivity);

        assertEquals(enServidor("articulos"), cuenta("Tarifa"));
        assertEquals(enServidor("gremios"), cuenta("Gremio"));
        String codigo;
        synchronized (servidor) { codigo = servidor.lista("articulos").get(0).path("codigo").asText(); }
        // The code of the server's first article can be found in the local Tarifa table.
        assertNotNull(fila("SELECT idTarifa FROM Tarifa WHERE codigo='" + codigo + "'"));
        assertEquals("tecnico", fila("SELECT usuario FROM Configuracion")[0]);
    }

    @Test
    public void cadaModoAbreSuMenu() {
        assertTrue(entrar("reparaciones", "1234") instanceof MenuAscensoresActivity);
        // A password with + and & must still log in, so the login has to encode them.
        synchronized (servidor) { ((ObjectNode) registro("operarios", "usuario", "comunidades")).put("password", "1+2&3"); }
        assertTrue(entrar("comunidades", "1+2&3") instanceof MenuInicioActivity);
        assertEquals("Comunidades", Comun.modoAplicacion);
        assertTrue(entrar("acosol", "1234") instanceof MenuInicioActivity);
        assertEquals("Acosol", Comun.modoAplicacion);
        // After the Acosol login, the Gremio table is empty.
        assertEquals(0, cuenta("Gremio"));
    }

    @Test
    public void contrasenaMalaYVersionRechazadaNoEntran() {
        // A wrong password starts no screen and leaves usuario null in Configuracion.
        assertNull(pulsar(inicio("ascensores", "mala"), R.id.btnLoginEntrar));
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertNull(fila("SELECT usuario FROM Configuracion")[0]);

        synchronized (servidor) {
            for (JsonNode v : servidor.lista("versiones"))
                if (v.path("version").asText().equals("1.43")) ((ObjectNode) v).put("permitida", 0);
        }
        assertNull(pulsar(inicio("ascensores", "1234"), R.id.btnLoginEntrar));
        assertEquals("Versión del programa no permitido. Actualícelo", ShadowToast.getTextOfLatestToast());
        assertNull(fila("SELECT usuario FROM Configuracion")[0]);
    }

    @Test
    public void salirPreguntaYSiCancelaNotificacionesParaLosServicios() {
        // Makes the three services look as if they were running, so the exit flow finds them and
        // stops them.
        List<ActivityManager.RunningServiceInfo> corriendo = new ArrayList<>();
        for (String s : SERVICIOS) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, s);
            corriendo.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(corriendo);

        // Each round first answers "no" to exiting, which keeps the screen open. It then confirms
        // exiting and answers the notifications question: negative in round one, positive in round
        // two.
        for (int respuesta : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            ActivityController<InicioActivity> c = Robolectric.buildActivity(InicioActivity.class).setup();
            c.get().onBackPressed();
            esperar();
            assertEquals("¿Desea salir de la aplicación?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            responder(DialogInterface.BUTTON_NEGATIVE);
            assertFalse(c.get().isFinishing());

            c.get().onBackPressed();
            esperar();
            responder(DialogInterface.BUTTON_POSITIVE);
            assertEquals("¿Desea cancelar las notificaciones de la aplicación?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            responder(respuesta);
            assertTrue(c.get().isFinishing());
            c.destroy();
            // The process is killed only when the notifications question is answered yes.
            assertEquals(respuesta == DialogInterface.BUTTON_POSITIVE, ShadowProcess.wasKilled(Process.myPid()));
        }
        Set<String> parados = new TreeSet<>();
        // Services stopped in both rounds are gathered into a set, so repeated stops collapse and
        // the set must equal the three classes.
        for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) parados.add(s.getComponent().getClassName());
        assertEquals(Set.of(SERVICIOS), parados);
    }

    @Test
    public void configuracionGuardaLasUrlsQueUsaElInicio() {
        InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.menuInicioConfiguracion);
        Activity cfg = abrir(shadowOf(app).getNextStartedActivity());
        EditText url = cfg.findViewById(R.id.txtConfiguracionUrl), urlLocal = cfg.findViewById(R.id.txtConfiguracionUrlLocal);
        // Both address fields start with the test server's address.
        assertEquals(servidor.getUrl(), url.getText().toString());
        assertEquals(servidor.getUrl(), urlLocal.getText().toString());

        url.setText("");
        cfg.findViewById(R.id.btnConfiguracionGuardar).performClick();
        assertEquals(cfg.getString(R.string.guardado), ShadowToast.getTextOfLatestToast());
        // Saving with an empty main address stores "" for url and keeps urlLocal.
        assertEquals("," + servidor.getUrl(), String.join(",", fila("SELECT url,urlLocal FROM Configuracion")));

        a = inicio("comunidades", "1234");
        // With no main address, logging in is refused, while entering as office still opens
        // MenuInicioActivity and stores the user.
        assertNull(pulsar(a, R.id.btnLoginEntrar));
        assertEquals("Debe configurar la conexión", ShadowToast.getTextOfLatestToast());
        Intent menu = pulsar(a, R.id.btnInicioEntrarOficina);
        assertEquals(MenuInicioActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("comunidades", fila("SELECT usuario FROM Configuracion")[0]);
    }

    /** The connection settings, opened from the start screen's menu, with the storage permission granted. */
    private ConfiguracionActivity configuracion() {
        // Grants storage before the start screen is built, so the settings screen can go on to
        // download the update.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.menuInicioConfiguracion);
        return (ConfiguracionActivity) abrir(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void actualizarDescargaLaVersionElegidaYAbreElInstalador() {
        ConfiguracionActivity cfg = configuracion();
        cfg.findViewById(R.id.btnConfiguracionActualizar).performClick();
        esperar();

        DialogFragment versiones = (DialogFragment) cfg.getSupportFragmentManager().findFragmentByTag("tagVersiones");
        ListView lv = versiones.getDialog().findViewById(R.id.lvVersiones);
        // The list offers the 1.43 release and a development entry, whose title comes from a
        // string resource.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("1.43", ((Version) lv.getAdapter().getItem(0)).getVersion());
        assertEquals(cfg.getString(R.string.version_desarrollo), ((Version) lv.getAdapter().getItem(1)).getTitulo());
        // Picking the development entry leads to a confirmation that names version 1.44.
        lv.performItemClick(null, 1, 1);
        esperar();

        // The confirmation is an activity that shows the alert once it is opened.
        Intent pregunta = shadowOf(app).getNextStartedActivity();
        assertNotNull(pregunta);
        abrir(pregunta);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GServicios", shadowOf(d).getTitle().toString());
        assertEquals(cfg.getString(R.string.desea_actualizar_version) + " 1.44?", shadowOf(d).getMessage().toString());
        responder(DialogInterface.BUTTON_POSITIVE);

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Confirming queues exactly one download, for the file GServicios1.44.apk.
        assertEquals(1, shadowOf(dm).getRequestCount());
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        long id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        c.close();
        DownloadManager.Request peticion = shadowOf(dm).getRequest(id);
        assertTrue(shadowOf(peticion).getUri().toString().endsWith("/GServicios1.44.apk"));

        // Marks the download as finished and broadcasts its id. The app then starts an ACTION_VIEW
        // intent with the Android package MIME type to install it.
        shadowOf(peticion).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        esperar();
        Intent instalar = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        assertNotNull(instalar.getData());
    }

    @Test
    public void volverAntesDeQueLleguenLasVersionesNoFalla() {
        ConfiguracionActivity cfg = configuracion();
        List<Runnable> enCamino = new ArrayList<>();
        // AsyncTask jobs are collected here instead of being run, so the versions dialog is still
        // waiting when its positive button is pressed.
        ShadowPausedAsyncTask.overrideExecutor(enCamino::add); // the versions' request not answered yet
        cfg.findViewById(R.id.btnConfiguracionActualizar).performClick();
        esperar();
        DialogFragment versiones = (DialogFragment) cfg.getSupportFragmentManager().findFragmentByTag("tagVersiones");
        ((AlertDialog) versiones.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        // Exactly one request was held back. Running it after the dialog has closed must not add
        // the fragment again or close the settings screen.
        assertEquals(1, enCamino.size());
        enCamino.get(0).run();
        esperar();
        assertFalse(versiones.isAdded());
        assertFalse(cfg.isFinishing());
    }

    @Test
    public void conPermisoDeTelefonoSeGuardaLaTrazaDeUnFallo() throws Exception {
        Thread.UncaughtExceptionHandler previo = Thread.getDefaultUncaughtExceptionHandler();
        File[] guardadas = new File[0];
        try {
            Robolectric.buildActivity(InicioActivity.class).setup();
            // Without the phone-state permission, the default handler for uncaught exceptions is
            // left as it was.
            assertSame(previo, Thread.getDefaultUncaughtExceptionHandler());

            // The app sends kept traces to its vendor's host on the next start: none exists here when it registers.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            InicioActivity a = Robolectric.buildActivity(InicioActivity.class).setup().get();
            assertNotSame(previo, Thread.getDefaultUncaughtExceptionHandler());
            // An exception thrown on a separate thread reaches the app's handler, which writes one
            // .stacktrace file to the files directory.
            Thread t = new Thread(() -> { throw new IllegalStateException("fallo de prueba"); });
            t.start();
            t.join();

            guardadas = a.getFilesDir().listFiles((d, n) -> n.endsWith(".stacktrace"));
            assertEquals(1, guardadas.length);
            String traza = new String(Files.readAllBytes(guardadas[0].toPath()));
            assertTrue(traza.contains("IllegalStateException: fallo de prueba"));
        } finally {
            // Puts back the earlier handler and deletes the trace files, so other tests see
            // neither.
            Thread.setDefaultUncaughtExceptionHandler(previo);
            for (File f : guardadas) f.delete();
        }
    }
}
