/*
 * Tests for the background work: `NotifyService` notifications, `EnviaPartes` and
 * `EnvioPartesServicio` uploading parts, photos and signatures, `EnviaFirmas`, and `Servicio`
 * location reports. Each test logs in and seeds the local database with `sql` and files with
 * `fichero`. It then runs a task or one service period with `periodo`, and checks the server's
 * recorded JSON, local table counts and files on disk. `parte` inserts three rows per task, one in
 * each of `Parte`, `LineaParte` and `IncidenciaParte`, which the count checks rely on.
 */
package es.landezo.gservicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The three background services, sending parts, photos and signatures, location reports. */
public class ServiciosTest extends PruebaServidor {

    /**
     * Application context shared by the notification and location lookups and by
     * `EnviaPartes`/`EnviaFirmas`.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void notifyServiceAvisaDeLasTareasNuevas() throws Exception {
        entrar("ascensores", "1234");
        // One period after starting, a single notification reports the three tasks of "ascensores"
        // as new.
        ServiceController<NotifyService> servicio = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
        periodo(NotifyService.INTERVALO);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager avisos = shadowOf(nm);
        assertEquals(1, avisos.size());
        assertEquals("Se han detectado 3 nuevas tareas", avisos.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tareas sin novedad desde la última fecha: "0", sin notificación; parado, no consulta más
        nm.cancelAll();
        // A far-future date makes no listed task newer than the last one seen, so this period must
        // post nothing.
        sql("INSERT INTO UltimaTarea VALUES ('2099/01/01 00:00:00')");
        periodo(NotifyService.INTERVALO);
        assertEquals(0, avisos.size());
        // After the row is removed every task would count as new again. Nothing is posted in the
        // next period only if `destroy()` stopped the service's scheduling.
        sql("DELETE FROM UltimaTarea");
        servicio.destroy();
        periodo(NotifyService.INTERVALO);
        assertEquals(0, avisos.size());
    }

    @Test
    public void enviaPartesSubeElParteConSuFirmaYLoBorra() throws Exception {
        Activity menu = entrar("ascensores", "1234");
        parte(1001, "");
        File firma = fichero("firma1001.jpg");
        ProgressDialog dialogo = new ProgressDialog(menu);
        // `EnviaPartes` runs with a progress dialog and the `true` flag. The test expects the
        // dialog dismissed and a count toast when it finishes.
        new EnviaPartes(menu.getApplicationContext(), dialogo, true).execute();
        esperar();

        assertTrue(shadowOf(dialogo).hasBeenDismissed());
        assertEquals("Partes enviados: 1", ShadowToast.getTextOfLatestToast());
        JsonNode parte = registro("partes", 1001);
        assertEquals("Juan", parte.path("nombreFirma").asText());
        assertEquals(1, parte.path("idoperario").asInt());
        assertEquals("Portal 2", parte.path("lineas").get(0).path("descripcion").asText());
        assertEquals(3, parte.path("gremios").get(0).path("idGremio").asInt());
        assertEquals("Vecino", parte.path("afectado").path("denominacionSocial").asText());
        assertTrue(new File(servidor.carpeta, "firmas/firma1001.jpg").isFile());
        assertFalse(firma.exists()); // "Enviar fotos" no la vuelve a subir
        // All three rows written by `parte` are deleted once the server accepts the part.
        assertEquals(0, cuenta("Parte") + cuenta("LineaParte") + cuenta("IncidenciaParte"));
    }

    @Test
    public void envioPartesServicioEnviaPartesFotosYFirmas() throws Exception {
        entrar("ascensores", "1234");
        parte(1002, "");
        File foto = fichero("foto1003.jpg");
        // A photo row for task 1003 and gremio 3, pointing at a real file, so the service has
        // something to upload.
        sql("INSERT INTO Foto(idTarea,idGremio,path,observaciones) VALUES (1003,3,?,'Cuarto de máquinas')", foto.getPath());
        File firma = fichero("firma1001.jpg");
        sql("INSERT INTO Firma VALUES (1001,'Ana','ana@example.com','Conforme','','')");
        Robolectric.buildService(EnvioPartesServicio.class).create().startCommand(0, 1);
        periodo(EnvioPartesServicio.INTERVALO);

        assertNotNull(registro("partes", 1002));
        assertEquals("Cuarto de máquinas", registro("fotos", "pathFoto", "fotos/1003/foto1003.jpg").path("observaciones").asText());
        assertEquals("Ana", registro("firmas", 1001).path("nombreFirma").asText());
        assertTrue(new File(servidor.carpeta, "firmas/firma1001.jpg").isFile());
        // The local `Parte`, `Foto` and `Firma` tables are empty and both image files are deleted
        // after their uploads.
        assertEquals(0, cuenta("Parte") + cuenta("Foto") + cuenta("Firma"));
        assertFalse(foto.exists() || firma.exists());
    }

    @Test
    public void partesYFirmasSeBorranSoloConOK() throws Exception {
        entrar("ascensores", "1234");
        // The part for task 1001 carries the password "mala". The test expects the server to
        // reject it and the part for 1002 to pass.
        parte(1001, "mala");
        parte(1002, "");
        File firma = fichero("firma1003.jpg");
        // The signature for 1003 carries user "ascensores" and password "mala" and is rejected.
        // The one for 1001 has empty fields and is accepted.
        sql("INSERT INTO Firma VALUES (1003,'Ana','','','ascensores','mala')");
        sql("INSERT INTO Firma VALUES (1001,'Juan','','','','')");
        Comun.urlws = "http://127.0.0.1:1/"; // la sesión entró por otra URL: las firmas van a la de Configuracion
        // A null dialog is passed here, so `EnviaPartes` has to run without a progress dialog.
        new EnviaPartes(ctx, null, true).execute();
        new EnviaFirmas(ctx).execute();
        esperar();

        // Contraseña rechazada: el parte 1001 se queda con sus líneas; el 1002 llega y se borra
        assertTrue(ShadowToast.showedToast("Partes enviados: 1\nError al enviar parte de la tarea 1001"));
        assertEquals(null, registro("partes", 1001));
        assertNotNull(registro("partes", 1002));
        // 3 is one row in each table for 1001. The overall total is also 3, so every row of the
        // accepted 1002 was deleted.
        assertEquals(3, cuenta("Parte WHERE idTarea=1001") + cuenta("LineaParte WHERE idTarea=1001") + cuenta("IncidenciaParte WHERE idTarea=1001"));
        assertEquals(3, cuenta("Parte") + cuenta("LineaParte") + cuenta("IncidenciaParte"));
        // La firma rechazada se queda en la tabla con su imagen
        assertEquals(1, cuenta("Firma"));
        assertEquals("Juan", registro("firmas", 1001).path("nombreFirma").asText());
        assertTrue(firma.exists());
        assertEquals("Error al enviar firma de la tarea 1003", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servicioEnviaLaUltimaLocalizacion() throws Exception {
        entrar("ascensores", "1234");
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider enabled and a last known fix set, the service's cycle has a
        // location to report.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, localizacion(36.72, -4.42));
        Robolectric.buildService(Servicio.class).create().startCommand(0, 1);
        periodo(Servicio.INTERVALO);

        JsonNode l = localizacionRecibida();
        assertEquals(36.72, l.path("latitud").asDouble(), 1e-9);
        assertEquals(-4.42, l.path("longitud").asDouble(), 1e-9);
        // A periodic report has `tipo` 1 and the logged-in operario's id, 1.
        assertEquals(1, l.path("tipo").asInt());
        assertEquals(1, l.path("idoperario").asInt());
    }

    @Test
    public void laPantallaGrabaLaLocalizacionAlIniciarJornada() throws Exception {
        MenuAscensoresActivity menu = (MenuAscensoresActivity) entrar("ascensores", "1234");
        // The location client's callbacks are played by hand before "Inicio jornada" is pressed.
        menu.onConnected(null);
        menu.onLocationChanged(localizacion(36.72, -4.42));
        menu.findViewById(R.id.btnMenuAscensoresInicioJornada).performClick();
        esperar();

        // Sin Play services en el host, el aviso llega sin coordenadas, con la acción de inicio de jornada
        JsonNode l = localizacionRecibida();
        // Start of the working day is reported with `tipo` 4.
        assertEquals(4, l.path("tipo").asInt());
        assertEquals(1, l.path("idoperario").asInt());
    }

    // --- helpers ---

    /** Runs one period of a service: the main looper advanced by the interval, then its worker threads waited for. */
    private static void periodo(long intervalo) throws InterruptedException {
        // `periodo` takes a snapshot of live threads first, so it can tell which threads the
        // service started during the interval. It waits up to five seconds for each new non-daemon
        // thread, so their network calls finish before the assertions read the server.
        Set<Thread> antes = new HashSet<>(Thread.getAllStackTraces().keySet());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(intervalo));
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!antes.contains(t) && !t.isDaemon()) t.join(5000);
        esperar();
    }

    /**
     * `parte` writes a finished part set to be sent, with a signer, an affected party, one line
     * and one incident for the task. The password is the only thing that varies between calls.
     */
    private void parte(int idTarea, String password) {
        sql("INSERT INTO Parte(idTarea,nombreFirma,email,observaciones,terminado,correo,usuario,password,pendienteFirma,enviar,sinFirma,historico,"
                + "nombre_perjudicado,area_perjudicado,telefono_perjudicado) VALUES (?,'Juan','juan@example.com','Revisado',1,0,'',?,0,1,0,0,'Vecino','2B','600000000')",
                idTarea, password);
        sql("INSERT INTO LineaParte VALUES (?,1,7,2,'Portal 2',15.5,1,'S-1')", idTarea);
        sql("INSERT INTO IncidenciaParte VALUES (?,3,1,'Revisar')", idTarea);
    }

    /**
     * `fichero` writes five bytes beginning with the JPEG start-of-image marker into
     * `Comun.getPicturesDir()`, creating the folder if needed. Upload and deletion only need the
     * file to exist.
     */
    private static File fichero(String nombre) throws Exception {
        File f = new File(Comun.getPicturesDir(), nombre);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        return f;
    }

    private static Location localizacion(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix is stamped with the current time.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The one report the server recorded. */
    private JsonNode localizacionRecibida() {
        // Exactly one location report must have reached the server; the node returned is that
        // report.
        synchronized (servidor) {
            assertEquals(1, servidor.lista("localizaciones").size());
            return servidor.lista("localizaciones").get(0);
        }
    }
}
