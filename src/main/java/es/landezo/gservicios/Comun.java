/*
 * Static helpers shared by the app's screens, grouped around a few flows: saving task records in
 * the local Parte table through ConexionBD, reporting location through EnviaLocalizacion,
 * shrinking and uploading photos through CallRest, and showing dialogs and notifications. Static
 * fields carry session state, such as the current user and password, that enviarFoto and
 * insertarPartesNoSincronizados read, so these fields need to be set before those calls. Each
 * database helper opens its own ConexionBD, wraps its writes in a transaction and closes the
 * connection itself. The dialog helpers post their work through runOnUiThread, so they can be
 * called from worker threads.
 */
package es.landezo.gservicios;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import es.landezo.fragments.MensajeSimpleAceptarFragment;
import es.landezo.fragments.MensajeSimpleFragment;
import es.landezo.fragments.MensajeSimpleSiFragment;
import es.landezo.gservicios.entities.Equipo;
import es.landezo.gservicios.entities.Gremio;
import es.landezo.gservicios.entities.Operario;
import es.landezo.gservicios.entities.Permisos;
import es.landezo.gservicios.entities.Respuesta;
import es.landezo.gservicios.entities.Revision;
import es.landezo.gservicios.entities.Tarea;
import es.landezo.gservicios.entities.Tarifa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Comun {
    public static List<Operario> operariosSeleccionados;
    public static int contadorOperarios;
    public static Operario operario;
    /**
     * Base address for web-service calls; enviarFoto appends "fileupload" to it to build the
     * upload endpoint.
     */
    public static String urlws = "http://192.168.100.52:8080/Partes/resources/";
    public static String urlwsLocal = "http://192.168.1.16:8080/Partes/resources/";
    public static Equipo equipoSeleccionado;
    public static Tarifa tarifa;
    public static Revision revision;
    public static String usuario = "";
    public static String password;
    public static Tarea tarea;
    public static Tarea tareaPendiente;
    public static int REQ_VOLVER;
    public static final int REQ_FIN_TRABAJO = 3;
    public static final int REQ_OK = 10;
    public static List<Gremio> gremiosPendientes;
    public static String modoAplicacion;
    private static Location mCurrentLocation;

    public enum Motivo {
        AVISOS,
        REVISIONES,
        CONDICIONALES,
        SERVICIOS,
        PRESUPUESTOS
    }

    ;
    public static final String COMUNIDADES = "Comunidades";
    public static final String ACOSOL = "Acosol";
    public static final String ASCENSORES = "Ascensores";
    public static final String REPARACIONES = "Reparaciones";

    /**
     * Builds the File for a GServicios folder inside the shared public Pictures directory; the
     * directory is not created here, so callers must create it before writing to it.
     */
    public static File getPicturesDir() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(path, "GServicios");
    }

    /**
     * Saves a task's observations as an upsert: count the Parte rows for idtarea, then UPDATE if
     * one exists or INSERT a minimal row otherwise. The result code of ejecutaActualizacion is not
     * checked, so the toast is shown whichever branch ran.
     */
    public static void insertaObservacion(Context context, int idtarea, String observaciones) {
        ConexionBD conexionBD = new ConexionBD(context);
        conexionBD.openDataBase();
        // count(*) always returns exactly one row, so a single moveToNext is enough; any value
        // above zero means the task already has a Parte row.
        Cursor cursor = conexionBD.ejecutaConsulta("SELECT count(*) from Parte where idTarea=" + idtarea);
        boolean existe = false;
        if (cursor.moveToNext()) {
            if (cursor.getInt(0) > 0) {
                existe = true;
            }
        }
        cursor.close();
        // The text is placed inside single-quoted SQL literals below, so single quotes are
        // rewritten first; for example it's becomes it,s.
        observaciones=reemplazaComillas(observaciones);
        conexionBD.db.beginTransaction();
        if (existe) {
            conexionBD.ejecutaActualizacion("update Parte set observaciones='" + observaciones + "' where idtarea=" + idtarea);
        } else {
            conexionBD.ejecutaActualizacion("INSERT INTO Parte(idTarea,observaciones) VALUES("+idtarea+",'"+observaciones+"')");
        }

        conexionBD.db.setTransactionSuccessful();
        conexionBD.db.endTransaction();
        conexionBD.close();
        Toast toast = Toast.makeText(context, "Se han guardado las observaciones correctamente", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Sends one location report per path, except one case that sends two. With Play Services
     * available and conexion true: a non-null location sends its coordinates with flag 1. A null
     * location sends 0,0 with flag 1, and then also sends a flag-0 report with the GPS state if
     * locationManager is non-null. With conexion false, only the flag-0 GPS report is sent, and
     * nothing at all is sent if locationManager is null. When Play Services are missing or report
     * an error, a single flag-0 report is sent carrying the status code.
     */
    public static void grabarLocalizacion(Context context, Location location, LocationManager locationManager, boolean conexion, String tipoOrigen, int idOrigen) {
        boolean noConecta = true;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (googleAPI != null) {
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                if (conexion) {
                    String latitud;
                    String longitud;
                    if (location != null) {
                        latitud = String.valueOf(location.getLatitude());
                        longitud = String.valueOf(location.getLongitude());
                        EnviaLocalizacion envialocalizacion = new EnviaLocalizacion(latitud, longitud, tipoOrigen, idOrigen, 1, "");
                        envialocalizacion.execute();
                        noConecta = false;
                    } else {
                        EnviaLocalizacion envialocalizacion = new EnviaLocalizacion("0", "0", tipoOrigen, idOrigen, 1, "No se ha obtenido localizacion");
                        envialocalizacion.execute();
                        // Leaving noConecta true makes the block below send a second report with
                        // the GPS state.
                        noConecta = true;
                    }
                }
                if (noConecta) {
                    if (locationManager != null) {
                        boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        EnviaLocalizacion envialocalizacion = new EnviaLocalizacion("0", "0", tipoOrigen, idOrigen, 0, "Sin conexion:GPS:" + (gpsIsEnabled ? "ON" : "OFF"));
                        envialocalizacion.execute();
                    }
                }
            } else {
                EnviaLocalizacion envialocalizacion = new EnviaLocalizacion("0", "0", tipoOrigen, idOrigen, 0, "GooglePlayServices:Sin permiso de ubicacion c:" + String.valueOf(result));
                envialocalizacion.execute();
            }
        } else {
            EnviaLocalizacion envialocalizacion = new EnviaLocalizacion("0", "0", tipoOrigen, idOrigen, 0, "Sin conexi\u00f3n a servicios de Google Play");
            envialocalizacion.execute();
        }
    }

    /**
     * Applies one style span over the whole text (0 to length). Any estilo other than the three
     * names returns the text unstyled; estilo must be non-null because equals is called on it.
     */
    public static SpannableString cambiarEstiloTexto(String texto, String estilo) {
        SpannableString content = new SpannableString(texto);
        if (estilo.equals("negrita")) {
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, texto.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (estilo.equals("cursiva")) {
            content.setSpan(new StyleSpan(Typeface.ITALIC), 0, texto.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (estilo.equals("negrita_y_cursiva")) {
            content.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, texto.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return content;
    }

    /**
     * Drops a trailing ".0" from whole numbers: 3.0 splits into "3" and "0", so the result is "3";
     * 3.5 keeps its "5" part and is returned as "3.5".
     */
    public static String getNumeroFormateado(double valor) {
        String[] num = Double.toString(valor).split("\\.");
        if (num[1].equals("0")) {
            return num[0];
        } else {
            return Double.toString(valor);
        }
    }

    /**
     * Converts dp to pixels with the display density, rounding up: 15 dp at density 1.5 gives
     * 22.5, which becomes 23 px.
     */
    public static int convertDpi(Context context, int medida) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int pixels = (int) Math.ceil(medida * (metrics.density));
        return pixels;
    }

    /**
     * A null view does nothing; the window token of the view identifies which window's keyboard is
     * hidden.
     */
    public static void hideTeclado(View view, Activity context) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The keyboard is toggled only if the view accepted focus. toggleSoftInput flips the current
     * state, so calling this while the keyboard is already visible hides it.
     */
    public static void showTeclado(View view, Activity context) {
        boolean isSuccess = view.requestFocus();
        if (isSuccess) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Shrinks a photo in place and returns the rewritten file, or null if the path does not exist
     * or cannot be decoded. Decoding first at half size, then scaling so the longer side is 1280,
     * keeps memory low. For example, a 4000x3000 photo decodes to 2000x1500, and the height
     * becomes 1500 / (2000/1280) = 960, giving 1280x960. Photos smaller than 1280 are enlarged,
     * and a square photo becomes 1280x1280.
     */
    public static File convertirFoto(String path) throws Exception {
        File newFile = null;
        File file = new File(path);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 halves each side during decoding, so only a quarter of the pixels are
            // loaded.
            options.inSampleSize = 2;
            Bitmap yourSelectedImage = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (yourSelectedImage != null) {
                Bitmap resized = null;
                int width = yourSelectedImage.getWidth();
                int height = yourSelectedImage.getHeight();
                // El lado mayor se escala a 1280 manteniendo la proporción
                int nuevoAncho = 1280;
                int nuevoAlto;
                if (width > height) {
                    nuevoAlto = (int) (height / (width / 1280.0F));
                } else {
                    // A portrait photo takes the scaled width; a square one skips this and keeps
                    // 1280 for both sides.
                    if (height > width) {
                        nuevoAncho = (int) (width / (height / 1280.0F));
                    }
                    nuevoAlto = 1280;
                }
                resized = Bitmap.createScaledBitmap(yourSelectedImage, nuevoAncho, nuevoAlto, true);
                byte[] fototemp = null;
                if (resized != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Compress image to lower quality scale 1 - 100
                    resized.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    fototemp = stream.toByteArray();
                }
                if (fototemp != null) {
                    // The compressed bytes are already in memory, so the original can be deleted
                    // and the same path rewritten with the smaller JPEG.
                    file.delete();
                    newFile = new File(path);
                    // try-with-resources closes the stream; a write failure propagates to the
                    // caller through the throws clause.
                    try (FileOutputStream out = new FileOutputStream(newFile)) {
                        out.write(fototemp);
                        out.flush();
                    }
                }
            }
        }
        return newFile;
    }

    /**
     * Places a call directly with ACTION_CALL, without the dialer asking for confirmation. It does
     * nothing when the number is empty, permisos is null or CALL_PHONE has not been granted; a
     * SecurityException raised at launch is only printed.
     */
    public static void llamar(String telefono, Activity context, Permisos permisos) {
        if (telefono != null && !telefono.isEmpty()) {
            if (permisos != null) {
                if (permisos.checkPermisoConcedido(Manifest.permission.CALL_PHONE)) {
                    Intent localIntent = new Intent(Intent.ACTION_CALL);
                    localIntent.setData(Uri.parse("tel:" + telefono));
                    try {
                        context.startActivity(localIntent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Posting to the UI thread lets background tasks show this dialog; the message is copied into
     * final locals for the Runnable to capture.
     */
    public static void mensajeSimple(AppCompatActivity context, String mensaje) {
        final String strMensaje = mensaje;
        final AppCompatActivity contextActual = context;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MensajeSimpleFragment simpleFragment =
                        MensajeSimpleFragment.newInstance("Mensaje", strMensaje);

                simpleFragment.show(contextActual.getSupportFragmentManager(), "tagTiempoEmpleado");
            }
        });
    }


    /**
     * Same pattern as mensajeSimple, but shows MensajeSimpleAceptarFragment under the same
     * fragment tag.
     */
    public static void mensajeSimpleAceptar(AppCompatActivity context, String mensaje) {
        final String strMensaje = mensaje;
        final AppCompatActivity contextActual = context;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MensajeSimpleAceptarFragment simpleAceptarFragment =
                        MensajeSimpleAceptarFragment.newInstance("Mensaje", strMensaje);

                simpleAceptarFragment.show(contextActual.getSupportFragmentManager(), "tagTiempoEmpleado");
            }
        });
    }

    /**
     * True on API 21 or later.
     */
    public static boolean isPostLollipop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    /**
     * Filters the list in place, removing tasks whose pendienteFirma is 1, and returns the same
     * list object, so the caller's list is changed too. Iterator.remove avoids a
     * ConcurrentModificationException during the loop. A null list is returned as null.
     */
    public static List<Tarea> getHistorico(List<Tarea> listado) {
        if (listado != null) {
            Iterator<Tarea> it = listado.iterator();
            while (it.hasNext()) {
                Tarea tarea = it.next();
                if (tarea.getPendienteFirma() == 1) {
                    it.remove();
                }
            }
        }
        return listado;
    }

    /**
     * Returns true only when the GPS provider is enabled; otherwise it shows a message dialog,
     * with different text for a null manager, and returns false.
     */
    public static boolean comprobarGPS(AppCompatActivity context, LocationManager locationManager) {
        boolean gpsIsEnabled = false;
        String mensaje = "";
        if (locationManager != null) {
            gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsIsEnabled) {
                mensaje = "Conecte el GPS para continuar";
            }
        } else {
            mensaje = "Error al comprobar el GPS";
        }
        if (!mensaje.isEmpty()) {
            Comun.mensajeSimple(context, mensaje);
        }
        return gpsIsEnabled;
    }

    /**
     * Makes sure every task returned by the web service has a Parte row marked with enviar = 1.
     * Missing rows are inserted with empty defaults and historico = 1, and existing rows only have
     * enviar set. All tasks share one transaction, committed once after the loop; a null list does
     * nothing.
     */
    public static void insertarPartesNoSincronizados(Context context, List<Tarea> listadoWebServices) {
        if(listadoWebServices != null){
            ConexionBD conexionBD = new ConexionBD(context);
            conexionBD.openDataBase();
            conexionBD.iniciarTransaccion();
            Cursor cursor = null;
            int idTarea = 0;
            for(Tarea tarea: listadoWebServices){
                idTarea = tarea.getIdTarea();
                cursor = conexionBD.ejecutaConsulta("SELECT count(*) AS nRows FROM Parte WHERE idTarea = " + idTarea);
                int nRows = 0;
                // The count query yields one row, so the do-while reads it once.
                if (cursor.moveToFirst()) {
                    do {
                        nRows = cursor.getInt(cursor.getColumnIndex("nRows"));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                if(nRows == 0){
                    // usuario and password are bound to the two ? placeholders in order, so their
                    // text is not embedded in the SQL string.
                    conexionBD.ejecutaActualizacion("INSERT INTO Parte(idTarea," +
                            "dni," +
                            "nombreFirma," +
                            "email," +
                            "observaciones,"+
                            "terminado," +
                            "correo," +
                            "usuario," +
                            "password," +
                            "pendienteFirma," +
                            "enviar," +
                            "sinFirma," +
                            "historico,"+
                            "nombre_perjudicado,"+
                            "area_perjudicado,"+
                            "telefono_perjudicado,"+
                            "parentesco,"+
                            "presupuesto) VALUES("+idTarea+", '', '', '', '', 0, '', ?, ?, 0, 1, 0, 1, '', '', '', '', 0)",
                            new Object[]{String.valueOf(usuario), String.valueOf(password)});
                }else{
                    conexionBD.ejecutaActualizacion("UPDATE Parte SET enviar = 1 WHERE idTarea = " + idTarea);
                }
            }
            conexionBD.finalizarTransaccion();
            conexionBD.close();
        }
    }

    /**
     * Same UI-thread pattern as mensajeSimple, using MensajeSimpleSiFragment and the tag
     * "tagMensaje".
     */
    public static void mensajeSimpleSi(AppCompatActivity context, String mensaje) {
        final String strMensaje = mensaje;
        final AppCompatActivity contextActual = context;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MensajeSimpleSiFragment simpleSiFragment = MensajeSimpleSiFragment.newInstance("Mensaje", strMensaje);
                simpleSiFragment.show(contextActual.getSupportFragmentManager(), "tagMensaje");
            }
        });
    }

    // Notificación de nuevas tareas
    public static void creaNotificacion(String numTareas, Context context){
        // Builds and posts a high-priority notification with sound and vibration; any failure is
        // caught and only printed.
        try{
            String mensaje = "Se han detectado "+numTareas+" nuevas tareas";
            Intent item = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,item, PendingIntent.FLAG_UPDATE_CURRENT);
            // Vibration timings in milliseconds, alternating wait and vibrate, starting with a 500
            // ms wait.
            long[] vibrate = new long[] { 500, 500, 500, 500, 500, 500, 500, 500, 500 };
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Notification notification;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26 a notification needs a channel. Creating a channel that already exists
            // keeps its saved importance and vibration, so changes made here do not reach devices
            // that already have it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                String CHANNEL_ID = "my_channel_01";      // The id of the channel.
                CharSequence name = context.getResources().getString(R.string.tareas);// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(vibrate);
                notificationManager.createNotificationChannel(mChannel);
                notification = new Notification.Builder(context, CHANNEL_ID)
                        .setContentTitle("Nuevas tareas")
                        .setVibrate(vibrate)
                        .setSound(sound)
                        .setAutoCancel(true)
                        .setContentText(mensaje)
                        .setSmallIcon(R.drawable.ic_action_event)
                        .setContentIntent(pendingIntent)
                        .setOngoing(false).setChannelId(CHANNEL_ID).build();
            }else{
                notification = new Notification.Builder(context)
                        .setContentTitle("Nuevas tareas")
                        .setVibrate(vibrate)
                        .setSound(sound)
                        .setAutoCancel(true)
                        .setContentText(mensaje)
                        .setSmallIcon(R.drawable.ic_action_event)
                        .setContentIntent(pendingIntent)
                        .setOngoing(false).build();
            }
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // A fixed id of 0 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(0, notification);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Asks the server whether tasks newer than the date stored in UltimaTarea exist, using the url
     * and credentials stored in Configuracion. It returns the server's message only when the
     * response id is 1, and an empty string otherwise. No request is made if the stored url is
     * empty or the database read fails.
     */
    public static String avisarTareas(Context context){
        String respuestaString = "";
        Respuesta respuesta;
        String fecha = "";
        String urlTemp = "";
        String usuarioTemp = "";
        String passwordTemp = "";
        try{
            ConexionBD conexionBD = new ConexionBD(context);
            conexionBD.openDataBase();
            Cursor cursor = conexionBD.ejecutaConsulta("select * from UltimaTarea");
            // Only the first row of each table is used.
            if (cursor.moveToNext())
            {
                fecha = cursor.getString(0);
            }
            cursor.close();
            cursor = conexionBD.ejecutaConsulta("SELECT url,usuario,password FROM Configuracion");
            if (cursor != null)
            {
                if (cursor.moveToNext())
                {
                    urlTemp = cursor.getString(0);
                    usuarioTemp = cursor.getString(1);
                    passwordTemp = cursor.getString(2);
                }
                cursor.close();
            }
            conexionBD.close();

        }catch (Exception ex){
            ex.printStackTrace();
        }
        if(!urlTemp.equals("")){
            // The date is URL-encoded because it is appended to the query string as the fecha
            // parameter.
            respuesta = CallRest.get(urlTemp,"avisotareas",usuarioTemp,passwordTemp,"&fecha="+URLEncoder.encode(fecha),Respuesta.class);
            if(respuesta != null){
                if(respuesta.getId() == 1){
                    respuestaString = respuesta.getMensaje();
                }
            }
        }
        return respuestaString;
    }
    /**
     * Creates and configures a dialog only when none is passed in; an existing dialog is returned
     * unchanged, even if msg differs. The dialog is not shown here, and it cannot be dismissed by
     * the user.
     */
    public static ProgressDialog rellenaDialog(Activity context,ProgressDialog progressDialog, boolean determinado, String msg){
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(msg);
            if(determinado){
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        return  progressDialog;
    }

    /**
     * Uploads one photo as a multipart request: field names and values are parallel lists matched
     * by index, and the file goes under the part "file". An empty result means success, and the
     * local file is then deleted. A server reply of "OK" is normalised to empty, any other text is
     * returned as the error and the file is kept. A missing file sends nothing and returns empty.
     */
    public static String enviarFoto(String ruta, String idTarea, String gremio, String observaciones){
        String result ="";
        List<String> nombresCampos=new ArrayList<String>();
        nombresCampos.add("tarea");
        nombresCampos.add("gremio");
        nombresCampos.add("observaciones");
        nombresCampos.add("usuario");
        nombresCampos.add("password");

        List<String> nombresFicheros=new ArrayList<String>();
        nombresFicheros.add("file");

        List<String> valoresCampos=new ArrayList<String>();
        valoresCampos.add(idTarea);
        valoresCampos.add(gremio);
        valoresCampos.add(observaciones);
        valoresCampos.add(usuario);
        valoresCampos.add(password);

        List<String> filenames=new ArrayList<String>();
        filenames.add(ruta);

        try{
            File f = new File(ruta);
            if(f.exists()){
                result = (String) CallRest.post(Comun.urlws+"fileupload",nombresCampos,valoresCampos,nombresFicheros,filenames,String.class);
                if(result != null){
                    if(result.equals("OK")) result ="";
                    if(result.equals("")){
                        try
                        {
                            f.delete();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }else{
                    // A null response from CallRest is reported as a send error.
                    result ="Error al enviar la foto";
                }

            }
        }catch(Exception ex){
            ex.printStackTrace();
            // On an exception, its message is returned, which may be null.
            result = ex.getMessage();
        }
        return result;
    }
    /**
     * Rewrites quotes for SQL literals: a doubled quote becomes a double quote first, then any
     * single quote left becomes a comma. So O''Brien gives O"Brien and it's gives it,s; reversing
     * the order would turn '' into ",,". A null input gives an empty string.
     */
    public static String reemplazaComillas(String datos){
        String result = "";
        if(datos != null){
            result = datos.replaceAll("''","\"").replaceAll("'",",");
        }
        return result;
    }
}
