/*
 * Robolectric tests that drive the revision, budget, documentation and expense screens against the
 * `servidor` run by `PruebaServidor`. Each test clicks a view or list row. `pulsar` and `fila`
 * turn that click into the next started intent, and `abrir` creates the screen it names. The tests
 * then check the views, the static `Comun.revision` and `Comun.tarea` that the screens set, the
 * JSON records the server stored, and the local `FotoGasto` table. The expense tests follow a
 * fixed order: `abrirGastos`, fill in the fields, `grabar`, then `fotoTicket` answers the camera
 * request that saving leaves pending.
 */
package es.landezo.gservicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;

import es.landezo.gservicios.entities.Maquinas;
import es.landezo.gservicios.entities.Tarea;

import java.io.File;
import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Revisions and budgets, a task's documentation, and expenses with their ticket photo. */
public class RevisionesGastosTest extends PruebaServidor {

    @Test
    public void revisionesDelOperarioHastaSusHorasYObservaciones() {
        // The revisions list for the "ascensores" user starts with two rows. The count is read
        // right after `setText` with no `esperar`, so the search field has to filter the adapter
        // as soon as its text changes.
        RevisionesActivity lista = (RevisionesActivity) abrir(pulsar(tareas("ascensores"), R.id.btnMenuInicioRevisiones));
        assertEquals("Revisiones", lista.getSupportActionBar().getTitle());
        ListView lv = lista.findViewById(R.id.lvRevisiones);
        assertEquals(2, lv.getAdapter().getCount());
        ((EditText) lista.findViewById(R.id.txtRevisionesBuscar)).setText("ALAMEDA");
        assertEquals(1, lv.getAdapter().getCount());

        // Opening the single filtered row must set both `Comun.revision` and `Comun.tarea`, with
        // the revision's task 1001. The part and observations buttons below work on that shared
        // state.
        DetalleRevisionActivity detalle = (DetalleRevisionActivity) abrir(fila(lista, lv, 0));
        assertEquals(7002, Comun.revision.getIdRevision());
        assertEquals("Comunidad de Propietarios Edificio Alameda", texto(detalle, R.id.lblDetalleRevisionNombreCliente));
        assertEquals("Fincas Málaga S.L.", texto(detalle, R.id.lblDetalleRevisionAdministrador));
        assertEquals("29-12345", texto(detalle, R.id.lblDetalleRevisionRae));
        assertEquals(1001, Comun.tarea.getIdTarea());

        // The part button only has to target `OperacionesActivity`. `abrir` then only checks that
        // the screen can be created with that intent.
        Intent horas = pulsar(detalle, R.id.btnDetalleRevisionCrearParte);
        assertEquals(OperacionesActivity.class.getName(), horas.getComponent().getClassName());
        abrir(horas);
        Activity obs = abrir(pulsar(detalle, R.id.btnDetalleRevisionObservaciones));
        assertEquals(2, ((ListView) obs.findViewById(R.id.lvObservacionesTareaObs)).getAdapter().getCount());
    }

    @Test
    public void losPresupuestosTienenSuTituloYSuTarea() {
        // Budgets reuse `RevisionesActivity` and its `lvRevisiones` list, so only the action bar
        // title tells the two modes apart.
        RevisionesActivity lista = (RevisionesActivity) abrir(pulsar(tareas("ascensores"), R.id.btnMenuInicioPresupuestos));
        assertEquals("Presupuestos", lista.getSupportActionBar().getTitle());
        ListView lv = lista.findViewById(R.id.lvRevisiones);
        assertEquals(1, lv.getAdapter().getCount());
        Intent i = fila(lista, lv, 0);
        // The row's intent carries `tipo` 2, and the detail screen uses it to show the
        // "Presupuesto" title.
        assertEquals(2, i.getIntExtra("tipo", 0));
        DetalleRevisionActivity detalle = (DetalleRevisionActivity) abrir(i);
        assertEquals("Presupuesto P24/118", detalle.getSupportActionBar().getTitle());
        assertEquals("Hotel Playa Serena", texto(detalle, R.id.lblDetalleRevisionNombreCliente));
        // presupuestotarea gives the budget's task; revisiontarea would not know revision 118
        assertEquals(1003, Comun.tarea.getIdTarea());
        // `getPresupuesto` equal to 1 shows the loaded task came through the budget path.
        assertEquals(1, Comun.tarea.getPresupuesto());
    }

    @Test
    public void laDocumentacionDeUnaTareaSeVeDesdeElServidor() throws Exception {
        // Task 2002 belongs to the "reparaciones" user, so `detalleTarea` finds it by id in that
        // user's list.
        DetalleServicioActivity detalle = detalleTarea("reparaciones", 2002);
        shadowOf(detalle).clickMenuItem(R.id.documentacionTarea);
        DocumentacionActivity docu = (DocumentacionActivity) abrir(shadowOf(detalle).getNextStartedActivity());
        ListView lv = docu.findViewById(R.id.lvDocumentacion);
        assertEquals(2, lv.getAdapter().getCount());
        // Passing a null convertView builds row 1 from scratch, so its labels reflect only the
        // adapter's second document. The date appears as dd/MM/yy.
        View fila = lv.getAdapter().getView(1, null, lv);
        assertEquals("Bajante con fisura", ((TextView) fila.findViewById(R.id.lblDocumentacionObservaciones)).getText().toString());
        assertEquals("Fontanería", ((TextView) fila.findViewById(R.id.lblDocumentacionGremio)).getText().toString());
        assertEquals("04/05/24", ((TextView) fila.findViewById(R.id.lblDocumentacionFecha)).getText().toString());

        lv.performItemClick(fila, 1, 1);
        VerFotoActivity ver = (VerFotoActivity) abrir(shadowOf(docu).getNextStartedActivityForResult().intent);
        String url = shadowOf((WebView) ver.findViewById(R.id.wbFoto)).getLastLoadedUrl();
        assertEquals(servidor.getUrl().replace("resources/", "") + "fotos/2002/2002-2.jpg", url);
        // A real HTTP request to the loaded URL checks that the server sends the photo as a
        // non-empty JPEG, not just that the URL string is right.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, http.getResponseCode());
        assertEquals("image/jpeg", http.getContentType());
        assertTrue(http.getInputStream().readAllBytes().length > 0);

        Comun.tarea = null; // the system restarted the app on the detail screen: no active task
        shadowOf(detalle).clickMenuItem(R.id.documentacionTarea);
        Activity sinTarea = abrir(shadowOf(detalle).getNextStartedActivity());
        // With no active task, the documentation screen finishes itself during creation and
        // explains why in a toast.
        assertTrue(sinTarea.isFinishing());
        assertEquals("No hay tarea activa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unGastoDelServicioConSuTicketQueSeEnviaLuego() throws Exception {
        DetalleServicioActivity detalle = detalleTarea("reparaciones", 2002);
        shadowOf(detalle).clickMenuItem(R.id.gastos);
        // Opened from a task's menu, the expense screen fills the service number from the task. It
        // shows the read-only service layout and hides the field for typing a number.
        GastosActivity gastos = abrirGastos(shadowOf(detalle).getNextStartedActivity());
        assertEquals("24202", texto(gastos, R.id.txtGastosServicio));
        assertEquals(View.VISIBLE, gastos.findViewById(R.id.lytGastosServicio).getVisibility());
        assertEquals(View.GONE, gastos.findViewById(R.id.lytGastosNumeroServicio).getVisibility());

        // The provider search opens a dialog fragment tagged "tagProveedores". `esperar` lets it
        // load before the fragment is looked up.
        gastos.findViewById(R.id.btnGastosBuscarProveedor).performClick();
        esperar();
        DialogFragment proveedores = (DialogFragment) gastos.getSupportFragmentManager().findFragmentByTag("tagProveedores");
        ListView lv = proveedores.getDialog().findViewById(R.id.lvProveedores);
        // Of the four providers, only one remains after the "fontan" filter. Picking it fills the
        // provider code and name fields on the expense screen.
        assertEquals(4, lv.getAdapter().getCount());
        ((EditText) proveedores.getDialog().findViewById(R.id.txtProveedoresBuscar)).setText("fontan");
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        esperar();
        assertEquals("P002", texto(gastos, R.id.txtGastosProveedor));
        assertEquals("Fontanería Industrial Costa S.A.", texto(gastos, R.id.txtGastosNombre));
        ((EditText) gastos.findViewById(R.id.txtGastosImporte)).setText("12.5");

        // With a task, the saved expense has `tipo` 1 and carries the task id, the chosen provider
        // and the typed amount.
        JsonNode gasto = grabar(gastos);
        assertEquals(2002, gasto.path("idTarea").asInt());
        assertEquals(1, gasto.path("tipo").asInt());
        assertEquals("P002", gasto.path("proveedor").asText());
        assertEquals(12.5, gasto.path("importe").asDouble(), 0);
        // Answering the camera must insert a `FotoGasto` row that links the new expense id to task
        // 2002 and to the exact file path the camera wrote.
        String ticket = fotoTicket(gastos, gasto.path("idGasto").asInt());
        try (Cursor c = consulta("SELECT idTarea, path FROM FotoGasto WHERE idGasto = " + gasto.path("idGasto").asInt())) {
            assertTrue(c.moveToFirst());
            assertEquals(2002, c.getInt(0));
            assertEquals(ticket, c.getString(1));
        }

        // the sending service sends it with the task's photos
        Robolectric.buildService(EnvioPartesServicio.class).create().startCommand(0, 1);
        // Advancing the main looper by one `INTERVALO` lets the sending service run one cycle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EnvioPartesServicio.INTERVALO));
        // The assertion reads the node `grabar` returned before the send. It passes only if the
        // server fills "foto" into that same stored node when the ticket arrives under
        // fotos/2002/. The lock keeps the check from reading it while server threads write.
        synchronized (servidor) {
            assertEquals("fotos/2002/" + new File(ticket).getName(), gasto.path("foto").asText());
        }
        // After a successful upload the ticket's `FotoGasto` row is deleted, leaving the table
        // empty.
        try (Cursor c = consulta("SELECT idGasto FROM FotoGasto")) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void unGastoSinServicioPideProveedorONombre() throws Exception {
        // Opened from the menu with no task, the screen shows the field for typing a service
        // number. It hides both the task's service layout and the fuel litres field.
        GastosActivity gastos = gastosDelMenu("fontanero");
        assertEquals(View.VISIBLE, gastos.findViewById(R.id.lytGastosNumeroServicio).getVisibility());
        assertEquals(View.GONE, gastos.findViewById(R.id.lytGastosServicio).getVisibility());
        assertEquals(View.GONE, gastos.findViewById(R.id.lytGastosLitros).getVisibility());

        // Saving an empty form stops with a toast, and the server's expense list stays empty.
        shadowOf(gastos).clickMenuItem(R.id.grabar);
        esperar();
        assertEquals("Inserte, al menos, el nombre", ShadowToast.getTextOfLatestToast());
        assertEquals(0, servidor.lista("gastos").size());

        ((EditText) gastos.findViewById(R.id.txtGastosNombre)).setText("Bar El Puerto");
        ((EditText) gastos.findViewById(R.id.txtGastosNumeroServicio)).setText("24205");
        ((Spinner) gastos.findViewById(R.id.spGastosTipo)).setSelection(0);
        esperar();
        // Spinner position 0 gives `tipo` 0. With no task, `idTarea` is 0 and the service number
        // comes from the typed text "24205" as the integer 24205.
        JsonNode gasto = grabar(gastos);
        assertEquals(0, gasto.path("idTarea").asInt());
        assertEquals(0, gasto.path("tipo").asInt());
        assertEquals(24205, gasto.path("servicio").asInt());
        assertEquals("Bar El Puerto", gasto.path("nombre").asText());
    }

    @Test
    public void unGastoDeGasolinaLlevaVehiculoLitrosYKilometros() throws Exception {
        GastosActivity gastos = gastosDelMenu("fontanero");
        ((Spinner) gastos.findViewById(R.id.spGastosTipo)).setSelection(2);
        esperar();
        for (int id : new int[] {R.id.lytGastosMatriculas, R.id.lytGastosLitros, R.id.lytGastosLitrosDeposito, R.id.lytGastosKilometros})
            assertEquals(View.VISIBLE, gastos.findViewById(id).getVisibility());
        Spinner matriculas = gastos.findViewById(R.id.spGastosMatriculas);
        // The plate spinner lists five vehicles and starts on "3456MNP". The test then selects
        // position 1 and expects that plate in the record.
        assertEquals(5, matriculas.getAdapter().getCount());
        assertEquals("3456MNP", ((Maquinas) matriculas.getSelectedItem()).getMatricula());
        matriculas.setSelection(1);
        esperar();
        ((EditText) gastos.findViewById(R.id.txtGastosNombre)).setText("Gasolinera");
        ((EditText) gastos.findViewById(R.id.txtGastosImporte)).setText("62,75");
        ((EditText) gastos.findViewById(R.id.txtGastosLitros)).setText("40,5");
        ((EditText) gastos.findViewById(R.id.txtGastosLitrosDeposito)).setText("55");
        ((EditText) gastos.findViewById(R.id.txtGastosKilometros)).setText("123456");

        JsonNode gasto = grabar(gastos);
        assertEquals(2, gasto.path("tipo").asInt());
        assertEquals(((Maquinas) matriculas.getAdapter().getItem(1)).getMatricula(), gasto.path("matricula").asText());
        assertEquals(62.75, gasto.path("importe").asDouble(), 0);
        assertEquals(40.5, gasto.path("litros").asDouble(), 0);
        assertEquals(55, gasto.path("litrosdeposito").asDouble(), 0);
        assertEquals(123456, gasto.path("kilometros").asDouble(), 0);
    }

    // --- helpers ---

    private DetalleServicioActivity detalleTarea(String usuario, int idTarea) {
        // `detalleTarea` looks the task up by id rather than by position, so a change in list
        // order does not break it. If the id is not listed, it fails with an AssertionError.
        Activity inicio = tareas(usuario);
        ListView lv = inicio.findViewById(R.id.lvTareas);
        for (int pos = 0; pos < lv.getAdapter().getCount(); pos++)
            if (((Tarea) lv.getAdapter().getItem(pos)).getIdTarea() == idTarea)
                return (DetalleServicioActivity) abrir(fila(inicio, lv, pos));
        throw new AssertionError("Tarea " + idTarea + " no listada");
    }

    private GastosActivity gastosDelMenu(String usuario) throws Exception {
        // Password "1234" logs in. The menu's expenses intent carries the string "0" as `tarea`,
        // which the screen takes as having no task.
        Activity menu = entrar(usuario, "1234");
        shadowOf(menu).clickMenuItem(R.id.gastos);
        Intent i = shadowOf(menu).getNextStartedActivity();
        assertEquals("0", i.getStringExtra("tarea"));
        return abrirGastos(i);
    }

    /** Opens the expenses screen on a device with a camera app, its permissions granted and the location client connected. */
    private static GastosActivity abrirGastos(Intent i) throws Exception {
        // `camara()` runs before the screen is created. `onConnected(null)` then plays the
        // location client's connected callback, which the screen would otherwise wait for.
        camara();
        GastosActivity gastos = (GastosActivity) abrir(i);
        gastos.onConnected(null);
        return gastos;
    }

    /** "Grabar"; returns the expense the server recorded, the camera being asked for. */
    private JsonNode grabar(GastosActivity gastos) {
        // Counting before the save lets `grabar` require exactly one new record and return the one
        // at the old size. For example, with 2 expenses already stored, it returns index 2.
        int antes = servidor.lista("gastos").size();
        shadowOf(gastos).clickMenuItem(R.id.grabar);
        esperar();
        assertEquals("Se han grabado los gastos correctamente", ShadowToast.getTextOfLatestToast());
        synchronized (servidor) {
            assertEquals(antes + 1, servidor.lista("gastos").size());
            return servidor.lista("gastos").get(antes);
        }
    }

    /** The camera app takes the ticket into the file the app chose and answers RESULT_OK; returns the file. */
    private String fotoTicket(GastosActivity gastos, int idGasto) throws Exception {
        // Saving leaves a pending `ACTION_IMAGE_CAPTURE` request whose `EXTRA_OUTPUT` is set, so
        // the photo goes to a file and no data comes back in the result.
        Intent camara = shadowOf(gastos).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        assertNotNull(camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The test writes a real 1600x1200 JPEG to GServicios/Gasto-<idGasto>.jpg on external
        // storage. The checks on the `FotoGasto` row then require the app to have chosen that same
        // path.
        File ticket = new File(Environment.getExternalStorageDirectory(), "GServicios/Gasto-" + idGasto + ".jpg");
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", ticket);
        // Returning RESULT_OK with null data is enough. The screen must then toast "Foto guardada"
        // and finish.
        shadowOf(gastos).receiveResult(camara, Activity.RESULT_OK, null);
        esperar();
        assertEquals("Foto guardada", ShadowToast.getTextOfLatestToast());
        assertTrue(gastos.isFinishing());
        return ticket.getPath();
    }

    /**
     * `pulsar` clicks a view, waits for background work, then returns the next plain
     * `startActivity` intent.
     */
    private static Intent pulsar(Activity a, int id) {
        a.findViewById(id).performClick();
        esperar();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Some rows start their screen with `startActivity` and others for a result. `fila` checks the
     * plain queue first, then the for-result queue.
     */
    private static Intent fila(Activity a, ListView lv, int pos) {
        tocar(lv, pos);
        Intent i = shadowOf(a).getNextStartedActivity();
        return i != null ? i : shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /**
     * Each call opens its own `ConexionBD`. The callers close the returned cursor with
     * try-with-resources.
     */
    private static Cursor consulta(String sql) {
        ConexionBD bd = new ConexionBD(RuntimeEnvironment.getApplication());
        bd.openDataBase();
        return bd.ejecutaConsulta(sql);
    }
}
