/*
 * Tests for an operario's day: the task list with its colours and new-task notice, the service
 * detail in each display mode, the four time stamps on `OperacionesActivity`, and choosing a
 * vehicle. Static helpers read the list's item ids and row colours and open a row's screen through
 * the for-result queue. `horas` and `comoPantalla` turn the server's hour records into the text
 * the screens should show. Some tests break the connection on purpose by changing `Comun.password`
 * or `Comun.urlws` and check the error messages.
 */
package es.landezo.gservicios;

import static es.landezo.gservicios.MenusTest.mensaje;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import es.landezo.gservicios.adapters.TareaAdapter;
import es.landezo.gservicios.entities.Tarea;

/** A task's day: the task list, the service detail, the time stamps and the vehicle. */
public class TareaDiaTest extends PruebaServidor {

    private static ListView lista(MenuInicioActivity m) {
        return m.findViewById(R.id.lvTareas);
    }

    /**
     * `ids` uses `getItemId`, so these lists depend on the adapter returning each task's id as its
     * item id.
     */
    private static List<Integer> ids(ListAdapter a) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) l.add((int) a.getItemId(i));
        return l;
    }

    private static int colorHora(View fila) {
        // `colorHora` reads the solid background colour of the hour cell. It throws
        // ClassCastException if that background is not a ColorDrawable.
        return ((ColorDrawable) fila.findViewById(R.id.horaCita).getBackground()).getColor();
    }

    /** Clicks a row of the list and returns the screen it starts, created. */
    private static Activity abrirTarea(MenuInicioActivity m, int pos) {
        // The row is clicked with a null view. Task rows start their screen for a result, so the
        // intent is taken from that queue.
        lista(m).performItemClick(null, pos, 0);
        return abrir(shadowOf(m).getNextStartedActivityForResult().intent);
    }

    /** The server's time ("yyyy/MM/dd HH:mm:ss") as the screens show it. */
    private static String comoPantalla(JsonNode h, String campo) {
        // For example, "2024/05/06 08:12:00" becomes "06/05/2024 08:12:00".
        return LocalDateTime.parse(h.path(campo).asText(), DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"))
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
    }

    private List<JsonNode> horas(int tarea) {
        List<JsonNode> l = new ArrayList<>();
        synchronized (servidor) {
            // Matching records are copied while holding the server's lock, so callers can read the
            // list afterwards without it.
            for (JsonNode h : servidor.lista("horas")) if (h.path("tarea").asInt() == tarea) l.add(h);
        }
        return l;
    }

    @Test
    public void laListaDeTareasAnunciaLasNuevasYAbreCadaTarea() {
        // Seeding the last-seen date as 2024/05/05 makes exactly one listed task newer. After
        // listing, the table must hold the newest date, 2024/05/06 08:12:00.
        sql("INSERT INTO UltimaTarea VALUES('2024/05/05 00:00:00')");
        MenuInicioActivity m = tareas("ascensores");
        ListAdapter a = lista(m).getAdapter();
        assertEquals(List.of(1001, 1002, 1003), ids(a));
        // Each of the three rows gets its own hour colour, read from a fresh row view.
        assertEquals(Color.parseColor("#F34242"), colorHora(a.getView(0, null, lista(m))));
        assertEquals(Color.parseColor("#3CB371"), colorHora(a.getView(1, null, lista(m))));
        assertEquals(Color.parseColor("#E8B21E"), colorHora(a.getView(2, null, lista(m))));
        assertEquals("¡Tiene 1 tarea/s nueva/s!", mensaje(m, "tagTiempoEmpleado"));
        assertEquals(List.of("2024/05/06 08:12:00"), columna("SELECT fecha FROM UltimaTarea"));
        NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Se han detectado 1 nuevas tareas", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());

        // Row 1 opens the service detail and sets `Comun.tarea` to 1002.
        assertEquals(DetalleServicioActivity.class, abrirTarea(m, 1).getClass());
        assertEquals(1002, Comun.tarea.getIdTarea());

        synchronized (servidor) {
            // The copy keeps every field of 1002 except the id. After a refresh it is listed right
            // after 1002, ahead of 1003, so the order comes from those shared fields and not from
            // the id.
            ObjectNode nueva = registro("tareas", 1002).deepCopy();
            nueva.put("idTarea", 1005);
            servidor.lista("tareas").add(nueva);
        }
        shadowOf(m).clickMenuItem(R.id.MenuInicioActualizar);
        esperar();
        assertEquals(List.of(1001, 1002, 1005, 1003), ids(lista(m).getAdapter()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // anchos de texto reales
    public void laTareaPendienteDeFirmaLlevaAlCierreYLasFilasRecicladasNoArrastranIconoColorNiOperario() {
        MenuInicioActivity m = tareas("reparaciones");
        ListView lv = lista(m);
        assertEquals(List.of(2004, 2003, 2001, 2002), ids(lv.getAdapter()));
        // The customer name at position 1 is lengthened before its row is built. The measure at an
        // exact 320 px width then checks that the pending-signature icon still gets room.
        m.tareas.get(1).getServicio().getCliente().getPersona().setDenominacionSocial("Comunidad de Propietarios Residencial Los Pinos");
        View fila = lv.getAdapter().getView(1, null, lv);
        assertEquals(View.VISIBLE, fila.findViewById(R.id.pendienteFirma).getVisibility());
        fila.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(fila.findViewById(R.id.pendienteFirma).getMeasuredWidth() > 0); // con un nombre largo
        assertEquals(Color.BLACK, colorHora(fila));
        // Reusing that row for position 0 must hide the icon, clear the colour and hide the
        // operario label, so nothing carries over from the recycled view.
        fila = lv.getAdapter().getView(0, fila, lv);
        assertEquals(View.GONE, fila.findViewById(R.id.pendienteFirma).getVisibility());
        assertEquals(Color.TRANSPARENT, colorHora(fila));
        assertEquals(View.GONE, fila.findViewById(R.id.agentePersona).getVisibility());

        List<Tarea> dos = new ArrayList<>(m.tareas.subList(2, 4));
        // The adapter built with a third argument of 1 shows the operario's name. Setting that
        // operario to null hides the label even on a reused row.
        TareaAdapter conOperario = new TareaAdapter(m, dos, 1);
        fila = conOperario.getView(0, null, lv);
        assertEquals(View.VISIBLE, fila.findViewById(R.id.agentePersona).getVisibility());
        assertEquals("Antonio Moreno Gil", ((TextView) fila.findViewById(R.id.agentePersona)).getText().toString());
        dos.get(1).setOperario(null);
        assertEquals(View.GONE, conOperario.getView(1, fila, lv).findViewById(R.id.agentePersona).getVisibility());

        // The task at position 1 is pending signature, so clicking it opens
        // `TareasPendientesActivity` instead of the detail.
        assertEquals(TareasPendientesActivity.class, abrirTarea(m, 1).getClass());
        assertEquals(2003, Comun.tarea.getIdTarea());
    }

    @Test
    public void elDetalleMarcaLeidoLlamaAbreElMapaYLasObservaciones() {
        MenuInicioActivity m = tareas("ascensores");
        Activity d = abrirTarea(m, 0);
        assertEquals("24101", texto(d, R.id.lblDetalleServicioNumeroServicio));
        assertEquals("Comunidad de Propietarios Edificio Alameda", texto(d, R.id.lblDetalleServicioNombreCliente));
        assertEquals("Ubicación", texto(d, R.id.lbllDetalleServicioTramitador));
        assertEquals("Portal 1, ascensor principal", texto(d, R.id.lblDetalleServicioTramitador));
        assertEquals("29-12345", texto(d, R.id.lblDetalleServicioCompania));
        assertEquals("952201099", texto(d, R.id.lblDetalleServicioTlfCabina));
        assertEquals("A", texto(d, R.id.lblDetalleServicioClasificacion));
        assertEquals("Tipo cobertura", texto(d, R.id.lbllDetalleServicioReferencia));
        assertEquals("Cobertura total", texto(d, R.id.lblDetalleServicioReferencia));
        assertEquals("Rosa Jiménez (presidenta)", texto(d, R.id.lblDetalleServicioNombreContacto));
        // Opening the detail marks the task as read on the server and confirms it in a toast.
        assertEquals(1, registro("tareas", 1001).path("leido").asInt());
        assertEquals("Aviso 24101 leído", ShadowToast.getTextOfLatestToast());

        // Granting CALL_PHONE makes each call button start a direct `ACTION_CALL` with its own
        // number.
        shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowActivity sd = shadowOf(d);
        d.findViewById(R.id.btnDetalleServicioLlamar).performClick();
        Intent llamada = sd.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:952201010", llamada.getAction() + " " + llamada.getData());
        d.findViewById(R.id.btnDetalleServicioLlamar2).performClick();
        assertEquals("tel:600101010", sd.getNextStartedActivity().getData().toString());
        d.findViewById(R.id.btnDetalleServicioLlamarContacto).performClick();
        assertEquals("tel:611223344", sd.getNextStartedActivity().getData().toString());
        d.findViewById(R.id.btnDetalleServicioMapa).performClick();
        Intent mapa = sd.getNextStartedActivity();
        // The address goes to the map URL form-encoded: spaces as "+", commas as %2C and "á" as
        // its UTF-8 bytes %C3%A1.
        assertEquals(Intent.ACTION_VIEW + " http://maps.google.es?q=Alameda+Principal+21%2CM%C3%A1laga%2CM%C3%A1laga", mapa.getAction() + " " + mapa.getData());

        d.findViewById(R.id.btnDetalleServicioObservaciones).performClick();
        Activity obs = abrir(sd.getNextStartedActivity());
        assertEquals(2, ((ListView) obs.findViewById(R.id.lvObservacionesTareaObs)).getAdapter().getCount());
    }

    @Test
    public void elDetalleMuestraLosCamposDeCadaModo() {
        MenuInicioActivity m = tareas("reparaciones");
        // In "reparaciones", position 3 is 2002, which shows processor, insurer and claim
        // reference but hides classification and cabin phone. Position 2 (2001) also hides
        // observations and the second and contact call buttons.
        Activity d = abrirTarea(m, 3);
        assertEquals(2002, Comun.tarea.getIdTarea());
        assertEquals("Ana López", texto(d, R.id.lblDetalleServicioTramitador));
        assertEquals("Seguros Mediterráneo", texto(d, R.id.lblDetalleServicioCompania));
        assertEquals("SIN-2024-00871", texto(d, R.id.lblDetalleServicioReferencia));
        assertEquals(View.GONE, d.findViewById(R.id.lblDetalleServicioClasificacion).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.lblDetalleServicioTlfCabina).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnDetalleServicioObservaciones).getVisibility());
        d = abrirTarea(m, 2);
        assertEquals(View.GONE, d.findViewById(R.id.btnDetalleServicioObservaciones).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.btnDetalleServicioLlamar2).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.btnDetalleServicioLlamarContacto).getVisibility());

        // For "acosol" the same fields are relabelled as address, locality, development and
        // section.
        d = abrirTarea(tareas("acosol"), 0);
        assertEquals("Dirección", texto(d, R.id.lbllDetalleServicioNombreCliente));
        assertEquals("Localidad", texto(d, R.id.lbllDetalleServicioTramitador));
        assertEquals("Urbanización", texto(d, R.id.lbllDetalleServicioCompania));
        assertEquals("Sección", texto(d, R.id.lbllDetalleServicioDireccion));
        assertEquals("Urb. El Rosario, parcela 7", texto(d, R.id.lblDetalleServicioDireccion));
    }

    @Test
    public void lasCuatroHorasDeLaTareaYSuDetalle() {
        Activity d = abrirTarea(tareas("ascensores"), 0);
        d.findViewById(R.id.btnDetalleServicioCrearParte).performClick();
        Intent aOperaciones = shadowOf(d).getNextStartedActivityForResult().intent;
        OperacionesActivity op = (OperacionesActivity) abrir(aOperaciones);
        op.onConnected(null);
        int[] botones = {R.id.btnOperacionesSalidaACliente, R.id.btnOperacionesLlegadaACliente, R.id.btnOperacionesComienzoTrabajo, R.id.btnOperacionesFinTrabajo};
        int[] etiquetas = {R.id.lblOperacionesSalidaACliente, R.id.lblOperacionesLlegadaACliente, R.id.lblOperacionesComienzoTrabajo, R.id.lblOperacionesFinTrabajo};
        // Four clicks produce two hour records. Record 0 holds departure and arrival as
        // `horaEntrada`/`horaSalida`; record 1 holds the start and end of work.
        for (int b : botones) {
            op.findViewById(b).performClick();
            esperar();
        }
        List<JsonNode> h = horas(1001);
        assertEquals(2, h.size());
        String[] esperadas = {comoPantalla(h.get(0), "horaEntrada"), comoPantalla(h.get(0), "horaSalida"),
                comoPantalla(h.get(1), "horaEntrada"), comoPantalla(h.get(1), "horaSalida")};
        for (int i = 0; i < 4; i++) assertEquals(esperadas[i], texto(op, etiquetas[i]));
        assertEquals(0, h.get(0).path("tipoHora").asInt());
        List<String> tipos = new ArrayList<>();
        synchronized (servidor) {
            for (JsonNode l : servidor.lista("localizaciones")) tipos.add(l.path("tipo").asInt() + "/" + l.path("tarea").asInt());
        }
        // Three location reports for task 1001, of types 2, 6 and 3 in that order.
        assertEquals(List.of("2/1001", "6/1001", "3/1001"), tipos);

        // A second screen created from the same intent shows the same four times, loaded back from
        // the server.
        OperacionesActivity otra = (OperacionesActivity) abrir(aOperaciones);
        for (int i = 0; i < 4; i++) assertEquals(esperadas[i], texto(otra, etiquetas[i]));
        otra.findViewById(R.id.btnOperacionesVerDetalles).performClick();
        Activity detalle = abrir(shadowOf(otra).getNextStartedActivity());
        assertEquals(2, ((ListView) detalle.findViewById(R.id.lvDetalleOperaciones)).getAdapter().getCount());
    }

    @Test
    public void enReparacionesLasHorasPidenElGpsConectado() {
        // Task 2001 of "reparaciones": before `onConnected` a stamp is refused with a GPS error
        // and no hour is stored. After connecting and `gps(op)`, the same click stores it.
        Activity d = abrirTarea(tareas("reparaciones"), 2);
        d.findViewById(R.id.btnDetalleServicioCrearParte).performClick();
        OperacionesActivity op = (OperacionesActivity) abrir(shadowOf(d).getNextStartedActivityForResult().intent);
        op.findViewById(R.id.btnOperacionesSalidaACliente).performClick();
        esperar();
        assertEquals("Error al comprobar el GPS", mensaje(op, "tagTiempoEmpleado"));
        assertEquals(0, horas(2001).size());
        op.onConnected(null);
        gps(op);
        op.findViewById(R.id.btnOperacionesSalidaACliente).performClick();
        esperar();
        assertEquals(comoPantalla(horas(2001).get(0), "horaEntrada"), texto(op, R.id.lblOperacionesSalidaACliente));
    }

    @Test
    public void elegirVehiculoLoGrabaYLoMuestraEnElTitulo() {
        MenuInicioActivity m = tareas("ascensores");
        // The list title appends the operario's current plate.
        assertEquals("Tareas - 1234BCD", m.getTitle().toString());
        m.findViewById(R.id.btnMenuInicioMaquinas).performClick();
        Intent aMaquinas = shadowOf(m).getNextStartedActivityForResult().intent;
        Activity maq = abrir(aMaquinas);
        ListView lv = maq.findViewById(R.id.lvMaquinas);
        assertEquals(5, lv.getAdapter().getCount());
        // Choosing position 1 saves "5678FGH" locally and on the first operario's server record,
        // leaves the fifth operario without a vehicle, and finishes with RESULT_OK. Passing that
        // result back refreshes the title.
        lv.performItemClick(null, 1, 0);
        esperar();
        assertTrue(maq.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(maq).getResultCode());
        assertEquals("5678FGH", Comun.operario.getMaquina().getMatricula());
        synchronized (servidor) {
            assertEquals("5678FGH", servidor.lista("operarios").get(0).path("maquina").path("matricula").asText());
            assertTrue(servidor.lista("operarios").get(4).path("maquina").isMissingNode());
        }
        shadowOf(m).receiveResult(aMaquinas, Activity.RESULT_OK, null);
        assertEquals("Tareas - 5678FGH", m.getTitle().toString());
    }

    @Test
    public void unaLlamadaRechazadaOFallidaMuestraSuMensaje() {
        MenuInicioActivity m = tareas("ascensores");
        m.findViewById(R.id.btnMenuInicioMaquinas).performClick();
        Activity maq = abrir(shadowOf(m).getNextStartedActivityForResult().intent);
        Activity d = abrirTarea(m, 0);
        // A wrong password makes the server reject calls. The vehicle screen stays open and the
        // plate is unchanged; a refresh toasts the same error and leaves the list empty.
        Comun.password = "otra";
        ((ListView) maq.findViewById(R.id.lvMaquinas)).performItemClick(null, 1, 0);
        esperar();
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertTrue(!maq.isFinishing());
        assertEquals("1234BCD", Comun.operario.getMaquina().getMatricula());

        shadowOf(m).clickMenuItem(R.id.MenuInicioActualizar);
        esperar();
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lista(m).getAdapter().getCount());

        // Nothing is expected to listen on port 1 of the loopback address. Loading the hours then
        // fails with "Error al actualizar horas", saving an arrival fails with "Error al guardar
        // hora", and no hour is stored.
        Comun.urlws = "http://127.0.0.1:1/Partes/resources/";
        d.findViewById(R.id.btnDetalleServicioCrearParte).performClick();
        OperacionesActivity op = (OperacionesActivity) abrir(shadowOf(d).getNextStartedActivityForResult().intent);
        assertTrue(ShadowToast.showedToast("Error al actualizar horas"));
        op.onConnected(null);
        op.findViewById(R.id.btnOperacionesLlegadaACliente).performClick();
        esperar();
        assertEquals("Error al guardar hora", ShadowToast.getTextOfLatestToast());
        assertEquals(0, horas(1001).size());
    }
}
