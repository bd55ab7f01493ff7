/*
 * Robolectric tests that drive the task-closing screens from the log-in against the base class's
 * test server, reusing ParteTrabajoTest's helpers to open a task and fill its part. The helpers
 * here tick incidence rows, draw a signature with touch events and fill the closing form.
 * incidenciasYSiguiente returns both the incidences screen and the one it opens, because the
 * result chain needs both. Checks read either the server's recorded requests while holding its
 * lock, or the local database through consulta, whose rows come back as columns joined by | and
 * ended by ;, with an empty string meaning no rows.
 */
package es.landezo.gservicios;

import static es.landezo.gservicios.ParteTrabajoTest.anadir;
import static es.landezo.gservicios.ParteTrabajoTest.consulta;
import static es.landezo.gservicios.ParteTrabajoTest.elegir;
import static es.landezo.gservicios.ParteTrabajoTest.foto;
import static es.landezo.gservicios.ParteTrabajoTest.listaTareas;
import static es.landezo.gservicios.ParteTrabajoTest.operaciones;
import static es.landezo.gservicios.ParteTrabajoTest.parte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import es.landezo.gservicios.entities.Gremio;
import es.landezo.gservicios.entities.Tarea;

/** Incidences, payment, closing with the REQ_OK chain, signing later and the PDF, through the screens from the log-in. */
public class CierreTrabajoTest extends PruebaServidor {

    static void texto(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Ticks the trade at that row of the incidences list. */
    static void marcar(Activity pendientes, int fila) {
        // getView with a null convertView builds a fresh row outside the list, so the tick takes
        // effect only through what the adapter wires to that row's checkbox.
        ListView lv = pendientes.findViewById(R.id.lvFinTrabajoGremios);
        ((CheckBox) lv.getAdapter().getView(fila, null, lv).findViewById(R.id.cbGremios)).setChecked(true);
    }

    /**
     * The first row's trade name tells the revision list apart from the incidences list.
     */
    static String primerGremio(Activity pendientes) {
        return ((Gremio) ((ListView) pendientes.findViewById(R.id.lvFinTrabajoGremios)).getAdapter().getItem(0)).getDenominacion();
    }

    /**
     * Three events at times 0, 10 and 20 ms draw one stroke from (10,10) through (120,60) to
     * (200,90), enough for the signature view to hold a drawing; the closing screen refuses
     * Aceptar without one, as the offline test shows.
     */
    static void firmar(View firma) {
        firma.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        firma.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        firma.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 90, 0));
    }

    /** "Fin tarea" on the operations screen, then Aceptar on the incidences screen; returns the screen that opens next. */
    static Activity[] incidenciasYSiguiente(Activity operaciones) {
        // Ticks row 1 and accepts once; the tasks this is used with go straight to the next
        // screen, while a revision such as 1002 first shows a second list, as
        // incidenciasDeUnaRevision traces.
        operaciones.findViewById(R.id.btnOperacionesFinTarea).performClick();
        Activity pendientes = abrir(shadowOf(operaciones).getNextStartedActivityForResult().intent);
        marcar(pendientes, 1);
        shadowOf(pendientes).clickMenuItem(R.id.menuAceptarFirmaOk);
        esperar();
        // Element 0 is the incidences screen and element 1 is the screen it started for a result;
        // the closing test needs both to pass the result back.
        return new Activity[]{pendientes, abrir(shadowOf(pendientes).getNextStartedActivityForResult().intent)};
    }

    /**
     * Fills the signer fields, ticks terminado and draws a signature, which is the least the tests
     * supply before Aceptar on the closing screen.
     */
    static void datosFin(Activity fin) {
        texto(fin, R.id.txtFinTrabajoNombre, "Rosa Jiménez");
        texto(fin, R.id.txtFinTrabajoDni, "12345678Z");
        texto(fin, R.id.txtFinTrabajoEmail, "rosa@example.com");
        texto(fin, R.id.txtFinTrabajoParentesco, "Presidenta");
        ((CheckBox) fin.findViewById(R.id.cbFinTrabajoTerminado)).setChecked(true);
        firmar(fin.findViewById(R.id.firmaFinTrabajo));
    }

    @Test
    public void incidenciasDeUnaRevision() {
        Activity operaciones = operaciones(listaTareas(this, "ascensores"), 1002)[1];
        operaciones.findViewById(R.id.btnOperacionesFinTarea).performClick();
        Activity pendientes = abrir(shadowOf(operaciones).getNextStartedActivityForResult().intent);
        assertEquals(pendientes.getString(R.string.incidencias_revisiones), ((TextView) pendientes.findViewById(R.id.lblFinTrabajoGremios)).getText().toString());
        assertEquals("Cuadro de maniobra", primerGremio(pendientes)); // revision trades first
        marcar(pendientes, 1);
        texto(pendientes, R.id.txtFinTrabajoObservaciones, "Puerta roza");
        shadowOf(pendientes).clickMenuItem(R.id.menuAceptarFirmaOk);
        esperar();
        // After the first Aceptar a TareasPendientesActivity start is queued, and the checks below
        // show the same instance now listing the incidence trades under the incidencias label.
        assertEquals(TareasPendientesActivity.class.getName(), shadowOf(pendientes).peekNextStartedActivity().getComponent().getClassName());
        assertEquals("Electricidad", primerGremio(pendientes));
        assertEquals(pendientes.getString(R.string.incidencias), ((TextView) pendientes.findViewById(R.id.lblFinTrabajoGremios)).getText().toString());

        marcar(pendientes, 0);
        shadowOf(pendientes).clickMenuItem(R.id.menuAceptarFirmaOk);
        esperar();
        assertEquals(FinTrabajoActivity.class.getName(), shadowOf(pendientes).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Two rows ordered by idGremio, one per ticked trade across both lists, with different
        // tipo values and each carrying the single observation typed.
        assertEquals("1|0|Puerta roza;12|1|Puerta roza;", consulta("SELECT idGremio,tipo,observaciones FROM IncidenciaParte WHERE idTarea=1002 ORDER BY idGremio"));
    }

    @Test
    public void cobroDeUnParticular() throws Exception {
        Activity operaciones = operaciones(listaTareas(this, "reparaciones"), 2001)[1];
        foto(operaciones, R.id.rdBtnFotoInicio, "2001-1.jpg");
        foto(operaciones, R.id.rdBtnFotoFin, "2001-2.jpg");
        Activity parte = parte(operaciones);
        // Two lines, priced 32.5 and 9.8 per unit and added at 1.5 and 2 units, feed the payment
        // screen below.
        elegir(parte, "Hora de oficial");
        anadir(parte, "1.5");
        elegir(parte, "Sifón");
        anadir(parte, "2");

        Activity cobro = incidenciasYSiguiente(operaciones)[1]; // Reparaciones, no insurer
        assertTrue(cobro instanceof CobroActivity);
        ListView lv = cobro.findViewById(R.id.lvCobro);
        // Each row shows units x price = amount, here 1.5 x 32.5 = 48.75; the 2 below prints as
        // 2.0 because units are doubles.
        assertEquals("1.5 x 32.5 = 48.75", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.unidades)).getText().toString());
        assertEquals("2.0 x 9.8 = 19.6", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.unidades)).getText().toString());
        // Base 68.35 = 48.75 + 19.6; cuota 14.35 matches 68.35 × 0.21 = 14.3535 rounded to two
        // places; total 82.7 = 68.35 + 14.35, printed without a trailing zero.
        assertEquals("68.35", ((TextView) cobro.findViewById(R.id.lblCobroBase)).getText().toString());
        assertEquals("14.35", ((TextView) cobro.findViewById(R.id.lblCobroCuota)).getText().toString());
        assertEquals("82.7", ((TextView) cobro.findViewById(R.id.lblCobroTotal)).getText().toString());

        texto(cobro, R.id.txtCobroCobrado, "82.70");
        shadowOf(cobro).clickMenuItem(R.id.terminarTrabajo);
        esperar();
        assertEquals(FinTrabajoActivity.class.getName(), shadowOf(cobro).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The server's recorded lists are read under its monitor, since its request handling may
        // run apart from the test thread.
        synchronized (servidor) {
            assertEquals(82.7, servidor.lista("cobros").get(0).path("importe").asDouble(), 0.001);
            assertEquals(2001, servidor.lista("cobros").get(0).path("idTarea").asInt());
        }
    }

    @Test
    public void cierreYCadenaDeReqOk() {
        Activity lista = listaTareas(this, "ascensores");
        Activity[] pantallas = operaciones(lista, 1001);
        Activity[] siguientes = incidenciasYSiguiente(pantallas[1]);
        Activity pendientes = siguientes[0], fin = siguientes[1];
        datosFin(fin);
        // The affected-party button opens a dialog found by its tag; the name typed there ends up
        // as afectado.denominacionSocial in the sent part.
        fin.findViewById(R.id.btnFinTrabajoPerjudicado).performClick();
        esperar();
        AlertDialog d = dialogo(fin, "tagPerjudicado");
        ((EditText) d.findViewById(R.id.txtPerjudicadoNombre)).setText("Vecino 3ºB");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        fin.findViewById(R.id.btnFinTrabajoAceptar).performClick();
        esperar();

        synchronized (servidor) { // the part was sent with its signature
            String p = servidor.lista("partes").toString();
            // The sent part must carry the signer's name, terminado 1, the affected party, trade 2
            // and the path of the uploaded signature, firmas/firma1001.jpg, which is named after
            // the task id.
            assertTrue(p, p.contains("\"nombreFirma\":\"Rosa Jiménez\"") && p.contains("\"terminado\":1") && p.contains("\"afectado\":{\"denominacionSocial\":\"Vecino 3ºB\"")
                    && p.contains("\"idGremio\":2,") && p.contains("\"firma\":\"firmas/firma1001.jpg\""));
            assertTrue(new File(servidor.carpeta, "firmas/firma1001.jpg").length() > 0);
        }
        // REQ_OK goes down every screen to the task list, which reloads without the closed task
        assertTrue(fin.isFinishing());
        assertEquals(Comun.REQ_OK, shadowOf(fin).getResultCode());
        Activity[] cadena = {fin, pendientes, pantallas[1], pantallas[0], lista}; // each one started by the next
        // receiveResult hands each screen the result of the one it started; every screen except
        // the list must finish and pass REQ_OK on, while the list stays open.
        for (int i = 1; i < cadena.length; i++) {
            shadowOf(cadena[i]).receiveResult(cadena[i - 1].getIntent(), shadowOf(cadena[i - 1]).getResultCode(), null);
            assertEquals(cadena[i] != lista, cadena[i].isFinishing());
            if (cadena[i] != lista) assertEquals(Comun.REQ_OK, shadowOf(cadena[i]).getResultCode());
        }
        esperar();
        ListView lv = lista.findViewById(R.id.lvTareas);
        assertEquals(2, lv.getAdapter().getCount());
        for (int i = 0; i < lv.getAdapter().getCount(); i++) assertTrue(((Tarea) lv.getAdapter().getItem(i)).getIdTarea() != 1001);
    }

    @Test
    public void sinConexionElParteCerradoQuedaEnParteConEnviar1() {
        Activity operaciones = operaciones(listaTareas(this, "ascensores"), 1003)[1];
        Activity parte = parte(operaciones);
        observaciones(parte, "Cambio de guías");
        Activity fin = incidenciasYSiguiente(operaciones)[1];
        // This first Aceptar comes before datosFin, so no signature exists yet.
        fin.findViewById(R.id.btnFinTrabajoAceptar).performClick();
        assertEquals(fin.getString(R.string.falta_firma), ShadowToast.getTextOfLatestToast());
        assertFalse(fin.isFinishing());

        datosFin(fin);
        // With the server stopped, closing must still succeed locally and return REQ_OK.
        servidor.parar();
        fin.findViewById(R.id.btnFinTrabajoAceptar).performClick();
        esperar();
        assertEquals(Comun.REQ_OK, shadowOf(fin).getResultCode());
        // enviar 1 marks the part as still to send, historico is 0, and fecha_fin has the form
        // yyyy/MM/dd HH:mm:ss, matched with \d because the time varies.
        String fila = consulta("SELECT idTarea,nombreFirma,dni,email,parentesco,terminado,observaciones,enviar,historico,fecha_fin FROM Parte");
        assertTrue(fila, fila.matches("1003\\|Rosa Jiménez\\|12345678Z\\|rosa@example.com\\|Presidenta\\|1\\|Cambio de guías\\|1\\|0\\|\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d;"));
        // The trade ticked on the incidences screen is stored as idGremio 2, tipo 0 for task 1003.
        assertEquals("1003|2|0;", consulta("SELECT idTarea,idGremio,tipo FROM IncidenciaParte"));
        assertTrue(new File(Comun.getPicturesDir(), "firma1003.jpg").length() > 0);
    }

    @Test
    public void firmaPosterior() {
        Activity operaciones = operaciones(listaTareas(this, "ascensores"), 1001)[1];
        shadowOf(operaciones).clickMenuItem(R.id.menuFirmaFirmar);
        Activity firma = abrir(shadowOf(operaciones).getNextStartedActivity());
        texto(firma, R.id.txtFirmaNombre, "Rosa Jiménez");
        texto(firma, R.id.txtFirmaEmail, "rosa@example.com");
        texto(firma, R.id.txtFirmaObservaciones, "Conforme");
        firmar(firma.findViewById(R.id.firmaFirma));
        firma.findViewById(R.id.btnFirmaAceptar).performClick();
        esperar();
        assertTrue(firma.isFinishing());
        synchronized (servidor) {
            String f = servidor.lista("firmas").toString();
            // The fields must appear adjacent and in this order, since the check matches one
            // substring of the serialized list.
            assertTrue(f, f.contains("\"idTarea\":1001,\"nombreFirma\":\"Rosa Jiménez\",\"email\":\"rosa@example.com\",\"observaciones\":\"Conforme\""));
            assertTrue(new File(servidor.carpeta, "firmas/firma1001.jpg").length() > 0);
        }
        assertEquals("", consulta("SELECT * FROM Firma")); // sent: row and image gone
        assertFalse(new File(Comun.getPicturesDir(), "firma1001.jpg").exists());
    }

    @Test
    public void partePdf() throws Exception {
        Activity lista = listaTareas(this, "ascensores");
        // The password holds '+' and '&', characters a query string treats specially, and is set
        // both on the server's operator record and in the session.
        synchronized (servidor) { ((ObjectNode) registro("operarios", "usuario", "ascensores")).put("password", "1+2&3"); }
        Comun.password = "1+2&3"; // as a login with that password leaves the session
        File anterior = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/ParteDeTrabajo.pdf");
        anterior.getParentFile().mkdirs();
        // createNewFile returns true only if no such file existed, so this also rules out a file
        // left over from another run.
        assertTrue(anterior.createNewFile()); // a copy from an earlier download
        shadowOf(lista).clickMenuItem(R.id.MenuIncioParteTrabajo);
        DownloadManager dm = (DownloadManager) lista.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Download ids are not known ahead, so ids 0 to 10 are scanned for the first one holding a
        // request.
        long id = 0;
        while (shadowOf(dm).getRequest(id) == null && id < 10) id++;
        URL url = new URL(shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
        assertTrue(url.toString().startsWith(servidor.getUrl() + "partepdf"));
        try (InputStream in = url.openStream()) {
            // The first four bytes, read as ISO-8859-1, must be %PDF, the header every PDF file
            // starts with.
            assertEquals("%PDF", new String(in.readNBytes(4), "ISO-8859-1"));
        }
        assertFalse(anterior.exists()); // the download keeps the name the viewer opens
        assertNull(shadowOf(lista).getNextStartedActivity()); // not before the download ends
        lista.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        esperar();
        Intent ver = shadowOf(lista).getNextStartedActivity();
        // The view intent is checked by action and MIME type only, not by file path.
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
    }
}
