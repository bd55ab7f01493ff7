// Stand-in for the company's REST server (login, versions, lists, uploads, hours, tasks and vehicles), for runs and tests only.
package stub.servidor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.servidor.ServidorPartes.Peticion;

/** Acciones de inicio de sesión, listas maestras, envíos, horas, fichajes, tareas y vehículos. */
class AccionesInicio {
	/** Horas de listahoras y fecha de avisotareas (con '-', fechaHora de horas y fichajes); horaCita y horaCreacion de las tareas. */
	static final DateTimeFormatter LISTA = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"), TAREA = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm:ss");
	static final String SIN_USUARIO = "Usuario o contraseña incorrectos";

	interface AccionOperario { Object atender(Peticion p, ObjectNode op) throws Exception; }

	/** Registra una acción que exige usuario y contraseña; el error va en "respuesta" (envuelta) o es la Respuesta misma. */
	static void conOperario(ServidorPartes s, String nombre, boolean envuelta, AccionOperario a) {
		s.registrar(nombre, p -> {
			ObjectNode op = s.operario(p);
			if (op == null) return envuelta ? s.conRespuesta(0, SIN_USUARIO) : s.respuesta(0, SIN_USUARIO);
			return a.atender(p, op);
		});
	}

	static void registrar(ServidorPartes s) {
		s.registrar("login", p -> {
			ObjectNode op = s.operario(p);
			if (op == null) return s.conRespuesta(0, SIN_USUARIO);
			String version = p.param("version");
			boolean permitida = false;
			for (JsonNode v : s.lista("versiones"))
				permitida |= v.path("version").asText().equals(version) && v.path("permitida").asInt() == 1;
			if (!permitida) return s.conRespuesta(2, "Versión " + version + " no permitida");
			boolean primero = op.path("ultimoAcceso").asText("").isEmpty();
			op.put("ultimoAcceso", ahora().format(LISTA));
			op.put("imei", p.param("imei"));
			op.put("dispositivo", p.param("observaciones"));
			long sinLeer = pendientes(s, op.path("idoperario").asInt()).stream().filter(t -> t.path("leido").asInt() != 1).count();
			ObjectNode r = s.conRespuesta(primero ? 3 : 1, sinLeer > 0 ? "Tiene " + sinLeer + " aviso/s sin leer" : "");
			ObjectNode publico = op.deepCopy();
			publico.remove(List.of("usuario", "password", "ultimoAcceso", "imei", "dispositivo"));
			r.set("operario", publico);
			return r;
		});

		s.registrar("version", p -> {
			ObjectNode r = s.conRespuesta(1, "");
			for (JsonNode v : s.lista("versiones")) {
				String campo = v.path("desarrollo").asInt() == 1 ? "versionDesarrollo" : "version", num = v.path("version").asText();
				if (v.path("permitida").asInt() == 1 && (!r.has(campo) || comparaVersion(num, r.get(campo).asText()) > 0))
					r.put(campo, num);
			}
			return r;
		});

		conOperario(s, "listagremios", true, (p, op) -> {
			ObjectNode r = s.conRespuesta(1, "");
			r.putArray("gremios").addAll(s.lista("gremios"));
			return r;
		});
		conOperario(s, "listaarticulos", true, (p, op) -> tarifas(s, "articulos", p.param("articulo")));
		conOperario(s, "listatarifas", true, (p, op) -> tarifas(s, "tarifas", p.param("tarifa")));

		conOperario(s, "avisotareas", false, (p, op) -> {
			LocalDateTime desde = fecha(p.param("fecha"), LISTA);
			int n = 0;
			for (ObjectNode t : pendientes(s, op.path("idoperario").asInt())) {
				LocalDateTime creada = fecha(t.path("horaCreacion").asText(), TAREA);
				if (desde == null || creada != null && creada.isAfter(desde)) n++;
			}
			return s.respuesta(1, String.valueOf(n));
		});

		conOperario(s, "grabalocalizacion", false, (p, op) -> {
			ObjectNode l = s.lista("localizaciones").addObject();
			l.put("idoperario", op.path("idoperario").asInt());
			l.put("fechaHora", ahora().format(LISTA));
			l.put("latitud", numero(p.param("latitud")));
			l.put("longitud", numero(p.param("longitud")));
			l.put("tipo", p.paramInt("tipo", 0));
			l.put("tarea", p.paramInt("tarea", 0));
			l.put("conecta", p.paramInt("conecta", 0));
			l.put("observaciones", texto(p.param("observaciones")));
			return s.respuesta(1, "");
		});

		s.registrar("fileupload", p -> {
			ObjectNode op = s.operario(p);
			if (op == null) return SIN_USUARIO;
			byte[] fichero = p.ficheros.get("file");
			if (fichero == null) return "No se ha recibido ningún fichero";
			String tarea = texto(p.param("tarea")).trim(), nombre = limpio(new File(p.nombresFichero.get("file")).getName());
			String ruta = "fotos/" + limpio(tarea.isEmpty() ? "0" : tarea) + "/" + nombre;
			guardar(s, ruta, fichero);
			ObjectNode foto = s.json.createObjectNode();
			foto.put("idTarea", p.paramInt("tarea", 0));
			foto.put("foto", nombre);
			foto.put("pathFoto", ruta);
			foto.put("fecha", LocalDate.now().toString());
			ObjectNode gremio = buscar(s.lista("gremios"), "idGremio", p.paramInt("gremio", -1));
			foto.put("gremio", gremio != null ? gremio.path("denominacion").asText() : "");
			foto.put("observaciones", texto(p.param("observaciones")));
			foto.put("idoperario", op.path("idoperario").asInt());
			reemplazar(s.lista("fotos"), "pathFoto", foto);
			Matcher gasto = Pattern.compile("Gasto-(\\d+)\\.").matcher(nombre);
			ObjectNode g = gasto.lookingAt() ? buscar(s.lista("gastos"), "idGasto", Integer.parseInt(gasto.group(1))) : null;
			if (g != null) g.put("foto", ruta);
			return "OK";
		});

		s.registrar("uploadfirma", p -> recibirParte(s, p, false));
		s.registrar("uploadparte", p -> recibirParte(s, p, true));

		conOperario(s, "horas", true, (p, op) -> {
			int accion = p.paramInt("accion", -1), idTarea = accion >= 4 ? 0 : p.paramInt("tarea", 0);
			if (accion < 0 || accion > 5) return s.conRespuesta(0, "Acción de hora no válida");
			ObjectNode tarea = buscar(s.lista("tareas"), "idTarea", idTarea);
			if (accion < 4 && tarea == null) return s.conRespuesta(0, "Tarea " + idTarea + " no encontrada");
			ObjectNode h = marcar(s, op.path("idoperario").asInt(), idTarea, accion <= 1 ? 0 : 1, accion % 2 == 0);
			String mensaje = "";
			if (accion == 3) tarea.put("horafin", ahora().format(TAREA));
			if (accion == 5) mensaje = "Jornada finalizada" + trabajado(h);
			ObjectNode r = s.conRespuesta(1, mensaje);
			r.put("fechaHora", h.path(accion % 2 == 0 ? "horaEntrada" : "horaSalida").asText().replace('/', '-'));
			return r;
		});

		conOperario(s, "listahoras", true, (p, op) -> {
			int idTarea = p.paramInt("tarea", 0), id = op.path("idoperario").asInt();
			String hoy = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
			List<JsonNode> horas = new ArrayList<>();
			for (JsonNode h : s.lista("horas"))
				if (h.path("idoperario").asInt() == id && h.path("tarea").asInt() == idTarea
						&& (idTarea != 0 || h.path("horaEntrada").asText().startsWith(hoy) || h.path("horaSalida").asText().startsWith(hoy)))
					horas.add(idTarea == 0 ? 0 : horas.size(), h);
			ObjectNode r = s.conRespuesta(1, "");
			r.putArray("listahoras").addAll(horas);
			return r;
		});

		conOperario(s, "grabafichaje", true, (p, op) -> {
			ObjectNode quien = buscar(s.lista("operarios"), "idoperario", p.paramInt("operario", op.path("idoperario").asInt()));
			if (quien == null) return s.conRespuesta(0, "Operario no encontrado");
			int id = quien.path("idoperario").asInt();
			boolean entrada = abierta(s, id, 0, 1) == null;
			ObjectNode h = marcar(s, id, 0, 1, entrada);
			ObjectNode r = s.conRespuesta(1, (entrada ? "1 " : "2 ") + h.path(entrada ? "horaEntrada" : "horaSalida").asText().replace('/', '-'));
			ObjectNode persona = r.putObject("personaReducido");
			persona.put("nombre", quien.path("persona").path("nombre").asText());
			persona.put("apellidos", quien.path("persona").path("apellidos").asText());
			return r;
		});

		conOperario(s, "tareas", true, (p, op) -> {
			ObjectNode r = s.conRespuesta(1, "");
			r.putArray("tareas").addAll(pendientes(s, p.paramInt("operario", op.path("idoperario").asInt())));
			return r;
		});

		conOperario(s, "tareashistorico", true, (p, op) -> {
			ObjectNode r = s.conRespuesta(1, "");
			ArrayNode l = r.putArray("tareas");
			for (ObjectNode t : pendientes(s, p.paramInt("operario", op.path("idoperario").asInt())))
				if (!t.path("horafin").asText("").isEmpty() && buscar(s.lista("partes"), "idTarea", t.path("idTarea").asInt()) == null)
					l.add(t);
			return r;
		});

		conOperario(s, "avisoleido", false, (p, op) -> {
			ObjectNode t = buscar(s.lista("tareas"), "idTarea", p.paramInt("tarea", -1));
			if (t == null) return s.respuesta(0, "Tarea " + p.param("tarea") + " no encontrada");
			if (t.path("leido").asInt() == 1) return s.respuesta(1, "");
			t.put("leido", 1);
			return s.respuesta(1, "Aviso " + t.path("servicio").path("idServicio").asText() + " leído");
		});

		conOperario(s, "listaobservaciones", true, (p, op) -> {
			ObjectNode r = s.conRespuesta(1, "");
			ArrayNode l = r.putArray("observaciones");
			for (JsonNode o : s.lista("observaciones"))
				if (o.path("idTarea").asInt() == p.paramInt("tarea", -1)) l.add(o);
			return r;
		});

		conOperario(s, "listamaquinas", true, (p, op) -> {
			ObjectNode r = s.conRespuesta(1, "");
			ArrayNode l = r.putArray("maquinas");
			for (JsonNode m : s.lista("maquinas"))
				if (p.paramInt("controlcentro", 0) == 0 || m.path("centro").asInt() == op.path("centro").asInt()) l.add(m);
			return r;
		});

		conOperario(s, "grabamatricula", false, (p, op) -> {
			String matricula = texto(p.param("matricula")).trim();
			JsonNode maquina = null;
			for (JsonNode m : s.lista("maquinas"))
				if (m.path("matricula").asText().equalsIgnoreCase(matricula)) maquina = m;
			if (maquina == null) return s.respuesta(0, "Matrícula " + matricula + " no encontrada");
			for (JsonNode o : s.lista("operarios"))
				if (o.path("maquina").path("matricula").asText().equalsIgnoreCase(matricula)) ((ObjectNode) o).remove("maquina");
			op.putObject("maquina").put("matricula", maquina.path("matricula").asText());
			return s.respuesta(1, "");
		});
	}

	/** uploadfirma y uploadparte: campo "finParte" (JSON de FinParte, con usuario y password) y la firma opcional en "file". */
	private static String recibirParte(ServidorPartes s, Peticion p, boolean parteCompleto) throws Exception {
		if (p.param("finParte") == null) return "No se ha recibido el parte";
		ObjectNode fin = (ObjectNode) s.json.readTree(p.param("finParte"));
		p.params.putIfAbsent("usuario", fin.path("usuario").asText(null));
		p.params.putIfAbsent("password", fin.path("password").asText(null));
		ObjectNode op = s.operario(p);
		if (op == null) return SIN_USUARIO;
		int idTarea = fin.path("idTarea").asInt();
		ObjectNode tarea = buscar(s.lista("tareas"), "idTarea", idTarea);
		if (tarea == null) return "Tarea " + idTarea + " no encontrada";
		String firma = null;
		if (p.ficheros.containsKey("file")) guardar(s, firma = "firmas/firma" + idTarea + ".jpg", p.ficheros.get("file"));
		ObjectNode parte = buscar(s.lista("partes"), "idTarea", idTarea);
		if (parteCompleto) {
			parte = fin.deepCopy();
			parte.remove("password");
			parte.put("idoperario", op.path("idoperario").asInt());
			parte.put("fechaRecepcion", ahora().format(LISTA));
			reemplazar(s.lista("partes"), "idTarea", parte);
		} else {
			ObjectNode f = s.json.createObjectNode();
			for (String k : List.of("idTarea", "nombreFirma", "email", "observaciones")) f.set(k, fin.get(k));
			f.put("idoperario", op.path("idoperario").asInt());
			f.put("fecha", ahora().format(LISTA));
			if (firma != null) f.put("fichero", firma);
			reemplazar(s.lista("firmas"), "idTarea", f);
			if (parte != null && fin.hasNonNull("nombreFirma")) parte.set("nombreFirma", fin.get("nombreFirma"));
		}
		if (parte != null && (firma != null || !parteCompleto)) parte.put("pendienteFirma", 0);
		if (parte != null && firma != null) parte.put("firma", firma);
		tarea.put("pendienteFirma", parte != null ? parte.path("pendienteFirma").asInt() : 0);
		if (parte != null && parte.path("pendienteFirma").asInt() == 0 && (parte.path("terminado").asInt() == 1 || parte.path("historico").asInt() == 1))
			tarea.put("finalizada", 1);
		return "OK";
	}

	/** Tareas del operario sin finalizar, por hora de cita. */
	static List<ObjectNode> pendientes(ServidorPartes s, int idoperario) {
		List<ObjectNode> l = new ArrayList<>();
		for (JsonNode t : s.lista("tareas"))
			if (t.path("operario").path("idoperario").asInt() == idoperario && t.path("finalizada").asInt() != 1) l.add((ObjectNode) t);
		l.sort(Comparator.comparing(t -> fecha(t.path("horaCita").asText(), TAREA), Comparator.nullsLast(Comparator.naturalOrder())));
		return l;
	}

	/** Entrada: abre un tramo (o devuelve el que sigue abierto). Salida: cierra el abierto, o crea uno sin entrada. */
	private static ObjectNode marcar(ServidorPartes s, int idoperario, int idTarea, int tipoHora, boolean entrada) {
		ObjectNode h = abierta(s, idoperario, idTarea, tipoHora);
		if (h != null && entrada) return h;
		if (h == null) {
			h = s.lista("horas").addObject();
			h.put("idoperario", idoperario);
			h.put("tarea", idTarea);
			h.put("tipoHora", tipoHora);
			h.put("horaEntrada", entrada ? ahora().format(LISTA) : "");
		}
		h.put("horaSalida", entrada ? "" : ahora().format(LISTA));
		return h;
	}

	private static ObjectNode abierta(ServidorPartes s, int idoperario, int idTarea, int tipoHora) {
		ObjectNode abierta = null;
		for (JsonNode h : s.lista("horas"))
			if (h.path("idoperario").asInt() == idoperario && h.path("tarea").asInt() == idTarea && h.path("tipoHora").asInt() == tipoHora
					&& !h.path("horaEntrada").asText().isEmpty() && h.path("horaSalida").asText().isEmpty())
				abierta = (ObjectNode) h;
		return abierta;
	}

	private static String trabajado(ObjectNode h) {
		LocalDateTime ini = fecha(h.path("horaEntrada").asText(), LISTA), fin = fecha(h.path("horaSalida").asText(), LISTA);
		if (ini == null || fin == null) return "";
		Duration d = Duration.between(ini, fin);
		return String.format(". Tiempo trabajado: %dh %02dm", d.toHours(), d.toMinutesPart());
	}

	private static ObjectNode tarifas(ServidorPartes s, String coleccion, String texto) {
		String t = texto(texto).trim().toLowerCase();
		ObjectNode r = s.conRespuesta(1, "");
		ArrayNode l = r.putArray("tarifas");
		for (JsonNode a : s.lista(coleccion))
			if (t.isEmpty() || (a.path("codigo").asText() + " " + a.path("descripcion").asText() + " " + a.path("codBarras").asText()).toLowerCase().contains(t))
				l.add(a);
		return r;
	}

	static ObjectNode buscar(ArrayNode lista, String campo, int valor) {
		for (JsonNode n : lista)
			if (n.path(campo).asInt(Integer.MIN_VALUE) == valor) return (ObjectNode) n;
		return null;
	}

	/** Sustituye el registro con el mismo valor de campo, o lo añade. */
	private static void reemplazar(ArrayNode lista, String campo, ObjectNode nuevo) {
		for (int i = 0; i < lista.size(); i++)
			if (lista.get(i).path(campo).equals(nuevo.path(campo))) { lista.set(i, nuevo); return; }
		lista.add(nuevo);
	}

	private static void guardar(ServidorPartes s, String ruta, byte[] contenido) throws Exception {
		File f = new File(s.carpeta, ruta);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), contenido);
	}

	static LocalDateTime ahora() { return LocalDateTime.now().withNano(0); }

	static LocalDateTime fecha(String texto, DateTimeFormatter formato) {
		try { return LocalDateTime.parse(texto.trim(), formato); } catch (Exception e) { return null; }
	}

	private static int comparaVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (c != 0) return c;
		}
		return 0;
	}

	private static double numero(String texto) {
		try { return Double.parseDouble(texto.replace(',', '.')); } catch (Exception e) { return 0; }
	}

	static String texto(String s) { return s == null ? "" : s; }

	private static String limpio(String nombre) { return nombre.replaceAll("[^A-Za-z0-9._-]", "_"); }
}
