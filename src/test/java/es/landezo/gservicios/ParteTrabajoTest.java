/*
 * Walks the path from log-in through the task list, the task detail and the operations screen to
 * the photo screen and the work report, feeding the camera and article-picker results back with
 * Robolectric shadows. The static helpers are chained: listaTareas gives the list, operaciones the
 * detail and operations screens, parte the report, and elegir and anadir fill its lines. The
 * outcome is checked in the local database through consulta and in the server's lists and folder.
 * Steps share state such as Comun.tarifa and the GPS provider setting, so their order inside a
 * test matters.
 */
package es.landezo.gservicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import es.landezo.gservicios.entities.Tarea;

/** Task photos and the work report lines, through the screens from the log-in. */
public class ParteTrabajoTest extends PruebaServidor {

    /** Logs in, refreshes tariffs and trades ("Actualizar datos") and opens the task list. */
    static Activity listaTareas(PruebaServidor p, String usuario) {
        Activity menu = p.entrar(usuario, "1234");
        // The GPS provider is enabled and onConnected called before the refresh, which loads the
        // tariffs that the report's article search relies on later.
        gps(menu);
        ((MenuAscensoresActivity) menu).onConnected(null);
        shadowOf(menu).clickMenuItem(R.id.actualizarDatos);
        esperar();
        menu.findViewById(R.id.btnMenuAscensoresTareas).performClick();
        // getNextStartedActivity takes the intent the Tareas button queued, and abrir builds and
        // sets up that activity.
        return abrir(shadowOf(menu).getNextStartedActivity());
    }

    /** From the task list: the task's detail, then "Crear parte"; returns {detail, operations}. */
    static Activity[] operaciones(Activity lista, int idTarea) {
        ListView lv = lista.findViewById(R.id.lvTareas);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Tarea) lv.getAdapter().getItem(i)).getIdTarea() == idTarea) shadowOf(lv).performItemClick(i);
        Activity detalle = abrir(shadowOf(lista).getNextStartedActivity());
        detalle.findViewById(R.id.btnDetalleServicioCrearParte).performClick();
        Activity operaciones = abrir(shadowOf(detalle).getNextStartedActivity());
        ((OperacionesActivity) operaciones).onConnected(null);
        return new Activity[]{detalle, operaciones};
    }

    static Activity parte(Activity operaciones) {
        operaciones.findViewById(R.id.btnOperacionesParteTrabajo).performClick();
        return abrir(shadowOf(operaciones).getNextStartedActivity());
    }

    /** Searches the picker for texto, picks the first match if any; the picker's result goes back to the part. */
    static int elegir(Activity parte, String texto) {
        shadowOf(parte).clickMenuItem(R.id.buscarArticulo);
        // buscarArticulo starts the picker for a result; the test builds the picker from that
        // queued intent itself.
        IntentForResult pedido = shadowOf(parte).getNextStartedActivityForResult();
        Activity sel = abrir(pedido.intent);
        ((EditText) sel.findViewById(R.id.txtSeleccionTarifaBuscar)).setText(texto);
        sel.findViewById(R.id.btnSeleccionTarifaBuscar).performClick();
        // If the search alone finished the picker, no row is tapped; otherwise the first listed
        // match is picked, which must finish it.
        if (!sel.isFinishing()) shadowOf((ListView) sel.findViewById(R.id.lvSeleccionTarifa)).performItemClick(0);
        assertTrue(sel.isFinishing());
        // The picker's result code is delivered to the report by hand through receiveResult, with
        // no data Intent.
        shadowOf(parte).receiveResult(pedido.intent, shadowOf(sel).getResultCode(), null);
        esperar();
        // Returns that code: 2 when an article was chosen and 3 when none was found, as
        // elSelectorDevuelve2ConArticuloY3SinEl checks.
        return shadowOf(sel).getResultCode();
    }

    static void anadir(Activity parte, String unidades) {
        ((EditText) parte.findViewById(R.id.txtParteTrabajoCantidad)).setText(unidades);
        // The quantity is typed first because the add button reads it from the field.
        parte.findViewById(R.id.btnParteTrabajoAdd).performClick();
        esperar();
    }

    /** Rows of a local query, columns joined by "|", rows ended by ";". */
    static String consulta(String sql) {
        ConexionBD bd = new ConexionBD(RuntimeEnvironment.getApplication());
        bd.openDataBase();
        // Every column is read with getString, so a number comes back as its text and a SQL NULL
        // is appended as the word null; an empty result gives "".
        Cursor c = bd.db.rawQuery(sql, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : "|").append(c.getString(i));
            s.append(";");
        }
        c.close();
        bd.close();
        return s.toString();
    }

    /** A photo from the operations screen (radio 0: nothing chosen), saved. */
    static void foto(Activity operaciones, int radio, String nombre) throws Exception {
        // Only a saved photo passes: disparar alone is used where the screen is expected to refuse
        // it.
        disparar(operaciones, radio, nombre);
        assertEquals("Imagen guardada", ShadowToast.getTextOfLatestToast());
    }

    /** The camera writes the file it was given and answers RESULT_OK; returns the photo screen. */
    static FotoActivity disparar(Activity operaciones, int radio, String nombre) throws Exception {
        // camara registers an activity for ACTION_IMAGE_CAPTURE and grants the camera and storage
        // permissions, so the app's capture intent resolves.
        camara();
        operaciones.findViewById(R.id.btnOperacionesFotos).performClick();
        FotoActivity foto = (FotoActivity) abrir(shadowOf(operaciones).getNextStartedActivity());
        foto.onConnected(null);
        // radio 0 leaves the default photo type; any other value is the id of the radio button to
        // check.
        if (radio != 0) ((RadioButton) foto.findViewById(radio)).setChecked(true);
        foto.findViewById(R.id.btnFotoHacerFoto).performClick();
        Intent captura = shadowOf(foto).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.getAction());
        // The app must ask for the file under the GServicios folder with exactly the expected
        // name.
        assertTrue(((Uri) captura.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().endsWith("/GServicios/" + nombre));
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "GServicios/" + nombre))) {
            // Writes an 800x600 JPEG at that path, as the camera would, so a real file exists when
            // RESULT_OK arrives.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(foto).receiveResult(captura, Activity.RESULT_OK, null);
        esperar();
        return foto;
    }

    @Test
    public void fotosDeLaTareaYSuEnvio() throws Exception {
        Activity lista = listaTareas(this, "reparaciones");
        Activity operaciones = operaciones(lista, 2001)[1];
        // with the GPS off the start photo is not kept, and the screen says so
        LocationManager lm = (LocationManager) lista.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the provider off, the start photo is refused and the dialog under tagTiempoEmpleado
        // says so.
        FotoActivity sinGps = disparar(operaciones, R.id.rdBtnFotoInicio, "2001-1.jpg");
        assertEquals("No se ha guardado la imagen", MenusTest.mensaje(sinGps, "tagTiempoEmpleado"));
        // Nothing was kept, so the next photo can reuse the name 2001-1.jpg.
        assertEquals("", consulta("SELECT * FROM Foto"));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        foto(operaciones, 0, "2001-1.jpg");
        foto(operaciones, R.id.rdBtnFotoInicio, "2001-2.jpg");
        foto(operaciones, R.id.rdBtnFotoFin, "2001-3.jpg");
        String dir = new File(Environment.getExternalStorageDirectory(), "GServicios").getPath();
        // Rows in insertion order: the photos with no choice, start and end have tipo 0, 1 and 2,
        // all with task 2001 and gremio 2.
        assertEquals("2001|2|" + dir + "/2001-1.jpg|0;2001|2|" + dir + "/2001-2.jpg|1;2001|2|" + dir + "/2001-3.jpg|2;",
                consulta("SELECT idTarea,idGremio,path,tipo FROM Foto ORDER BY idFoto"));
        synchronized (servidor) { // the start photo stamps the start of work
            assertTrue(servidor.lista("horas").toString(), servidor.lista("horas").toString().matches(
                    ".*\"tarea\":2001,\"tipoHora\":1,\"horaEntrada\":\"\\d{4}/.*"));
        }

        shadowOf(lista).clickMenuItem(R.id.MenuInicioEnviarFotos);
        esperar();
        AlertDialog d = dialogo(lista, "tagEnviarFotos");
        String resumen = shadowOf(d).getMessage().toString();
        // Before anything is sent, the dialog summarises the total and the counts by photo type.
        assertTrue(resumen, resumen.contains("Fotos totales: 3") && resumen.contains("comienzo de trabajo: 1") && resumen.contains("final de tarea: 1"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        // Confirming removes the local Foto rows, and the files appear on the server under
        // fotos/2001.
        assertEquals("", consulta("SELECT * FROM Foto"));
        assertTrue(new File(servidor.carpeta, "fotos/2001/2001-1.jpg").isFile() && new File(servidor.carpeta, "fotos/2001/2001-3.jpg").isFile());
    }

    @Test
    public void lineasDelParte() {
        Activity parte = parte(operaciones(listaTareas(this, "ascensores"), 1001)[1]);
        TextView seleccion = parte.findViewById(R.id.lblParteTrabajoTarifaSeleccionada);

        elegir(parte, "Pulsador");
        assertEquals("Pulsador de cabina inoxidable", seleccion.getText().toString());
        anadir(parte, "2");

        elegir(parte, "ASC-PLC"); // tipoControl 4: the serials free in the operator's centre
        Spinner series = parte.findViewById(R.id.spParteTrabajoSerie);
        assertEquals(2, series.getAdapter().getCount());
        // Two serials are offered, and the quantity field is set to 1 once this article is chosen.
        assertEquals("1", ((EditText) parte.findViewById(R.id.txtParteTrabajoCantidad)).getText().toString());
        series.setSelection(1);
        anadir(parte, "1");
        synchronized (servidor) {
            // Adding the line with the second serial records that serial on the server against
            // task 1001.
            assertTrue(servidor.lista("numerosSerie").toString().contains("\"serie\":\"PLC-24-0132\",\"centro\":1,\"almacen\":\"A01\",\"idTarea\":1001"));
        }

        shadowOf(parte).clickMenuItem(R.id.articuloManual);
        IntentForResult pedido = shadowOf(parte).getNextStartedActivityForResult();
        Activity manual = abrir(pedido.intent);
        ((EditText) manual.findViewById(R.id.txtTarifaManualDescripcion)).setText("Ajuste de puerta");
        ((EditText) manual.findViewById(R.id.txtTarifaManualCantidad)).setText("2.675");
        manual.findViewById(R.id.btnTarifaManualAdd).performClick();
        // The manual screen's result goes back by hand too; its amount 2.675 is later stored as
        // 2.68.
        shadowOf(parte).receiveResult(pedido.intent, shadowOf(manual).getResultCode(), null);
        assertEquals("Ajuste de puerta", seleccion.getText().toString());
        anadir(parte, "1");
        // Three lines now: the pushbutton, the serial article and the manual one.
        assertEquals(3, ((ListView) parte.findViewById(R.id.lvParteTrabajoLineas)).getAdapter().getCount());

        // Calls the context-menu handler directly; the anonymous item supplies position 0, so the
        // first line, the two pushbuttons, is deleted.
        parte.onContextItemSelected(new RoboMenuItem(ParteTrabajoActivity.CONTEXTMENU_DELETEITEM) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        esperar();
        // The two lines left, in order: tariff 203 with its serial, and the manual line with
        // idTarifa 0 and an empty serial.
        assertEquals("1001|203|1|Placa de maniobra universal|640|PLC-24-0132;1001|0|1|Ajuste de puerta|2.68|;",
                consulta("SELECT idTarea,idTarifa,unidades,descripcion,importe,serie FROM LineaParte ORDER BY linea"));
        assertEquals(2, ((ListView) parte.findViewById(R.id.lvParteTrabajoLineas)).getAdapter().getCount());

        observaciones(parte, "Revisar amortiguador");
        assertEquals("1001|Revisar amortiguador;", consulta("SELECT idTarea,observaciones FROM Parte"));
    }

    @Test
    public void elSelectorDevuelve2ConArticuloY3SinEl() {
        Activity parte = parte(operaciones(listaTareas(this, "ascensores"), 1001)[1]);
        assertEquals(2, elegir(parte, "8437000002048")); // by barcode
        assertEquals("ASC-VAR", Comun.tarifa.getCodigo());
        // The row for choosing a serial is shown for this article.
        assertEquals(View.VISIBLE, parte.findViewById(R.id.lytParteTrabajoSerie).getVisibility());
        servidor.parar(); // the serial check gets no answer
        anadir(parte, "1");
        // With no answer from the server the serial check fails, the toast says so and no line is
        // added.
        assertEquals("Error al comprobar la serie", ShadowToast.getTextOfLatestToast());
        assertEquals("", consulta("SELECT * FROM LineaParte"));

        assertEquals(3, elegir(parte, "no existe"));
        // With no match the picker leaves Comun.tarifa null, and the report resets its label and
        // hides the serial row.
        assertNull(Comun.tarifa);
        assertEquals("No se ha encontrado ningún artículo", ShadowToast.getTextOfLatestToast());
        assertEquals("Sin artículo seleccionado", ((TextView) parte.findViewById(R.id.lblParteTrabajoTarifaSeleccionada)).getText().toString());
        assertEquals(View.GONE, parte.findViewById(R.id.lytParteTrabajoSerie).getVisibility());
    }
}
