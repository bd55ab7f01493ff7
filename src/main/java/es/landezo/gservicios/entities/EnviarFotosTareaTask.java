/*
 * Background task that uploads pending photos from the local database and removes each photo once
 * the upload succeeds. It reads the Foto table first and then the FotoGasto table, optionally
 * limited to one task. Every upload's message is joined into one text, which the UI thread shows
 * in a toast together with the number of photos sent. It then starts EnviaFirmas, so signatures
 * are sent after photos.
 */
package es.landezo.gservicios.entities;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import es.landezo.gservicios.Comun;
import es.landezo.gservicios.ConexionBD;
import es.landezo.gservicios.EnviaFirmas;

public class EnviarFotosTareaTask extends AsyncTask<Void,Void,String> {

    private Context context;
    private ProgressDialog dialog;

    /**
     * A value of -1 drops the WHERE clause, so photos of every task in both tables are sent.
     */
    private int idTarea;
    /**
     * Counts successful uploads across both tables; it is written in the background and read in
     * onPostExecute.
     */
    private int fotosEnviadas;

    public EnviarFotosTareaTask(int tarea, Context context, ProgressDialog dialog) {
        this.idTarea = tarea;

        this.dialog = dialog;
        this.context = context;

        this.fotosEnviadas = 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is optional; a null one skips all progress display.
        if(dialog != null) {
            dialog.setMessage("Enviando fotos del parte...");
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        String respuesta = "";

        try{
            ConexionBD conexion = new ConexionBD(context);
            conexion.openDataBase();

            String consulta = "SELECT idFoto, idTarea, idGremio, path, observaciones FROM Foto";

            if(idTarea != -1)
                consulta = consulta + " WHERE idTarea = " + idTarea;

            consulta = consulta + " ORDER BY idFoto";

            Cursor cursor = conexion.ejecutaConsulta(consulta);

            String mensaje;
            int id;
            int tarea, gremio;
            String path, observaciones;

            if(cursor.moveToFirst()) {
                respuesta = "";
                do {
                    id = cursor.getInt(cursor.getColumnIndex("idFoto"));
                    tarea = cursor.getInt(cursor.getColumnIndex("idTarea"));
                    gremio = cursor.getInt(cursor.getColumnIndex("idGremio"));
                    path = cursor.getString(cursor.getColumnIndex("path"));
                    observaciones = cursor.getString(cursor.getColumnIndex("observaciones"));

                    mensaje = Comun.enviarFoto(path, String.valueOf(tarea), String.valueOf(gremio), observaciones);

                    // Only a non-null empty message counts as success; then the row is deleted so
                    // it won't be sent again. Any other message keeps the row for a later attempt.
                    if(mensaje!=null && mensaje.isEmpty()) {
                        String eliminar = "DELETE FROM Foto WHERE idFoto = " + id;

                        conexion.ejecutaActualizacion(eliminar);
                        fotosEnviadas++;
                    }

                    // Each message is appended whatever the outcome, one per line.
                    respuesta += mensaje + "\n";
                } while (cursor.moveToNext());
            }
            cursor.close();

            consulta = "SELECT idGasto, idTarea, path FROM FotoGasto";

            if(idTarea != -1)
                consulta = consulta + " WHERE idTarea = " + idTarea;

            consulta = consulta + " ORDER BY idGasto";

            Cursor cursorGastos = conexion.ejecutaConsulta(consulta);

            int idGasto = -1;

            if(cursorGastos.moveToFirst())
            {
                do {
                    idGasto = cursorGastos.getInt(cursorGastos.getColumnIndex("idGasto"));
                    tarea = cursorGastos.getInt(cursorGastos.getColumnIndex("idTarea"));
                    path = cursorGastos.getString(cursorGastos.getColumnIndex("path"));

                    // Expense photos with task 0 are skipped entirely: not sent, not deleted and
                    // not reported.
                    if (tarea != 0) {
                        // Expense photos are sent with empty trade and remarks arguments.
                        mensaje = Comun.enviarFoto(path, String.valueOf(tarea), "","");

                        if(mensaje!= null && mensaje.isEmpty()) {
                            String eliminar = "DELETE FROM FotoGasto WHERE idGasto = " + idGasto;

                            conexion.ejecutaActualizacion(eliminar);
                            fotosEnviadas++;
                        }

                        respuesta += mensaje + "\n";
                    }
                } while (cursorGastos.moveToNext());
            }

            cursorGastos.close();
            conexion.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception replaces all messages collected so far with one fixed error text. Rows
            // already deleted stay deleted.
            respuesta = "Error al enviar fotos de la tarea";
        }

        return respuesta;
    }

    @Override
    protected void onPostExecute(String s) {

        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if(s!=null)
        {
            String mensaje = "Fotos enviadas de tarea: " + fotosEnviadas + "\n";
            mensaje += s;

            // Trimming removes the trailing newline left by the last appended message.
            mensaje = mensaje.trim();

            if(!mensaje.isEmpty())
                Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show();
        }

        // Runs after every outcome, success or error.
        EnviaFirmas firmas = new EnviaFirmas(context);
        firmas.execute();
    }
}
