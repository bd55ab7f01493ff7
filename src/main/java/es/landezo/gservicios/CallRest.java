/*
 * Wraps HTTP calls to the web service and uses Jackson for JSON. get builds a GET URL from a base,
 * an action, the credentials and a caller-built query suffix, then maps a 200 response onto the
 * requested class. post sends a multipart form of named values and files, and returns either the
 * raw body or a mapped object, optionally reporting status through a Respuesta. Both return null
 * on any failure and disconnect in a finally block, so callers must check for null.
 */
package es.landezo.gservicios;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import es.landezo.gservicios.entities.Respuesta;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class CallRest{
	
	/**
	 * Multipart headers, part bodies and boundaries must be separated by CRLF, so every one of
	 * them ends with this.
	 */
	private static final String LINE_END = "\r\n";
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object call(String url, String action, String usuario, String password, Object object, Class clase) {

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, true);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		mapper.disable(MapperFeature.USE_ANNOTATIONS);

		return null;	
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T get(String url, String action, String usuario, String password, String parametro, Class<T> clase) {

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, true);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Lets a single JSON object be read where the target class expects a list. Unknown fields
		// are ignored, so extra server fields don't fail the mapping.
		mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

		// With annotations disabled, Jackson ignores any annotations on the target classes and
		// maps by property names alone.
		mapper.disable(MapperFeature.USE_ANNOTATIONS);

		T resultado = null;
		HttpURLConnection urlConnection = null;

		try {

			// The parametro suffix is appended as-is, so it must start with "&" and already be
			// URL-encoded. String.valueOf turns a null user or password into the text "null"
			// rather than throwing.
			URL peticion = new URL(url + action + "?usuario=" + URLEncoder.encode(String.valueOf(usuario)) + "&password=" + URLEncoder.encode(String.valueOf(password)) + parametro);
			urlConnection = (HttpURLConnection) peticion.openConnection();
			urlConnection.setRequestProperty("Content-Type", "application/json;");

			int tiempoEspera = 15000;
			// These two actions get 60 seconds for both connect and read; every other action gets
			// 15.
			if (action.equals("listaarticulos") || action.equals("listatarifas")) {
				tiempoEspera = 60000;
			}
			
			urlConnection.setConnectTimeout(tiempoEspera);
			urlConnection.setReadTimeout(tiempoEspera);

			// Any status other than 200 yields null, and the finally block still disconnects
			// before that return.
			if (urlConnection.getResponseCode() == 200) {
				//OBTENEMOS EL OBJETO
				resultado = mapper.readValue(new InputStreamReader(urlConnection.getInputStream()), clase);
			} else {
				return null;
			}
			
		} catch (MalformedURLException e) {
			System.err.println("Get error: " + e.getMessage());
		} catch (IOException e) {
			System.err.println("Get error: " + e.getMessage());
		} catch (Exception e) {
			System.err.println("The caught exception is: " + e.getMessage());
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return resultado;
	}
	
	/**
	 * Same as the full overload, but with no Respuesta to report status.
	 */
	public static Object post(String url, List<String> nombreParametros, List<?> parametros, List<String> nombreFicheros, List<String> ficheros, Class clase) {
		return post(url, nombreParametros, parametros, nombreFicheros, ficheros, clase, null); 
	}

    /**
     * nombreParametros pairs with parametros, and nombreFicheros with ficheros, by index, so each
     * value list needs at least as many entries as its name list. When respuesta is given, it ends
     * with id 1 if a result is returned and id 0 with a failure message otherwise.
     */
    public static Object post(String url, List<String> nombreParametros, List<?> parametros, List<String> nombreFicheros, List<String> ficheros, Class clase, Respuesta respuesta) {
		String delimitador = "*****";
    	Object resultado;
    	HttpURLConnection urlConnection = null;
    	
		// Preset to failure so that every early return or exception leaves id 0. Only a non-null
		// result changes it to 1 at the end.
		if (respuesta != null) {
			respuesta.setId(0);
			respuesta.setMensaje("Error de conexión");
		}
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
    		URL urlPeticion = new URL(url);
			
            // This sets a JVM-wide system property, so it also affects later connections made in
            // the process.
            System.setProperty("http.keepAlive","false");
            urlConnection = (HttpURLConnection) urlPeticion.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary declared here must match the "--*****" markers written into the body.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + delimitador);

            DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());

            
            if (nombreParametros != null) {
            	System.out.println("NOMBRE PARAMETROS");
	            for (int i = 0; i < nombreParametros.size(); i++) {
	            	try {
			            request.writeBytes("--" + delimitador + LINE_END);
		            	// Strings are sent unchanged and any other value as its JSON form. For
		            	// example, name "nota" with value 5 writes the boundary line, a
		            	// Content-Disposition header naming nota, a blank line, then "5" and CRLF.
		            	request.writeBytes("Content-Disposition: form-data; name=\"" + nombreParametros.get(i) + "\"" + LINE_END + LINE_END + ((parametros.get(i) instanceof String) ? (String) parametros.get(i) : mapper.writeValueAsString(parametros.get(i))) + LINE_END);
						System.out.println("Content-Disposition: form-data; name=\"" + nombreParametros.get(i) + "\"" + LINE_END + LINE_END + ((parametros.get(i) instanceof String) ? (String) parametros.get(i) : mapper.writeValueAsString(parametros.get(i))) + LINE_END);
			        } catch (JsonProcessingException e) {
		            	if (respuesta != null)
		            		respuesta.setMensaje("ERROR MAPPER PARAMETROS -> " + e.getMessage());
		            	e.printStackTrace();
		            	// Returns before the closing boundary is written. The finally block still
		            	// disconnects, and respuesta keeps id 0.
		            	return null;
					}	            
	            }
            }
            	
            if (nombreFicheros != null) {
                for (int i = 0; i < nombreFicheros.size(); i++) {
                	System.out.println("NOMBRE ficheros");
		            request.writeBytes("--" + delimitador + LINE_END);
		            request.writeBytes("Content-Disposition: form-data; name=\"" + nombreFicheros.get(i) + "\";filename=\"" + ficheros.get(i) + "\"" + LINE_END + LINE_END);
        		            	
		            System.out.println("Content-Disposition: form-data; name=\"" + nombreFicheros.get(i) + "\";filename=\"" + ficheros.get(i) + "\"" + LINE_END + LINE_END);
		            
		            // Each entry is used both as the filename in the part header and as the local
		            // path to read. The contents are copied raw in 1 KB chunks, followed by CRLF.
		            FileInputStream fileInputStream = new FileInputStream(ficheros.get(i));
		            int bytesRead;
	                byte[] buffer = new byte[1024];
	                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
	                    request.write(buffer, 0, bytesRead);
	                }
	                fileInputStream.close();
		            request.writeBytes(LINE_END);
                }
            }

            // The closing boundary ends with an extra "--" to mark the last part.
            request.writeBytes("--" + delimitador + "--" + LINE_END);

            request.flush();
            request.close();

            if (urlConnection.getResponseCode() == 200) {
            	// For String.class the body is read line by line and joined without separators, so
            	// line breaks are dropped.
            	if (clase == String.class) {
		            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	
		            String linea = "";
		            String response = "";
	
		            while ((linea = reader.readLine()) != null) {
		                response += linea;
		            }
		            
		            reader.close();
		            resultado = response;
            	} else {
		            //OBTENEMOS EL OBJETO
	            	try {
	            		resultado = mapper.readValue(new InputStreamReader(urlConnection.getInputStream()), clase);
	            	} catch (Exception e) {
	            		if (respuesta != null)
	            			respuesta.setMensaje("ERROR MAPPER RESPUESTA -> " + e.getMessage());
	            		resultado = null;
	            	}
            	}
            } else {
            	if (respuesta != null)
            		respuesta.setMensaje("ERROR CONNECTION -> " + urlConnection.getResponseCode());
	    		resultado = null;					    
            }
    	} catch (MalformedURLException e) {
			if (respuesta != null)
				respuesta.setMensaje("MALFORMED URL EXCEPTION -> " + e.getMessage());
			System.err.println(e.getMessage());
			resultado = null;					    
		} catch (IOException e) {
			if (respuesta != null)
				respuesta.setMensaje("IO EXCEPTION -> " + e.getMessage());			
			System.err.println(e.getMessage());
			resultado = null;					    
		} catch (Exception e) {
			if (respuesta != null)
				respuesta.setMensaje("EXCEPTION -> " + e.getMessage());
			System.err.println(e.getMessage());
			resultado = null;					    
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

        // A null result keeps id 0 from the preset, while the message may have been replaced above
        // by a more specific cause.
        if (respuesta != null) {
        	if (resultado != null) {
				respuesta.setId(1);
        	}
        }
        
        return resultado;
	}	
}
