/*
 * Robolectric tests that drive the Ascensores consultation form and the warehouse screens against
 * the server that PruebaServidor holds. The consultation tests build a report address from the
 * form's choices and check it: the client comes from the client search screen and the dates from a
 * date picker. The warehouse tests record and delete movement lines, check article stock on the
 * server, and finish the document. Moving between screens uses the siguiente, pantalla and
 * devolver helpers from EncargadosTest, with esperar after each step so background work has
 * settled. Server data is read inside synchronized (servidor) because the app's threads change the
 * same lists.
 */
package es.landezo.gservicios;

import static es.landezo.gservicios.EncargadosTest.devolver;
import static es.landezo.gservicios.EncargadosTest.pantalla;
import static es.landezo.gservicios.EncargadosTest.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import es.landezo.gservicios.entities.Operario;

/** Consultations and warehouse movements (Ascensores). */
public class ConsultasAlmacenTest extends PruebaServidor {

    @Test
    public void laConsultaAbreElInformeDelServidorConElClienteBuscado() throws Exception {
        // The password holds + and &, so the address asserted further down proves both are
        // percent-encoded (%2B, %26) and do not split the query string.
        synchronized (servidor) { ((ObjectNode) registro("operarios", "usuario", "ascensores")).put("password", "1+2&3"); }
        Activity menu = entrar("ascensores", "1+2&3");
        menu.findViewById(R.id.btnMenuAscensoresConsultas).performClick();
        Activity form = siguiente(menu);
        assertEquals(2, ((Spinner) form.findViewById(R.id.spConsultaCentros)).getAdapter().getCount());
        // The operator spinner starts on operator 1, the id that the ascensores login has.
        assertEquals(1, ((Operario) ((Spinner) form.findViewById(R.id.spConsultaOperarios)).getSelectedItem()).getIdoperario());
        form.findViewById(R.id.btnConsultaCliente).performClick();
        Intent buscar = pantalla(form);
        // The gremio id reaches the search screen as a String extra, so it is compared with "1"
        // and not with an int.
        assertEquals("1", buscar.getStringExtra("idGremio"));
        AppCompatActivity busca = (AppCompatActivity) abrir(buscar);
        View barra = busca.getSupportActionBar().getCustomView();
        ((EditText) barra.findViewById(R.id.txtBuscaClientesCondicion)).setText("alameda");
        barra.findViewById(R.id.btnBuscaClientesBuscar).performClick();
        // The search result has to arrive before its first row can be tapped.
        esperar();
        tocar(busca.findViewById(R.id.lvBuscaClientes), 0);
        // The search screen's result fills the form's client field with the chosen code.
        devolver(busca, form);
        assertEquals("C0001", ((TextView) form.findViewById(R.id.txtConsultaCliente)).getText().toString());

        shadowOf(form).clickMenuItem(R.id.consultar);
        Activity informe = siguiente(form);
        String url = shadowOf((WebView) informe.findViewById(R.id.wvConsultas)).getLastLoadedUrl();
        // With no dates chosen, the query carries only usuario, password, opcion, motivo, cliente,
        // centrorevision and tecnico, in that order.
        assertEquals("http://127.0.0.1:" + servidor.getPuerto() + "/php/index.php?usuario=ascensores&password=1%2B2%263&opcion=0&motivo=0&cliente=C0001&centrorevision=1&tecnico=1", url);
        String html;
        // Fetches the report directly to confirm that the server applies the client and technician
        // filters, not just that the address is right.
        try (InputStream in = new URL(url).openStream()) { html = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        // Row 1001 belongs to client C0001 and technician 1.
        assertTrue(html.contains("<td>1001</td>"));
        assertFalse(html.contains("<td>1004</td>")); // mismo cliente, otro técnico
    }

    @Test
    public void otraConsultaSinFechasNoLlevaLasDeLaAnteriorYConHttpsVaAlMismoServidor() {
        Activity menu = entrar("ascensores", "1234");
        menu.findViewById(R.id.btnMenuAscensoresConsultas).performClick();
        AppCompatActivity form = (AppCompatActivity) siguiente(menu);
        form.findViewById(R.id.btnConsultaFechaInicio).performClick();
        esperar();
        // The picker lives in a DialogFragment tagged "fechaInicio". The esperar above lets its
        // transaction commit so findFragmentByTag can find it.
        DatePickerDialog dia = (DatePickerDialog) ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("fechaInicio")).getDialog();
        // Months are zero-based, so 0 is January and the query gets fechainicial=2024/01/15.
        dia.updateDate(2024, 0, 15);
        dia.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(form).clickMenuItem(R.id.consultar);
        assertTrue(informe(form).contains("&fechainicial=2024/01/15"));
        // Closes the first form so the second one opened from the same menu starts fresh. Its
        // address must not contain the earlier date.
        form.finish();

        menu.findViewById(R.id.btnMenuAscensoresConsultas).performClick();
        form = (AppCompatActivity) siguiente(menu);
        String http = Comun.urlws;
        Comun.urlws = http.replace("http://", "https://"); // a server set up with https; the stand-in speaks plain HTTP
        shadowOf(form).clickMenuItem(R.id.consultar);
        String url = informe(form);
        // The address is restored before the assertion, so a failed comparison does not leave
        // https in Comun.urlws for later tests.
        Comun.urlws = http;
        // The scheme follows Comun.urlws while host, port and path stay the same, and neither
        // fechainicial nor cliente appears.
        assertEquals("https://127.0.0.1:" + servidor.getPuerto() + "/php/index.php?usuario=ascensores&password=1234&opcion=0&motivo=0&centrorevision=1&tecnico=1", url);
    }

    /** The address the report page that form opened loads. */
    private static String informe(Activity form) {
        // Opens whatever the form started next and returns the last address its WebView loaded.
        return shadowOf((WebView) siguiente(form).findViewById(R.id.wvConsultas)).getLastLoadedUrl();
    }

    @Test
    public void elAlmacenGrabaYBorraUnaLineaYAlFinalizarCierraAmbasPantallas() {
        Activity almacen = almacen();
        assertEquals(2, ((Spinner) almacen.findViewById(R.id.spAlmacenCentro)).getAdapter().getCount()); // 1/A01 y 1/FURGO-1234BCD
        almacen.findViewById(R.id.btnAlmacenSiguiente).performClick();
        AppCompatActivity lineas = (AppCompatActivity) siguiente(almacen);
        // The info menu item shows a toast that ends with the document's operation.
        shadowOf(lineas).clickMenuItem(R.id.info);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("- Operación --> RECOGIDA MERCANCÍA"));
        articulo(lineas, "Pulsador");
        ((EditText) lineas.findViewById(R.id.txtAlmacenCantidad)).setText(".");
        lineas.findViewById(R.id.btnAlmacenGrabar).performClick();
        assertEquals("Inserte unidades", ShadowToast.getTextOfLatestToast());
        ((EditText) lineas.findViewById(R.id.txtAlmacenCantidad)).setText("2");
        lineas.findViewById(R.id.btnAlmacenGrabar).performClick();
        // Waits for the save to reach the server before the toast and stock are checked.
        esperar();
        assertEquals("Línea grabada correctamente", ShadowToast.getTextOfLatestToast());
        synchronized (servidor) {
            // Article 201 starts at 40, and recording 2 units lowers it: 40 − 2 = 38.
            assertEquals(38, articulo201().path("stock").asInt());
        }

        ListView lv = lineas.findViewById(R.id.lvAlmacen);
        // A ListView has no child rows until it is measured and laid out. A fixed 480×800 pass
        // creates row 0 so it can be long-clicked.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        // The long click opens a context menu shown as an AlertDialog.
        lv.getChildAt(0).performLongClick();
        esperar();
        AlertDialog menuContextual = (AlertDialog) ShadowDialog.getLatestDialog();
        tocar(menuContextual.getListView(), 0); // "Eliminar"
        assertEquals("Línea borrada correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lv.getAdapter().getCount());
        synchronized (servidor) {
            // Deleting the line gives back its 2 units: 38 + 2 = 40.
            assertEquals(40, articulo201().path("stock").asInt());
        }

        // Finalizar closes the lines screen with a result. Passing that result to the warehouse
        // screen makes it close as well.
        lineas.findViewById(R.id.btnAlmacenFinalizar).performClick();
        devolver(lineas, almacen);
        assertEquals("Documento finalizado", ShadowToast.getTextOfLatestToast());
        assertTrue(almacen.isFinishing());
    }

    @Test
    public void laSegundaLineaVaAlMovimientoQueDevolvioLaPrimera() {
        Activity almacen = almacen();
        almacen.findViewById(R.id.btnAlmacenSiguiente).performClick();
        Activity lineas = siguiente(almacen);
        articulo(lineas, "Cable");
        ((EditText) lineas.findViewById(R.id.txtAlmacenCantidad)).setText("5");
        lineas.findViewById(R.id.btnAlmacenGrabar).performClick();
        esperar();
        // An article with a serial number locks the quantity at 1 and preselects the first
        // available serial.
        articulo(lineas, "Placa"); // con número de serie
        assertEquals("1", ((EditText) lineas.findViewById(R.id.txtAlmacenCantidad)).getText().toString());
        assertEquals("PLC-24-0131", ((Spinner) lineas.findViewById(R.id.spAlmacenSerie)).getSelectedItem());
        lineas.findViewById(R.id.btnAlmacenGrabar).performClick();
        esperar();
        assertEquals("Línea grabada correctamente", ShadowToast.getTextOfLatestToast());
        synchronized (servidor) {
            // Both lines went to the single movement the server created for the first one, and the
            // second line keeps its serial.
            assertEquals(1, servidor.lista("movimientos").size());
            JsonNode lineasMovimiento = servidor.lista("movimientos").get(0).path("lineas");
            assertEquals(2, lineasMovimiento.size());
            assertEquals("PLC-24-0131", lineasMovimiento.get(1).path("serie").asText());
        }

        servidor.parar(); // los números de serie de la nueva placa no llegan
        articulo(lineas, "Placa");
        ((EditText) lineas.findViewById(R.id.txtAlmacenCantidad)).setText("1");
        lineas.findViewById(R.id.btnAlmacenGrabar).performClick();
        esperar();
        // With no serial list to choose from, saving is refused as incomplete.
        assertEquals("Rellene correctamente todos los campos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laInformacionSinVehiculoDejaVacioElCentro() {
        // The "tecnico" user has no vehicle assigned, so the info toast shows the center label
        // followed directly by a line break.
        Activity almacen = almacen("tecnico");
        almacen.findViewById(R.id.btnAlmacenSiguiente).performClick();
        Activity lineas = siguiente(almacen);
        shadowOf(lineas).clickMenuItem(R.id.info);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("- Centro / Almacén --> \n"));
    }

    private Activity almacen() {
        // Most warehouse tests log in as ascensores.
        return almacen("ascensores");
    }

    /** Ascensores: datos actualizados (artículos en la tabla Tarifa) y la pantalla de almacén. */
    private Activity almacen(String usuario) {
        Activity menu = entrar(usuario, "1234");
        // Updating the data fills the local Tarifa table, which the article search reads. esperar
        // waits for it before the warehouse screen opens.
        shadowOf(menu).clickMenuItem(R.id.actualizarDatos);
        esperar();
        menu.findViewById(R.id.btnMenuAscensoresAlmacen).performClick();
        return siguiente(menu);
    }

    /** Elige en SeleccionTarifaActivity el primer artículo que encuentra el texto. */
    private static void articulo(Activity lineas, String texto) {
        // The search opens SeleccionTarifaActivity. Its chosen row comes back to the lines screen
        // through devolver.
        shadowOf(lineas).clickMenuItem(R.id.buscarArticulo);
        Activity seleccion = siguiente(lineas);
        ((EditText) seleccion.findViewById(R.id.txtSeleccionTarifaBuscar)).setText(texto);
        seleccion.findViewById(R.id.btnSeleccionTarifaBuscar).performClick();
        tocar(seleccion.findViewById(R.id.lvSeleccionTarifa), 0);
        devolver(seleccion, lineas);
    }

    private JsonNode articulo201() {
        // Looks up the server's article record whose idTarifa is "201", the one whose stock the
        // tests track.
        return registro("articulos", "idTarifa", "201");
    }
}
