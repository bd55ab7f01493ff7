/*
 * Robolectric tests for creating a task in Reparaciones mode and for the managers' pending tasks
 * and pending services. They check the records the server ends up with and the lists the screens
 * reload. The file also provides the static navigation helpers that the other test classes import.
 * pantalla takes the next activity a screen started and skips permission requests; siguiente opens
 * it; devolver passes a closed screen's result back to its parent. Each started intent is taken
 * from the screen's queue only once, so the helpers must be called in the order the screens open.
 */
package es.landezo.gservicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A new task for operators (Reparaciones) and the managers' pending tasks and services. */
public class EncargadosTest extends PruebaServidor {

    @Test
    public void nuevaTareaGrabaUnServicioPorOperarioYRecargaLasTareas() {
        MenuInicioActivity menu = tareas("reparaciones");
        // The number of task rows before the new task is made, used to measure the reload
        // afterwards.
        int antes = ((ListView) menu.findViewById(R.id.lvTareas)).getAdapter().getCount();
        shadowOf(menu).clickMenuItem(R.id.MenuInicioAdd);
        Activity alta = siguiente(menu);
        ((EditText) alta.findViewById(R.id.txtAddDenominacion)).setText("Bar Miramar");
        ((EditText) alta.findViewById(R.id.txtAddDireccion)).setText("Paseo Marítimo 3");
        ((EditText) alta.findViewById(R.id.txtAddDescripcion)).setText("Fuga en cocina");
        ((EditText) alta.findViewById(R.id.txtAddObservaciones)).setText("Llamar antes");
        alta.findViewById(R.id.btnNuevaTareaElegirOperario).performClick();
        Activity equipo = siguiente(alta);
        assertEquals("Paseo Marítimo 3", ((TextView) equipo.findViewById(R.id.lblNuevaTareaDescripcion2)).getText().toString());
        ListView operarios = equipo.findViewById(R.id.listNuevaTareaOperario);
        fila(operarios, 0).findViewById(R.id.checkOperario).performClick(); // Antonio (3), quien entra
        fila(operarios, 1).findViewById(R.id.checkOperario).performClick(); // José (4)
        equipo.findViewById(R.id.btnNuevaTareaAddOperario).performClick();
        Activity tramitadora = siguiente(equipo);
        // Tapping the processing company finishes the flow and writes one task per checked
        // operator.
        tocar(tramitadora.findViewById(R.id.listNuevaTareaOperario), 1); // 142, segunda del equipo 14

        List<JsonNode> nuevas = new ArrayList<>();
        synchronized (servidor) {
            // Collects the server's tasks for the new client in list order, which is the order
            // they were written.
            for (JsonNode t : servidor.lista("tareas"))
                if (t.path("servicio").path("cliente").path("persona").path("denominacionSocial").asText().equals("Bar Miramar")) nuevas.add(t);
        }
        // Two operators were checked, so two tasks exist: one for operator 3 and one for operator
        // 4.
        assertEquals(2, nuevas.size());
        assertEquals(3, nuevas.get(0).path("operario").path("idoperario").asInt());
        assertEquals(4, nuevas.get(1).path("operario").path("idoperario").asInt());
        assertEquals("Aseguradora Costa del Sol - Siniestros", nuevas.get(0).path("servicio").path("compania").asText());
        // The two tasks take the two highest idTrabajo values in the Trabajo table. For example,
        // if the highest is 500, they are 499 and 500.
        assertEquals(ultimoTrabajo() - 1, nuevas.get(0).path("idTrabajo").asInt());
        assertEquals(ultimoTrabajo(), nuevas.get(1).path("idTrabajo").asInt());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ha seleccionado la tarea a 2 operario/s"));

        devolver(tramitadora, equipo);
        devolver(equipo, alta);
        devolver(alta, menu);
        // The menu reloads its tasks on return, and the list grows by one even though two tasks
        // were written.
        assertEquals(antes + 1, ((ListView) menu.findViewById(R.id.lvTareas)).getAdapter().getCount());
    }

    @Test
    public void unaTareaSinClienteSeRechaza() {
        MenuInicioActivity menu = tareas("reparaciones");
        shadowOf(menu).clickMenuItem(R.id.MenuInicioAdd);
        Activity alta = siguiente(menu);
        ((EditText) alta.findViewById(R.id.txtAddDescripcion)).setText("Fuga en cocina");
        alta.findViewById(R.id.btnNuevaTareaElegirOperario).performClick();
        assertEquals("Rellene, al menos, el Cliente", ShadowToast.getTextOfLatestToast());
        // Without a client no screen opens, so pantalla finds nothing and returns null.
        assertNull(pantalla(alta));
    }

    @Test
    public void encargadoCambiaElOperarioDeUnaTareaPendienteYLaListaSeRecarga() {
        Activity pendientes = pendientes(R.id.btnEncargadosTareasPendientes);
        ListView lista = pendientes.findViewById(R.id.lvTareasPendientesTareas);
        assertEquals(6, lista.getAdapter().getCount()); // equipo 2 sin la 2006, pendiente de cita
        // Row 5 is task 2002.
        tocar(lista, 5);
        Activity detalle = siguiente(pendientes);
        assertEquals(2002, Comun.tareaPendiente.getIdTarea());
        assertEquals("Hotel Playa Serena", ((TextView) detalle.findViewById(R.id.lblDetalleServicioTareaPendienteNombreCliente)).getText().toString());
        // With CALL_PHONE granted, the call button starts its dial intent at once instead of only
        // asking for permission.
        shadowOf(detalle.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        detalle.findViewById(R.id.btnDetalleServicioTareaPendienteLlamar2).performClick();
        assertEquals("tel:952830304", pantalla(detalle).getDataString());
        detalle.findViewById(R.id.btnDetalleServicioTareaPendienteMapa).performClick();
        // The map address is URL-encoded: spaces become + and the comma becomes %2C.
        assertTrue(pantalla(detalle).getDataString().contains("Avenida+del+Mar+88%2CMarbella"));
        detalle.findViewById(R.id.btnDetalleServicioTareaPendienteObservaciones).performClick();
        ListView obs = siguiente(detalle).findViewById(R.id.lvObservacionesTareaObs);
        assertEquals(1, obs.getAdapter().getCount());

        detalle.findViewById(R.id.btnDetalleServicioTareaPendienteAddOperario).performClick();
        Activity cambio = siguiente(detalle);
        fila(cambio.findViewById(R.id.listAddOperarioTareaPendiente), 1).findViewById(R.id.checkOperario).performClick(); // José (4)
        cambio.findViewById(R.id.btnAddOperarioTareaPendienteCambiar).performClick();
        // The operator change is sent in the background, so the server record is checked only
        // after esperar.
        esperar();
        synchronized (servidor) {
            assertEquals(4, registro("tareas", 2002).path("operario").path("idoperario").asInt());
        }
        devolver(cambio, detalle);
        devolver(detalle, pendientes);
        assertEquals("Tarea cambiada de operario", ShadowToast.getTextOfLatestToast());
        // Coming back reloads the list, so row 5 now shows the new operator's name.
        assertEquals("José Navarro Díaz", ((TextView) fila(lista, 5).findViewById(R.id.agentePersona)).getText().toString());
    }

    @Test
    public void filtrarYAbrirUnaTareaYAlVolverDeAnadirOperarioElFiltroSeVacia() {
        Activity pendientes = pendientes(R.id.btnEncargadosTareasPendientes);
        ListView lista = pendientes.findViewById(R.id.lvTareasPendientesTareas);
        EditText filtro = pendientes.findViewById(R.id.txtTareasPendientesFiltro);
        filtro.setText("fuengirola");
        assertEquals(3, lista.getAdapter().getCount()); // 2004, 2005 y 2001, por hora de cita
        // Row 1 of the filtered list is the second match by appointment time.
        tocar(lista, 1);
        Activity detalle = siguiente(pendientes);
        assertEquals("Atasco en desagüe del baño", ((TextView) detalle.findViewById(R.id.lblDetalleServicioTareaPendienteDescripcion)).getText().toString());
        detalle.findViewById(R.id.btnDetalleServicioTareaPendienteAddOperario).performClick();
        Activity alta = siguiente(detalle);
        fila(alta.findViewById(R.id.listAddOperarioTareaPendiente), 2).findViewById(R.id.checkOperario).performClick(); // Francisco (6)
        alta.findViewById(R.id.btnAddOperarioTareaPendienteAdd).performClick();
        devolver(alta, detalle);
        devolver(detalle, pendientes);
        assertEquals("Ha añadido/creado la tarea a 1 operario/s", ShadowToast.getTextOfLatestToast());
        // Coming back from adding an operator clears the filter and reloads every task: 6 + 1 new
        // = 7 rows.
        assertEquals("", filtro.getText().toString());
        assertEquals(7, lista.getAdapter().getCount());
        tocar(lista, 6);
        // Tapping a row makes that row's task the current one: Comun.tareaPendiente takes the id
        // the adapter gives for that position.
        assertEquals(lista.getAdapter().getItemId(6), Comun.tareaPendiente.getIdTarea());
    }

    @Test
    public void filtrarConUnOperarioSinNombreYActualizarSinEquiposNoFallan() {
        // Removes the name of task 2002's operator, so the filter has to cope with a missing name
        // and still find all 3 matches.
        synchronized (servidor) {
            ((ObjectNode) registro("tareas", 2002).path("operario").path("persona")).remove("denominacionSocial");
        }
        Activity menu = entrar("reparaciones", "1234");
        menu.findViewById(R.id.btnMenuAscensoresEncargados).performClick();
        Activity encargados = siguiente(menu);
        encargados.findViewById(R.id.btnEncargadosTareasPendientes).performClick();
        Activity pendientes = siguiente(encargados);
        ((EditText) pendientes.findViewById(R.id.txtTareasPendientesFiltro)).setText("fuengirola");
        assertEquals(3, ((ListView) pendientes.findViewById(R.id.lvTareasPendientesTareas)).getAdapter().getCount());

        // With the server stopped, opening the screen again cannot load teams. Refreshing then
        // leaves the list with no adapter instead of failing.
        servidor.parar();
        encargados.findViewById(R.id.btnEncargadosTareasPendientes).performClick();
        Activity sinEquipos = siguiente(encargados);
        assertEquals("Error al cargar equipos y operarios", ShadowToast.getTextOfLatestToast());
        shadowOf(sinEquipos).clickMenuItem(R.id.encargadosTareasPendientesActualizar);
        esperar();
        assertNull(((ListView) sinEquipos.findViewById(R.id.lvTareasPendientesTareas)).getAdapter());
    }

    @Test
    public void losServiciosPendientesSonLosDeCitaYSeCitanConFechaYHora() {
        Activity servicios = pendientes(R.id.btnEncargadosServiciosPendientes);
        ListView lista = servicios.findViewById(R.id.lvTareasPendientesTareas);
        // Only task 2006, the one waiting for an appointment, counts as a pending service.
        assertEquals(1, lista.getAdapter().getCount());
        tocar(lista, 0);
        assertEquals(2006, Comun.tareaPendiente.getIdTarea());
        Activity detalle = siguiente(servicios);
        detalle.findViewById(R.id.btnDetalleServicioTareaPendienteAddOperario).performClick();
        AppCompatActivity cita = (AppCompatActivity) siguiente(detalle);
        // When setting an appointment, the Cambiar button is hidden and only Crear can be used.
        assertFalse(cita.findViewById(R.id.btnAddOperarioTareaPendienteCambiar).isShown());
        cita.findViewById(R.id.btnAddOperarioTareaPendienteFecha).performClick();
        esperar();
        DatePickerDialog dia = (DatePickerDialog) ((DialogFragment) cita.getSupportFragmentManager().findFragmentByTag("tagFecha")).getDialog();
        // Month 5 is June. With 9:15 chosen below, the server stores "10/06/30 09:15:00", that is
        // day/month/two-digit year followed by the time.
        dia.updateDate(2030, 5, 10);
        dia.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cita.findViewById(R.id.btnAddOperarioTareaPendienteHora).performClick();
        esperar();
        TimePickerDialog hora = (TimePickerDialog) ((DialogFragment) cita.getSupportFragmentManager().findFragmentByTag("tagHora")).getDialog();
        hora.updateTime(9, 15);
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fila(cita.findViewById(R.id.listAddOperarioTareaPendiente), 0).findViewById(R.id.checkOperario).performClick(); // Antonio (3)
        cita.findViewById(R.id.btnAddOperarioTareaPendienteCrear).performClick();
        esperar();
        synchronized (servidor) {
            // The created task is the last one in the server's list.
            JsonNode nueva = servidor.lista("tareas").get(servidor.lista("tareas").size() - 1);
            assertEquals(24206, nueva.path("servicio").path("idServicio").asInt());
            assertEquals(3, nueva.path("operario").path("idoperario").asInt());
            assertEquals("10/06/30 09:15:00", nueva.path("horaCita").asText());
        }
        devolver(cita, detalle);
        devolver(detalle, servicios);
        assertEquals("Ha añadido/creado la tarea a 1 operario/s", ShadowToast.getTextOfLatestToast());
        // Once the appointment is set, the service no longer counts as pending and the list is
        // empty.
        assertEquals(0, lista.getAdapter().getCount());
    }

    /** Encargado de Reparaciones: su menú, "Encargados" y el botón dado (tareas o servicios pendientes). */
    private Activity pendientes(int boton) {
        // Logs in as the Reparaciones manager and opens the "Encargados" screen, then whichever
        // screen the given button starts.
        Activity menu = entrar("reparaciones", "1234");
        menu.findViewById(R.id.btnMenuAscensoresEncargados).performClick();
        Activity encargados = siguiente(menu);
        encargados.findViewById(boton).performClick();
        return siguiente(encargados);
    }

    private static int ultimoTrabajo() {
        // Reads the highest idTrabajo as a string with SQL and turns it into an int.
        return Integer.parseInt(columna("SELECT MAX(idTrabajo) FROM Trabajo").get(0));
    }

    static Activity siguiente(Activity a) {
        // Takes the next intent the screen started, opens it, and waits for the new screen to
        // settle.
        Activity b = abrir(pantalla(a));
        esperar();
        return b;
    }

    /** Lo siguiente que a abrió, saltando las peticiones de permisos. */
    static Intent pantalla(Activity a) {
        // Waits first so activities started by background work are already in the queue. The loop
        // drops permission requests and returns null when nothing else was started.
        esperar();
        Intent i;
        do i = shadowOf(a).getNextStartedActivity(); while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    /** Lleva el resultado con que se cerró hija a la pantalla que la abrió. */
    static void devolver(Activity hija, Activity madre) {
        esperar();
        // Fails unless the child screen is finishing, and uses the latest toast as the failure
        // message to show why it stayed open.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), hija.isFinishing());
        // Passes the child's own intent, result code and result intent so the parent handles the
        // result as if the child had really returned.
        shadowOf(madre).receiveResult(hija.getIntent(), shadowOf(hija).getResultCode(), shadowOf(hija).getResultIntent());
        esperar();
    }
}
