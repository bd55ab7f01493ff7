/*
 * Drives the start screen and the menus it opens through Robolectric, then checks both the widgets
 * and what the server in servidor recorded. Each test logs in with entrar, clicks buttons or menu
 * items, and calls esperar so the work queued on the main looper has run before it asserts. The
 * helpers horas and localizaciones read the server's lists while holding its monitor, and mensaje
 * reads the message of a dialog shown under a fragment tag. Several tests then change Comun.urlws
 * or Comun.password to check the failure messages.
 */
package es.landezo.gservicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;


import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The main menus: working day, clock toggle, data refresh, and the buttons by mode. */
public class MenusTest extends PruebaServidor {

    /**
     * True only for View.VISIBLE, so INVISIBLE and GONE both count as hidden; the last test uses
     * assertEquals where those two states must be told apart.
     */
    static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * If no fragment is shown under tag, dialogo returns null here and this call throws
     * NullPointerException instead of failing an assertion.
     */
    static String mensaje(Activity a, String tag) {
        return shadowOf(dialogo(a, tag)).getMessage().toString();
    }

    /** The day's (tarea 0) hours of an operator, in the order the server recorded them. */
    List<JsonNode> horas(int idoperario, int tarea) {
        // Keeps, in the server's order, the records whose idoperario and tarea both match, so
        // horas(1, 0) is operator 1's records with tarea 0.
        List<JsonNode> l = new ArrayList<>();
        synchronized (servidor) {
            for (JsonNode h : servidor.lista("horas"))
                if (h.path("idoperario").asInt() == idoperario && h.path("tarea").asInt() == tarea) l.add(h);
        }
        return l;
    }

    String localizaciones() {
        StringBuilder s = new StringBuilder();
        // Read under the server's monitor, like every other read of servidor's lists in these
        // tests.
        synchronized (servidor) {
            // Each location becomes tipo/tarea followed by a space, and the trim drops the last
            // space: records with tipo 4 and 5 on tarea 0 give "4/0 5/0", and no records give "".
            for (JsonNode l : servidor.lista("localizaciones")) s.append(l.path("tipo").asInt()).append('/').append(l.path("tarea").asInt()).append(' ');
        }
        return s.toString().trim();
    }

    static String hora(JsonNode h, String campo) {
        // Drops the first 11 characters of the stored text so it can be compared with the time the
        // screen shows; text shorter than 11 characters throws StringIndexOutOfBoundsException.
        return h.path(campo).asText().substring(11);
    }

    @Test
    public void inicioYFinDeJornadaConLasHorasDeHoy() {
        Activity menu = entrar("ascensores", "1234");
        ((MenuAscensoresActivity) menu).onConnected(null);
        menu.findViewById(R.id.btnMenuAscensoresInicioJornada).performClick();
        esperar();
        List<JsonNode> h = horas(1, 0);
        // Starting the day adds exactly one record for operator 1, and its entry time is what the
        // screen shows.
        assertEquals(1, h.size());
        assertEquals(hora(h.get(0), "horaEntrada"), texto(menu, R.id.txtMenuAscensoresInicioJornada));

        menu.findViewById(R.id.btnMenuAscensoresFinJornada).performClick();
        esperar();
        assertEquals("Va a marcar el fin de jornada. ¿Está seguro?", mensaje(menu, "tagMensaje"));
        // The confirmation is still open, so the record has no exit time yet; only the positive
        // button below writes it.
        assertTrue(horas(1, 0).get(0).path("horaSalida").asText().isEmpty());
        dialogo(menu, "tagMensaje").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        String salida = hora(horas(1, 0).get(0), "horaSalida");
        assertEquals(salida, texto(menu, R.id.txtMenuAscensoresFinJornada));
        assertTrue(mensaje(menu, "tagTiempoEmpleado").startsWith("Jornada finalizada"));
        // Closing the day leaves two location records, tipo 4 then tipo 5, both with tarea 0.
        assertEquals("4/0 5/0", localizaciones());

        // A new instance of the menu shows both times, so they come from stored data and not from
        // the first screen's widgets.
        Activity otra = abrir(new Intent(menu, MenuAscensoresActivity.class));
        assertEquals(hora(h.get(0), "horaEntrada"), texto(otra, R.id.txtMenuAscensoresInicioJornada));
        assertEquals(salida, texto(otra, R.id.txtMenuAscensoresFinJornada));

        // sin servidor, la hora no registrada se avisa
        Comun.urlws = "http://127.0.0.1:1/Partes/resources/";
        menu.findViewById(R.id.btnMenuAscensoresInicioJornada).performClick();
        esperar();
        assertEquals("Error al guardar hora", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enReparacionesElInicioDeJornadaPideGpsYEnviaLosPartesNoSincronizados() {
        Activity menu = entrar("reparaciones", "1234");
        // Without onConnected and without the GPS provider enabled, starting the day stops at the
        // GPS error and no record is written for operator 3.
        menu.findViewById(R.id.btnMenuAscensoresInicioJornada).performClick();
        esperar();
        assertEquals("Error al comprobar el GPS", mensaje(menu, "tagTiempoEmpleado"));
        assertEquals(0, horas(3, 0).size());

        ((MenuAscensoresActivity) menu).onConnected(null);
        LocationManager lm = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider through the LocationManager shadow so the same click gets past
        // the check.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        menu.findViewById(R.id.btnMenuAscensoresInicioJornada).performClick();
        esperar();
        assertEquals(1, horas(3, 0).size());
        // tareashistorico gives 2003 (pending signature, left out) and 2004: only 2004 is sent.
        List<Integer> enviados = new ArrayList<>();
        synchronized (servidor) {
            for (JsonNode p : servidor.lista("partes")) enviados.add(p.path("idTarea").asInt());
        }
        assertEquals(List.of(2004), enviados);
        assertEquals("Partes enviados: 1", ShadowToast.getTextOfLatestToast());
        // After the send, no local Parte row is still flagged enviar=1.
        assertEquals(0, columna("SELECT idTarea FROM Parte WHERE enviar=1").size());
    }

    @Test
    public void elFichajeAlternaEntradaYSalida() {
        // The fontanero user has one clock button that toggles: the first press records an entry
        // with a green greeting, the second an exit with a farewell.
        Activity menu = entrar("fontanero", "1234");
        ((MenuAscensoresActivity) menu).onConnected(null);
        menu.findViewById(R.id.btnMenuAscensoresFichaje).performClick();
        esperar();
        TextView saludo = dialogo(menu, "tagConfirmacionFichaje").findViewById(R.id.lblFragmentConfirmacionFichaje);
        assertEquals("Bienvenido/a\nJosé Navarro Díaz", saludo.getText().toString());
        assertEquals(Color.parseColor("#2E8B57"), saludo.getCurrentTextColor());
        assertEquals(hora(horas(4, 0).get(0), "horaEntrada"), texto(menu, R.id.txtMenuAscensoresInicioJornada));
        dialogo(menu, "tagConfirmacionFichaje").dismiss();

        menu.findViewById(R.id.btnMenuAscensoresFichaje).performClick();
        esperar();
        saludo = dialogo(menu, "tagConfirmacionFichaje").findViewById(R.id.lblFragmentConfirmacionFichaje);
        assertEquals("Hasta pronto\nJosé Navarro Díaz", saludo.getText().toString());
        assertEquals(hora(horas(4, 0).get(0), "horaSalida"), texto(menu, R.id.txtMenuAscensoresFinJornada));
        // Still one record, so the exit is written onto the entry's record instead of adding a
        // second one.
        assertEquals(1, horas(4, 0).size());
        assertEquals("4/0 5/0", localizaciones());
    }

    @Test
    public void actualizarDatosReemplazaTarifasYGremiosEnAmbosMenus() {
        Activity menu = entrar("ascensores", "1234");
        // A tariff 999 that the server does not have, and an empty Gremio table, show that the
        // refresh replaces the tables: afterwards only tariffs 201 to 206 and nine trades remain.
        sql("INSERT INTO Tarifa(idTarifa) VALUES(999)");
        sql("DELETE FROM Gremio");
        shadowOf(menu).clickMenuItem(R.id.actualizarDatos);
        esperar();
        assertEquals(List.of("201", "202", "203", "204", "205", "206"), columna("SELECT idTarifa FROM Tarifa ORDER BY idTarifa"));
        assertEquals(9, columna("SELECT idGremio FROM Gremio").size());

        Activity tareas = entrar("comunidades", "1234");
        // The comunidades user lands on MenuInicioActivity, whose own refresh item leaves tariffs
        // 101 to 106 instead.
        assertEquals(MenuInicioActivity.class, tareas.getClass());
        sql("DELETE FROM Gremio");
        shadowOf(tareas).clickMenuItem(R.id.MenuInicioActualizarTarifas);
        esperar();
        assertEquals(List.of("101", "102", "103", "104", "105", "106"), columna("SELECT idTarifa FROM Tarifa ORDER BY idTarifa"));
        assertEquals(9, columna("SELECT idGremio FROM Gremio").size());
    }

    @Test
    public void losBotonesDelMenuSegunModoYFichaje() {
        Activity a = entrar("ascensores", "1234");
        // Ascensores mode shows the six day and menu buttons and hides only the clock button.
        for (int id : new int[]{R.id.btnMenuAscensoresInicioJornada, R.id.btnMenuAscensoresFinJornada, R.id.btnMenuAscensoresConsultas,
                R.id.btnMenuAscensoresAlmacen, R.id.btnMenuAscensoresEncargados, R.id.btnMenuAscensoresTareas})
            assertTrue(visible(a, id));
        assertTrue(!visible(a, R.id.btnMenuAscensoresFichaje));

        a = entrar("reparaciones", "1234");
        assertTrue(visible(a, R.id.btnMenuAscensoresInicioJornada) && visible(a, R.id.btnMenuAscensoresEncargados));
        assertTrue(!visible(a, R.id.btnMenuAscensoresConsultas) && !visible(a, R.id.btnMenuAscensoresAlmacen) && !visible(a, R.id.btnMenuAscensoresFichaje));

        a = entrar("fontanero", "1234");
        assertTrue(visible(a, R.id.btnMenuAscensoresFichaje) && visible(a, R.id.btnMenuAscensoresTareas));
        assertTrue(!visible(a, R.id.btnMenuAscensoresInicioJornada) && !visible(a, R.id.btnMenuAscensoresFinJornada) && !visible(a, R.id.btnMenuAscensoresEncargados));

        a = entrar("comunidades", "1234");
        assertTrue(visible(a, R.id.btnMenuInicioRevisiones) && visible(a, R.id.btnMenuInicioPresupuestos) && visible(a, R.id.btnMenuInicioMaquinas));
        a = entrar("acosol", "1234");
        // Acosol hides these two buttons in different ways: INVISIBLE keeps the button's space in
        // the layout, GONE removes it.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnMenuInicioRevisiones).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnMenuInicioMaquinas).getVisibility());
    }

    @Test
    public void unaLlamadaRechazadaOFallidaMuestraSuMensaje() {
        Activity menu = entrar("fontanero", "1234");
        // With a password that does not match, the clock call is refused and its message is shown
        // in red in the clock dialog.
        Comun.password = "otra";
        menu.findViewById(R.id.btnMenuAscensoresFichaje).performClick();
        esperar();
        TextView error = dialogo(menu, "tagConfirmacionFichaje").findViewById(R.id.lblFragmentConfirmacionFichaje);
        assertEquals("Usuario o contraseña incorrectos", error.getText().toString());
        assertEquals(Color.RED, error.getCurrentTextColor());

        // Opening the menu again also fails with the changed password and toasts the same text.
        abrir(new Intent(menu, MenuAscensoresActivity.class));
        assertTrue(ShadowToast.showedToast("Usuario o contraseña incorrectos"));

        Comun.urlws = "http://127.0.0.1:1/Partes/resources/";
        sql("INSERT INTO Tarifa(idTarifa) VALUES(999)");
        shadowOf(menu).clickMenuItem(R.id.actualizarDatos);
        esperar();
        assertEquals("Error al obtener Tarifas", ShadowToast.getTextOfLatestToast());
        // The failed refresh leaves the existing rows, so the 999 row is still there.
        assertTrue(columna("SELECT idTarifa FROM Tarifa").contains("999"));
        menu.findViewById(R.id.btnMenuAscensoresFichaje).performClick();
        esperar();
        error = dialogo(menu, "tagConfirmacionFichaje").findViewById(R.id.lblFragmentConfirmacionFichaje);
        // A clock call that gets no answer shows the app's error_grabar_fichaje string, not a
        // message from the server.
        assertEquals(menu.getString(R.string.error_grabar_fichaje), error.getText().toString());
    }
}
