// Stand-in for the company's REST server (Partes/resources, and the files under Partes/ it serves), for runs and tests only.
package stub.servidor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** Servidor HTTP en 127.0.0.1: datos en memoria cargados de /seed.json y acciones registradas por nombre. */
public class ServidorPartes {
	public interface Accion { Object atender(Peticion p) throws Exception; }

	public static class Peticion {
		public final Map<String, String> params = new HashMap<>();
		public final Map<String, byte[]> ficheros = new HashMap<>();
		public final Map<String, String> nombresFichero = new HashMap<>();

		public String param(String k) { return params.get(k); }

		public int paramInt(String k, int defecto) {
			try { return Integer.parseInt(params.get(k).trim()); } catch (Exception e) { return defecto; }
		}
	}

	private static final String RAIZ = "/Partes/", RECURSOS = RAIZ + "resources/";

	public final ObjectMapper json = new ObjectMapper();
	public final ObjectNode datos;
	public final File carpeta;
	private final Map<String, Accion> acciones = new HashMap<>();
	private final HttpServer http;
	private final ExecutorService hilos;

	private ServidorPartes(int puerto, File carpeta) throws IOException {
		try (InputStream in = ServidorPartes.class.getResourceAsStream("/seed.json")) {
			datos = (ObjectNode) json.readTree(in);
		}
		this.carpeta = carpeta != null ? carpeta : Files.createTempDirectory("partes").toFile();
		this.carpeta.mkdirs();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		hilos = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "servidor-partes"); t.setDaemon(true); return t; });
		http.setExecutor(hilos);
		http.createContext("/", this::atender);
	}

	public static ServidorPartes arrancar(int puerto, File carpeta) throws IOException {
		ServidorPartes s = new ServidorPartes(puerto, carpeta);
		AccionesInicio.registrar(s);
		AccionesTrabajo.registrar(s);
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws Exception {
		ServidorPartes s = arrancar(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? new File(args[1]) : null);
		System.out.println("Servidor de partes en " + s.getUrl() + " (ficheros recibidos en " + s.carpeta + ")");
		Thread.currentThread().join();
	}

	public void registrar(String accion, Accion a) { acciones.put(accion, a); }

	public ArrayNode lista(String nombre) { return datos.withArray(nombre); }

	public ObjectNode respuesta(int id, String mensaje) {
		ObjectNode r = json.createObjectNode();
		r.put("id", id);
		r.put("mensaje", mensaje);
		return r;
	}

	public ObjectNode conRespuesta(int id, String mensaje) {
		ObjectNode r = json.createObjectNode();
		r.set("respuesta", respuesta(id, mensaje));
		return r;
	}

	public ObjectNode operario(Peticion p) {
		String usuario = p.param("usuario"), password = p.param("password");
		if (usuario == null || password == null) return null;
		for (var o : lista("operarios"))
			if (usuario.equals(o.path("usuario").asText(null)) && password.equals(o.path("password").asText(null)))
				return (ObjectNode) o;
		return null;
	}

	public int getPuerto() { return http.getAddress().getPort(); }

	public String getUrl() { return "http://127.0.0.1:" + getPuerto() + RECURSOS; }

	public void parar() {
		http.stop(0);
		hilos.shutdownNow();
	}

	private void atender(HttpExchange ex) throws IOException {
		try {
			String ruta = ex.getRequestURI().getPath(), accion;
			if (ruta.startsWith(RECURSOS)) accion = ruta.substring(RECURSOS.length()).replaceAll("/+$", "");
			else if (ruta.equals("/php/index.php")) accion = "php/index.php";
			else if (ruta.startsWith(RAIZ)) { synchronized (this) { servirFichero(ex, ruta.substring(RAIZ.length())); } return; }
			else { enviar(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8)); return; }
			Accion a = acciones.get(accion);
			if (a == null) { enviar(ex, 404, "text/plain", ("Acción desconocida: " + accion).getBytes(StandardCharsets.UTF_8)); return; }
			Peticion p = leer(ex);
			Object r;
			synchronized (this) { r = a.atender(p); }
			if (r instanceof String)
				enviar(ex, 200, accion.endsWith(".php") ? "text/html" : "text/plain", ((String) r).getBytes(StandardCharsets.UTF_8));
			else if (r instanceof byte[]) enviar(ex, 200, "application/pdf", (byte[]) r);
			else enviar(ex, 200, "application/json", json.writeValueAsBytes(r));
		} catch (Exception e) {
			e.printStackTrace();
			enviar(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void enviar(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo + (tipo.startsWith("text") || tipo.endsWith("json") ? "; charset=UTF-8" : ""));
		ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(cuerpo); }
	}

	/** Ficheros recibidos bajo carpeta; las fotos del seed que no tienen fichero se dibujan al vuelo. */
	private void servirFichero(HttpExchange ex, String ruta) throws IOException {
		File f = new File(carpeta, ruta);
		if (f.getCanonicalPath().startsWith(carpeta.getCanonicalPath() + File.separator) && f.isFile()) {
			String tipo = Files.probeContentType(f.toPath());
			enviar(ex, 200, tipo != null ? tipo : "application/octet-stream", Files.readAllBytes(f.toPath()));
			return;
		}
		for (var foto : lista("fotos"))
			if (ruta.equals(foto.path("pathFoto").asText())) {
				enviar(ex, 200, "image/jpeg", imagen(foto.path("foto").asText() + " - " + foto.path("observaciones").asText()));
				return;
			}
		enviar(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] imagen(String texto) throws IOException {
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(200, 210, 220));
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.DARK_GRAY);
		g.drawString(texto, 20, 240);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private Peticion leer(HttpExchange ex) throws IOException {
		Peticion p = new Peticion();
		decodificar(ex.getRequestURI().getRawQuery(), p.params);
		byte[] cuerpo;
		try (InputStream in = ex.getRequestBody()) { cuerpo = in.readAllBytes(); }
		String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher limite = Pattern.compile("boundary=\"?([^\";]+)").matcher(tipo);
		if (tipo.toLowerCase().startsWith("multipart/") && limite.find()) multipart(cuerpo, limite.group(1).trim(), p);
		else if (tipo.toLowerCase().startsWith("application/x-www-form-urlencoded")) decodificar(new String(cuerpo, StandardCharsets.UTF_8), p.params);
		return p;
	}

	private static void decodificar(String s, Map<String, String> params) {
		if (s == null || s.isEmpty()) return;
		for (String par : s.split("&")) {
			int i = par.indexOf('=');
			String k = i < 0 ? par : par.substring(0, i), v = i < 0 ? "" : par.substring(i + 1);
			try {
				params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				params.put(k, v);
			}
		}
	}

	/** Partes "--limite CRLF cabeceras CRLF CRLF contenido CRLF", como las escribe CallRest.post. */
	private static void multipart(byte[] b, String limite, Peticion p) {
		byte[] primero = ("--" + limite).getBytes(StandardCharsets.ISO_8859_1), siguiente = ("\r\n--" + limite).getBytes(StandardCharsets.ISO_8859_1);
		int i = buscar(b, primero, 0);
		while (i >= 0) {
			int ini = i + primero.length;
			if (ini + 1 >= b.length || b[ini] == '-' && b[ini + 1] == '-') break;
			ini += 2;
			int cab = buscar(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), ini);
			if (cab < 0) break;
			int fin = buscar(b, siguiente, cab + 4);
			if (fin < 0) fin = b.length;
			String cabeceras = new String(b, ini, cab - ini, StandardCharsets.ISO_8859_1);
			String nombre = atributo(cabeceras, "name"), fichero = atributo(cabeceras, "filename");
			byte[] contenido = Arrays.copyOfRange(b, cab + 4, fin);
			if (nombre != null && fichero != null) {
				p.ficheros.put(nombre, contenido);
				p.nombresFichero.put(nombre, fichero);
			} else if (nombre != null) p.params.put(nombre, texto(contenido));
			i = fin < b.length ? fin + 2 : -1;
		}
	}

	private static String atributo(String cabeceras, String k) {
		Matcher m = Pattern.compile("(?<![A-Za-z])" + k + "=\"([^\"]*)\"").matcher(cabeceras);
		return m.find() ? m.group(1) : null;
	}

	/** CallRest.post escribe el texto con writeBytes (un byte por carácter): UTF-8 si lo es, si no Latin-1. */
	private static String texto(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	private static int buscar(byte[] b, byte[] patron, int desde) {
		for (int i = Math.max(desde, 0); i <= b.length - patron.length; i++) {
			int j = 0;
			while (j < patron.length && b[i + j] == patron[j]) j++;
			if (j == patron.length) return i;
		}
		return -1;
	}
}
