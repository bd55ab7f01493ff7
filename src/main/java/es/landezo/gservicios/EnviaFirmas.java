/*
 * Uploads the signatures stored offline in the Firma table. doInBackground reads every row into a
 * FinParte and fills a missing usuario or password with Comun's credentials. If urlConfigurada
 * gives a non-empty URL, it then posts each one to url + "uploadfirma" through enviaFirma. A row
 * is deleted only after its upload returns 1, so failed ones stay for the next run, and each
 * failure adds a line to the message that onPostExecute shows as a toast.
 */
package es.landezo.gservicios;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import es.landezo.gservicios.entities.FinParte;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EnviaFirmas extends AsyncTask<Void, Void, String> {
	private Context context;
	/**
	 * Count of uploads accepted during this run.
	 */
	private int firmasEnviadas;
	
	  
	public EnviaFirmas(Context c){
		context=c;
		firmasEnviadas=0;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(Void... params) {
		List<FinParte>firmas=new ArrayList<>();		

		String mensaje="";
		try{
						
			ConexionBD bd=new ConexionBD(context);
			bd.openDataBase();
			// All rows are read and the cursor is closed before any upload, so deleting rows later
			// does not disturb the cursor.
			Cursor c=bd.ejecutaConsulta("select idTarea,nombreFirma,email,observaciones,usuario,password from Firma");
				
			if(c.moveToFirst()){
				do {			
					FinParte firma=new FinParte();
					firma.setIdTarea(c.getInt(c.getColumnIndex("idTarea")));
					firma.setNombreFirma(c.getString(c.getColumnIndex("nombreFirma")));
					firma.setEmail(c.getString(c.getColumnIndex("email")));		
					firma.setObservaciones(c.getString(c.getColumnIndex("observaciones")));
					firma.setUsuario(c.getString(c.getColumnIndex("usuario")));
					firma.setPassword(c.getString(c.getColumnIndex("password")));
					if(firma.getUsuario()==null||firma.getUsuario().equals(""))
						firma.setUsuario(Comun.usuario);
					if(firma.getPassword()==null||firma.getPassword().equals("")){
						firma.setPassword(Comun.password);
					}	
					firmas.add(firma);								

				} while (c.moveToNext());			
			}	
			c.close();
			
			String url = urlConfigurada(bd);
					
			// Without a configured URL nothing is sent and no error is reported, so every row
			// stays in place.
			if(!url.equals("")){
				if(firmas.size()>0){
					for(FinParte firma:firmas){								
							// Once there is any text, a newline goes before each later attempt; a
							// trailing newline left by a success is removed by trim at the end.
							if(!mensaje.equals(""))
								mensaje+="\n";
							int resp=enviaFirma(url + "uploadfirma",firma.getUsuario(),firma.getPassword(),firma);
							if(resp==1){
								firmasEnviadas++;
								// Deletes every Firma row with this idTarea.
								bd.ejecutaActualizacion("delete from Firma where idTarea="+firma.getIdTarea());
							}							
							else{
								mensaje+="Error al enviar firma de la tarea "+firma.getIdTarea();
							}
					}				
				}
			}
			bd.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Any exception replaces the collected lines with one generic message; rows already
			// deleted stay deleted.
			mensaje = "Error al enviar firmas";
		}
		return mensaje.trim();
	}

	@Override
	protected void onPostExecute(String mensaje) {
		if(!mensaje.isEmpty())
			Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The server URL saved in Configuracion. If there is no Configuracion row, it is "" and nothing
	 * is sent. A null stored url falls back to Comun.urlws. EnviaPartes reads it here too.
	 */
	static String urlConfigurada(ConexionBD bd){
		String url = "";
		Cursor c1=bd.ejecutaConsulta("SELECT url FROM Configuracion");
		if(c1!=null){				
			// Only the first Configuracion row is used.
			if(c1.moveToNext())
				url=c1.getString(0);
			c1.close();
		}			
		if(url==null){
			url=Comun.urlws;
		}
		return url;
	}

	/**
	 * Posts the FinParte to url as "finParte", plus the image "firma<idTarea>.jpg" as "file" if it
	 * exists; task 42 uses firma42.jpg. Returns 1 only on an "OK" body, and only then deletes the
	 * image. EnviaPartes sends its parts through it too.
	 */
	static int enviaFirma(String url,String user,String pass,FinParte firma){	
		System.out.println("FINALIZA FIRMA-->"+firma.getIdTarea()+"--"+user);
		File file;
		String pathFirma = Comun.getPicturesDir().getPath() + File.separator + "firma" + firma.getIdTarea() + ".jpg";
		file=new File(pathFirma);				

		try {
			List<String>nombresParametros=new ArrayList<>();
			nombresParametros.add("finParte");
			List<Object>parametros=new ArrayList<>();
			parametros.add(firma);
						
			List<String>nombresFicheros=new ArrayList<>();
			List<String>rutasFicheros=new ArrayList<>();
			if(file.exists()){	
				nombresFicheros.add("file");
				rutasFicheros.add(pathFirma);
			}
			String conexion;			
			conexion=(String)CallRest.post(url,nombresParametros,parametros, nombresFicheros,rutasFicheros, String.class);
			if(conexion!=null && conexion.equals("OK"))
			{
				if(file.exists())
					file.delete();
				return 1;
			}
			return 0;			
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}  
}
