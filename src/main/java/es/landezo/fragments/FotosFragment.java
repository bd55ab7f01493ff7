/*
 * Summarises the photos waiting to be sent and lets the user confirm sending. Counts by type come
 * from the Foto table, and expense photos come from file names in the GServicios folder on
 * external storage. The summary becomes the dialog message, and ENVIAR calls the host activity's
 * onEnviarFotos.
 */
package es.landezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import es.landezo.gservicios.Comun;
import es.landezo.gservicios.ConexionBD;

import java.io.File;

public class FotosFragment extends DialogFragment {
	
	public static FotosFragment newInstance(String titulo){
		FotosFragment frag = new FotosFragment();
		Bundle args = new Bundle();
		args.putString("titulo", titulo);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String mensaje = getFotos();

		return new AlertDialog.Builder(getActivity()).setMessage(mensaje).setPositiveButton("ENVIAR", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FotosListener listener = (FotosListener) getActivity();
				listener.onEnviarFotos();
			}
		}).setNegativeButton("CANCELAR",null).create();
	}

	private String getFotos() {
		int fotosGenericas = 0;
		int fotosGasto = 0;
		int fotosInicio = 0;
		int fotosFin = 0;
		int totalFotos = 0;

		String mensaje = null;
		try{

			ConexionBD bd = new ConexionBD(getActivity().getApplicationContext());
			bd.openDataBase();
			Cursor c = bd.ejecutaConsulta("SELECT tipo FROM Foto");
			// The total counts every row, so types other than 0, 1 and 2 add to the total without
			// appearing in any breakdown line.
			totalFotos = c.getCount();

			if (c.moveToNext()) {
				do {
					int tipoFoto = c.getInt(c.getColumnIndex("tipo"));
					switch (tipoFoto) {
						case 0:
							fotosGenericas++;
							break;
						case 1:
							fotosInicio++;
							break;
						case 2:
							fotosFin++;
							break;
					}
				} while (c.moveToNext());
			}

			// Expense photos are counted from files, not table rows, and added to the total.
			fotosGasto = getFotosGasto();
			totalFotos += fotosGasto;


			// The start, end and expense lines are only included when the application mode is
			// Reparaciones.
			mensaje = "- Fotos totales: " + totalFotos
					+ "\n\t\t\t* Fotos genéricas: " + fotosGenericas + (Comun.modoAplicacion.equals("Reparaciones") ? "\n\t\t\t* Fotos de comienzo de trabajo: " + fotosInicio : "") + (Comun.modoAplicacion.equals("Reparaciones") ? "\n\t\t\t* Fotos de final de tarea: " + fotosFin : "") + (Comun.modoAplicacion.equals("Reparaciones") ? "\n\t\t\t* Fotos de gasto: " + fotosGasto : "");

			c.close();
			bd.close();
		}
		catch(Exception e){
			e.printStackTrace();
			mensaje = "Error al consultar BD Interna";
		}

		return mensaje;
	}

	private int getFotosGasto(){
		String mensajeError = "";
		int fotosGasto = 0;

		try {
			File dir = getDir();

			if (dir.isDirectory()) {
				File[] foto = dir.listFiles();
				if (foto != null) {
					for (int i = 0; i < foto.length; i++) {
						String nombre = foto[i].getName();
						String tipo = "";
						int posMenos;

						// Filtramos el tipo para organizar las cosas mejor
						posMenos = nombre.indexOf("-");
						if (posMenos > 0) {
							tipo = nombre.substring(0, posMenos);
						} else {
							if (nombre.startsWith("firma")) {
								// Names without '-' that start with "firma" lose that prefix and
								// their last four characters, so "firmaGasto.png" also counts.
								tipo = nombre.substring(5, nombre.length() - 4);
							} else {
								tipo = "";
							}
						}

						if (tipo.equals("Gasto")) {
							fotosGasto++;
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			mensajeError = "Error al comprobar fotos en carpeta";
		}

		// The error shows as a toast while the count reached so far is still returned.
		if(!mensajeError.isEmpty()) {
			Toast.makeText(getActivity().getApplicationContext(), mensajeError, Toast.LENGTH_LONG).show();
		}

		return fotosGasto;
	}

	private File getDir() {
		File sdDir = Environment.getExternalStorageDirectory();
		return new File (sdDir, "GServicios");
	}

	public interface FotosListener{
		public void onEnviarFotos();
	}
}
