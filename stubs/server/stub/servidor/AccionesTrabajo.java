// Stand-in for the company's REST server (serial numbers, payments, work report PDF, revisions, documents, expenses, managers, consultations and warehouse), for runs and tests only.
package stub.servidor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import stub.servidor.ServidorPartes.Peticion;

import static stub.servidor.AccionesInicio.LISTA;
import static stub.servidor.AccionesInicio.SIN_USUARIO;
import static stub.servidor.AccionesInicio.TAREA;
import static stub.servidor.AccionesInicio.ahora;
import static stub.servidor.AccionesInicio.buscar;
import static stub.servidor.AccionesInicio.conOperario;
import static stub.servidor.AccionesInicio.fecha;
import static stub.servidor.AccionesInicio.texto;

/** Acciones del trabajo: series, cobros, PDF de partes, revisiones, documentación, gastos, encargados, consultas y almacén. */
final class AccionesTrabajo {
	/** fecha de grabatarea ("yyyy/MM/dd HH:mm"), fechas de la consulta, fechaPresupuesto y fechaVencimiento. */
	private static final DateTimeFormatter CITA = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"), DIA = DateTimeFormatter.ofPattern("yyyy/MM/dd"),
			ISO = DateTimeFormatter.ISO_LOCAL_DATE;

	static void registrar(ServidorPartes s) {
		// Series: en almacén, las del centro/almacén sin recoger más las que tiene recogidas el operario;
		// en un parte, las libres del centro del operario o de esa tarea, y las que lleva recogidas.
		conOperario(s, "listanumerosserie", true, (p, op) -> {
			int idTarifa = p.paramInt("articulo", -1), tarea = p.paramInt("tarea", 0), centro = p.paramInt("centro", op.path("centro").asInt());
			ObjectNode articulo = buscar(s.lista("articulos"), "idTarifa", idTarifa);
			if (articulo == null) return s.conRespuesta(0, "Artículo " + p.param("articulo") + " no encontrado");
			String almacen = p.param("almacen");
			ObjectNode r = s.conRespuesta(1, "");
			ArrayNode l = r.putArray("serie");
			for (JsonNode n : s.lista("numerosSerie")) {
				boolean mia = n.path("idoperario").asInt() == id(op), libre = n.path("idoperario").asInt() == 0;
				boolean aqui = n.path("centro").asInt() == centro && (almacen == null || n.path("almacen").asText().equals(almacen));
				int enTarea = n.path("idTarea").asInt();
				if (n.path("idTarifa").asInt() == idTarifa && (enTarea == 0 || almacen == null && enTarea == tarea) && (mia || libre && aqui))
					l.add(n.path("serie").asText());
			}
			return l.isEmpty() ? s.conRespuesta(0, "No hay números de serie disponibles de " + articulo.path("descripcion").asText()) : r;
		});

		conOperario(s, "seriearticulo", false, (p, op) -> {
			String codigo = texto(p.param("articulo")).trim(), serie = texto(p.param("serie")).trim();
			int tarea = p.paramInt("tarea", 0);
			if (buscar(s.lista("tareas"), "idTarea", tarea) == null) return s.respuesta(0, "Tarea " + tarea + " no encontrada");
			ObjectNode articulo = null;
			for (JsonNode a : s.lista("articulos"))
				if (a.path("codigo").asText().equalsIgnoreCase(codigo)) articulo = (ObjectNode) a;
			if (articulo == null) return s.respuesta(0, "Artículo " + codigo + " no encontrado");
			ObjectNode n = serie(s, articulo.path("idTarifa").asInt(), serie);
			if (n == null) return s.respuesta(0, "El número de serie " + serie + " no es del artículo " + codigo);
			int otra = n.path("idTarea").asInt();
			if (otra != 0 && otra != tarea) return s.respuesta(0, "El número de serie " + serie + " ya está en la tarea " + otra);
			if (n.path("idoperario").asInt() != 0 && n.path("idoperario").asInt() != id(op))
				return s.respuesta(0, "El número de serie " + serie + " lo tiene recogido otro operario");
			n.put("idTarea", tarea);
			return s.respuesta(1, "");
		});

		conOperario(s, "grabacobroparte", false, (p, op) -> {
			int idTarea = p.paramInt("tarea", -1);
			if (buscar(s.lista("tareas"), "idTarea", idTarea) == null) return s.respuesta(0, "Tarea " + idTarea + " no encontrada");
			String texto = texto(p.param("importe")).trim().replace(',', '.');
			double importe;
			try { importe = texto.isEmpty() ? 0 : Double.parseDouble(texto); } catch (NumberFormatException e) { importe = -1; }
			if (importe < 0) return s.respuesta(0, "Importe cobrado no válido: " + p.param("importe"));
			ObjectNode c = s.json.createObjectNode();
			c.put("idTarea", idTarea);
			c.put("importe", importe);
			c.put("idoperario", id(op));
			c.put("fecha", ahora().format(LISTA));
			ArrayNode cobros = s.lista("cobros");
			ObjectNode antes = buscar(cobros, "idTarea", idTarea);
			if (antes != null) antes.setAll(c); else cobros.add(c);
			return s.respuesta(1, "");
		});

		s.registrar("partepdf", p -> {
			ObjectNode op = s.operario(p);
			return op == null ? SIN_USUARIO : partesPdf(s, op);
		});

		// Revisiones (tipo 1) y presupuestos (tipo 2) del operario; la tarea de cada una se crea al pedirla si no tiene otra abierta.
		conOperario(s, "listarevisiones", true, (p, op) -> {
			int tipo = p.paramInt("tipo", 1), operario = p.paramInt("operario", id(op));
			if (tipo != 1 && tipo != 2) return s.conRespuesta(0, "Tipo " + p.param("tipo") + " no válido");
			ObjectNode r = s.conRespuesta(1, "");
			ArrayNode l = r.putArray("revisiones");
			for (JsonNode v : s.lista(tipo == 1 ? "revisiones" : "presupuestos"))
				if (v.path("operario").path("idoperario").asInt() == operario) l.add(v);
			return r;
		});
		conOperario(s, "revisiontarea", true, (p, op) -> tareaDe(s, "revisiones", "revision", p.paramInt("revision", -1)));
		conOperario(s, "presupuestotarea", true, (p, op) -> tareaDe(s, "presupuestos", "presupuesto", p.paramInt("presupuesto", -1)));

		conOperario(s, "listafotos", true, (p, op) -> {
			int idTarea = p.paramInt("tarea", -1);
			if (buscar(s.lista("tareas"), "idTarea", idTarea) == null) return s.conRespuesta(0, "Tarea " + p.param("tarea") + " no encontrada");
			ObjectNode r = s.conRespuesta(1, "");
			ArrayNode l = r.putArray("fotos");
			for (JsonNode f : s.lista("fotos"))
				if (f.path("idTarea").asInt() == idTarea) l.add(f);
			return r;
		});

		conOperario(s, "listaproveedores", true, (p, op) -> {
			ObjectNode r = s.conRespuesta(1, "");
			r.putArray("clientes").addAll(s.lista("proveedores"));
			return r;
		});

		// El mensaje de la respuesta es el idGasto nuevo: GastosActivity nombra con él la foto del ticket (Gasto-<id>.jpg).
		conOperario(s, "grabagasto", false, (p, op) -> {
			String proveedor = texto(p.param("proveedor")).trim(), nombre = texto(p.param("nombre")).trim(), matricula = texto(p.param("matricula")).trim();
			int tipo = p.paramInt("tipo", -1);
			if (proveedor.isEmpty() && nombre.isEmpty()) return s.respuesta(0, "Indique el proveedor o el nombre");
			if (tipo < 0 || tipo > 2) return s.respuesta(0, "Tipo de gasto no válido");
			boolean existe = proveedor.isEmpty();
			for (JsonNode c : s.lista("proveedores")) existe |= c.path("idCliente").asText().equalsIgnoreCase(proveedor);
			if (!existe) return s.respuesta(0, "Proveedor " + proveedor + " no encontrado");
			if (tipo == 2 && matricula.isEmpty()) return s.respuesta(0, "Indique la matrícula del vehículo");
			ArrayNode gastos = s.lista("gastos");
			ObjectNode g = gastos.addObject();
			g.put("idGasto", siguiente(gastos, "idGasto"));
			g.put("idTarea", p.paramInt("tarea", 0));
			g.put("idoperario", p.paramInt("operario", id(op)));
			g.put("tipo", tipo);
			g.put("proveedor", proveedor);
			g.put("nombre", nombre);
			for (String k : List.of("importe", "litros", "litrosdeposito", "kilometros")) g.put(k, numero(p.param(k)));
			g.put("matricula", matricula);
			g.put("servicio", p.paramInt("servicio", 0));
			g.put("fecha", ahora().format(LISTA));
			return s.respuesta(1, g.path("idGasto").asText());
		});

		// Sin equipo: los equipos con algún operario de la misma empresa (modo) que quien pregunta; con equipo: ese.
		conOperario(s, "listaequipos", true, (p, op) -> {
			String equipo = texto(p.param("equipo")).trim();
			ObjectNode r = s.conRespuesta(1, "");
			ArrayNode l = r.putArray("equipos");
			for (JsonNode e : s.lista("equipos")) {
				boolean incluir = e.path("idEquipo").asText().equals(equipo);
				if (equipo.isEmpty())
					for (JsonNode o : e.path("operarios")) {
						ObjectNode real = buscar(s.lista("operarios"), "idoperario", o.path("idoperario").asInt());
						incluir |= real != null && real.path("idEmpresa").asText().equals(op.path("idEmpresa").asText());
					}
				if (incluir) l.add(e);
			}
			return l.isEmpty() && !equipo.isEmpty() ? s.conRespuesta(0, "Equipo " + equipo + " no encontrado") : r;
		});

		conOperario(s, "grabaservicio", false, (p, op) -> {
			String denominacion = texto(p.param("denominacion")).trim();
			ObjectNode o = buscar(s.lista("operarios"), "idoperario", p.paramInt("operario", -1)), tramitadora = null;
			if (denominacion.isEmpty()) return s.respuesta(0, "Indique el cliente");
			if (o == null) return s.respuesta(0, "Operario " + p.param("operario") + " no encontrado");
			for (JsonNode e : s.lista("equipos"))
				for (JsonNode t : e.path("operarios"))
					if (t.path("idoperario").asInt() == p.paramInt("tramitadora", -1)) tramitadora = (ObjectNode) t;
			if (tramitadora == null) return s.respuesta(0, "Tramitadora " + p.param("tramitadora") + " no encontrada");
			ObjectNode cliente = null;
			for (JsonNode c : s.lista("clientes"))
				if (c.path("persona").path("denominacionSocial").asText().equalsIgnoreCase(denominacion)) cliente = (ObjectNode) c;
			if (cliente == null) {
				int n = 0;
				for (JsonNode c : s.lista("clientes")) n = Math.max(n, numero(c.path("idCliente").asText().replaceAll("\\D", "")).intValue());
				cliente = s.lista("clientes").addObject();
				cliente.put("idCliente", String.format("C%04d", n + 1));
				cliente.put("centro", o.path("centro").asInt());
				ObjectNode persona = cliente.putObject("persona");
				persona.put("denominacionSocial", denominacion);
				persona.put("direccion", texto(p.param("direccion")).trim());
				for (String k : List.of("poblacion", "provincia")) persona.put(k, "");
				persona.put("telefono", texto(p.param("telefono")).trim());
				for (String k : List.of("telefono2", "clasificacion")) persona.put(k, "");
			}
			ObjectNode limpio = s.json.createObjectNode();
			limpio.put("idCliente", cliente.path("idCliente").asText());
			limpio.set("persona", cliente.path("persona").deepCopy());
			ObjectNode t = nuevaTarea(s, limpio, texto(p.param("descripcion")).trim(), o);
			t.put("averia", 1);
			t.put("idTrabajo", p.paramInt("idtrabajo", 0));
			((ObjectNode) t.get("servicio")).put("compania", tramitadora.path("persona").path("denominacionSocial").asText());
			String observaciones = texto(p.param("observaciones")).trim();
			if (!observaciones.isEmpty()) {
				ObjectNode obs = s.lista("observaciones").addObject();
				obs.put("idTarea", t.path("idTarea").asInt());
				obs.set("operario", resumen(op));
				obs.put("observaciones", observaciones);
				t.put("conObservaciones", 1);
			}
			return s.respuesta(1, t.path("servicio").path("idServicio").asText());
		});

		// opcion 0: tareas asignadas sin terminar; 1: servicios pendientes de cita.
		conOperario(s, "tareasequipo", true, (p, op) -> {
			if (op.path("encargado").asInt() != 1) return s.conRespuesta(0, "El operario no es encargado");
			String equipo = texto(p.param("equipo"));
			int opcion = p.paramInt("opcion", 0);
			List<JsonNode> l = new ArrayList<>();
			for (JsonNode t : s.lista("tareas"))
				if (t.path("idEquipo").asText().equals(equipo) && t.path("finalizada").asInt() != 1 && (t.path("pendienteCita").asInt() == 1) == (opcion == 1)) l.add(t);
			l.sort(Comparator.comparing(t -> fecha(t.path("horaCita").asText(), TAREA), Comparator.nullsLast(Comparator.naturalOrder())));
			ObjectNode r = s.conRespuesta(1, "");
			r.putArray("tareas").addAll(l);
			return r;
		});

		// opcion 0 cambia el operario de la tarea, 1 añade una tarea del mismo servicio para otro operario,
		// 2 da cita: tarea nueva para el operario y el servicio deja de estar pendiente de cita.
		conOperario(s, "grabatarea", false, (p, op) -> {
			ObjectNode t = buscar(s.lista("tareas"), "idTarea", p.paramInt("tarea", -1)), o = buscar(s.lista("operarios"), "idoperario", p.paramInt("operario", -1));
			int opcion = p.paramInt("opcion", -1);
			if (t == null) return s.respuesta(0, "Tarea " + p.param("tarea") + " no encontrada");
			if (o == null) return s.respuesta(0, "Operario " + p.param("operario") + " no encontrado");
			if (opcion < 0 || opcion > 2) return s.respuesta(0, "Opción " + p.param("opcion") + " no válida");
			int servicio = t.path("servicio").path("idServicio").asInt();
			if (opcion > 0)
				for (JsonNode x : s.lista("tareas"))
					if (x.path("servicio").path("idServicio").asInt() == servicio && x.path("operario").path("idoperario").asInt() == id(o) && x.path("finalizada").asInt() != 1)
						return s.respuesta(0, o.path("persona").path("denominacionSocial").asText() + " ya tiene una tarea del servicio " + servicio);
			ObjectNode destino = t;
			if (opcion > 0) {
				destino = t.deepCopy();
				destino.put("idTarea", siguiente(s.lista("tareas"), "idTarea"));
				destino.put("horaCreacion", ahora().format(TAREA));
				destino.put("horafin", "");
				for (String k : List.of("pendienteFirma", "pendienteCita", "finalizada")) destino.put(k, 0);
				s.lista("tareas").add(destino);
			}
			destino.set("operario", resumen(o));
			destino.put("leido", 0);
			LocalDateTime cita = fecha(texto(p.param("fecha")), CITA);
			if (cita != null) destino.put("horaCita", cita.format(TAREA));
			if (opcion == 2) t.put("finalizada", 1);
			return s.respuesta(1, destino.path("idTarea").asText());
		});

		// Centros como gremios (idGremio, denominacion), como los lee MenuConsultasActivity.
		conOperario(s, "listacentros", true, (p, op) -> {
			ObjectNode r = s.conRespuesta(1, "");
			r.putArray("gremios").addAll(s.lista("centros"));
			return r;
		});

		// todos=0: sólo los del centro de quien pregunta; presupuesto=1: sólo los que tienen presupuestos.
		conOperario(s, "listaoperarios", true, (p, op) -> {
			ObjectNode r = s.conRespuesta(1, "");
			ArrayNode l = r.putArray("operarios");
			for (JsonNode o : s.lista("operarios")) {
				boolean conPresupuestos = false;
				for (JsonNode v : s.lista("presupuestos")) conPresupuestos |= v.path("operario").path("idoperario").asInt() == o.path("idoperario").asInt();
				if ((p.paramInt("todos", 1) == 1 || o.path("centro").asInt() == op.path("centro").asInt()) && (p.paramInt("presupuesto", 0) == 0 || conPresupuestos)) {
					ObjectNode publico = o.deepCopy();
					publico.remove(List.of("usuario", "password", "ultimoAcceso", "imei", "dispositivo"));
					l.add(publico);
				}
			}
			return r;
		});

		// gremio: el centro del cliente (0, todos); cliente: código exacto o parte del nombre, la dirección o la población.
		conOperario(s, "listaclientes", true, (p, op) -> {
			String texto = texto(p.param("cliente")).trim().toLowerCase();
			int centro = p.paramInt("gremio", 0);
			ObjectNode r = s.conRespuesta(1, "");
			ArrayNode l = r.putArray("clientes");
			for (JsonNode c : s.lista("clientes")) {
				JsonNode pe = c.path("persona");
				String donde = (pe.path("denominacionSocial").asText() + " " + pe.path("direccion").asText() + " " + pe.path("poblacion").asText()).toLowerCase();
				if ((centro == 0 || c.path("centro").asInt() == centro) && (c.path("idCliente").asText().equalsIgnoreCase(texto) || donde.contains(texto))) l.add(c);
			}
			return r;
		});

		conOperario(s, "listacentrosdelegacion", true, (p, op) -> {
			ObjectNode r = s.conRespuesta(1, "");
			ArrayNode l = r.putArray("centros");
			for (JsonNode a : s.lista("almacenes"))
				if (a.path("centro").asInt() == op.path("centro").asInt()) l.add(a);
			return l.isEmpty() ? s.conRespuesta(0, "No hay almacenes en el centro del operario") : r;
		});

		conOperario(s, "grabalineamvto", false, (p, op) -> movimiento(s, p, op, true));
		conOperario(s, "borralineamvto", false, (p, op) -> movimiento(s, p, op, false));

		s.registrar("php/index.php", p -> {
			ObjectNode op = s.operario(p);
			return op == null ? "<html><body><p>" + SIN_USUARIO + "</p></body></html>" : consulta(s, p);
		});
	}

	/** La tarea de una revisión o presupuesto: la suya si sigue abierta, o una nueva para su operario. */
	private static ObjectNode tareaDe(ServidorPartes s, String coleccion, String campo, int id) {
		ObjectNode v = buscar(s.lista(coleccion), "idRevision", id);
		if (v == null) return s.conRespuesta(0, campo.equals("revision") ? "Revisión " + id + " no encontrada" : "Presupuesto " + id + " no encontrado");
		ObjectNode t = buscar(s.lista("tareas"), "idTarea", v.path("idTarea").asInt());
		if (t == null || t.path("finalizada").asInt() == 1) {
			ObjectNode cliente = s.json.createObjectNode(), o = buscar(s.lista("operarios"), "idoperario", v.path("operario").path("idoperario").asInt());
			cliente.put("idCliente", idCliente(s, v.path("cliente").path("denominacionSocial").asText()));
			cliente.set("persona", v.path("cliente").deepCopy());
			t = nuevaTarea(s, cliente, v.path("descripcion").asText(), o);
			t.put(campo, 1);
			t.put("conObservaciones", v.path("conObservaciones").asInt());
			t.set("ascensor", v.path("ascensor").deepCopy());
			v.put("idTarea", t.path("idTarea").asInt());
		}
		ObjectNode r = s.conRespuesta(1, "");
		r.set("tarea", t);
		return r;
	}

	/** Servicio y tarea nuevos para el operario (o sin operario), con cita y creación ahora. */
	private static ObjectNode nuevaTarea(ServidorPartes s, ObjectNode cliente, String descripcion, ObjectNode o) {
		ArrayNode tareas = s.lista("tareas");
		int idServicio = 0;
		for (JsonNode t : tareas) idServicio = Math.max(idServicio, t.path("servicio").path("idServicio").asInt());
		ObjectNode t = s.json.createObjectNode();
		t.put("idTarea", siguiente(tareas, "idTarea"));
		ObjectNode sv = t.putObject("servicio");
		sv.put("idServicio", idServicio + 1);
		sv.set("cliente", cliente);
		sv.putNull("compania");
		sv.putNull("tramitador");
		sv.put("descripcion", descripcion);
		sv.put("referencia", "");
		sv.put("numeroOt", 0);
		sv.put("serieOt", "");
		sv.put("centroCliente", "");
		sv.putObject("contacto").set("persona", cliente.path("persona").deepCopy());
		t.set("operario", o == null ? null : resumen(o));
		t.put("descripcion", descripcion);
		t.put("gremio", o == null ? 0 : o.path("idGremio").asInt());
		for (String k : List.of("averia", "conObservaciones", "presupuesto", "revision", "pendienteFirma", "pendienteCita", "leido", "finalizada")) t.put(k, 0);
		t.put("conMateriales", false);
		t.put("horaCita", ahora().format(TAREA));
		t.put("horaCreacion", ahora().format(TAREA));
		t.put("horafin", "");
		t.put("idEquipo", "");
		for (JsonNode e : s.lista("equipos"))
			for (JsonNode x : e.path("operarios"))
				if (o != null && x.path("idoperario").asInt() == id(o) && t.path("idEquipo").asText().isEmpty()) t.put("idEquipo", e.path("idEquipo").asText());
		tareas.add(t);
		return t;
	}

	/** Línea de movimiento de almacén. tipo 0, recogida: sale del almacén (baja el stock; la serie pasa al operario);
	 *  tipo 1, devolución: vuelve al almacén. Borrar deshace la línea. */
	private static ObjectNode movimiento(ServidorPartes s, Peticion p, ObjectNode op, boolean grabar) {
		int numero = p.paramInt("movimiento", 0), centro = p.paramInt("centro", -1), tipo = p.paramInt("tipo", -1), idTarifa = p.paramInt("tarifa", -1);
		String almacen = texto(p.param("almacen")), serie = texto(p.param("serie")).trim();
		double unidades = numero(p.param("unidades"));
		ObjectNode articulo = buscar(s.lista("articulos"), "idTarifa", idTarifa), mov = buscar(s.lista("movimientos"), "movimiento", numero), n = null;
		boolean almacenExiste = false;
		for (JsonNode a : s.lista("almacenes")) almacenExiste |= a.path("centro").asInt() == centro && a.path("almacen").asText().equals(almacen);
		if (articulo == null) return s.respuesta(0, "Artículo " + p.param("tarifa") + " no encontrado");
		if (tipo != 0 && tipo != 1) return s.respuesta(0, "Operación " + p.param("tipo") + " no válida");
		if (!almacenExiste) return s.respuesta(0, "Almacén " + centro + "/" + almacen + " no encontrado");
		if (unidades <= 0) return s.respuesta(0, "Unidades no válidas");
		if ((numero != 0 || !grabar) && (mov == null || mov.path("idoperario").asInt() != id(op))) return s.respuesta(0, "Movimiento " + numero + " no encontrado");
		if (mov != null && (mov.path("centro").asInt() != centro || !mov.path("almacen").asText().equals(almacen) || mov.path("tipo").asInt() != tipo))
			return s.respuesta(0, "El movimiento " + numero + " es de otro almacén u operación");
		int control = articulo.path("tipoControl").asInt();
		if (control == 4 || control == 5) {
			n = serie(s, idTarifa, serie);
			if (n == null) return s.respuesta(0, "Número de serie " + serie + " no encontrado");
		} else serie = "";
		boolean recoge = tipo == 0 == grabar;
		ArrayNode lineas = mov == null ? null : mov.withArray("lineas");
		int i = 0;
		while (!grabar && i < lineas.size() && !(lineas.get(i).path("idTarifa").asInt() == idTarifa && lineas.get(i).path("unidades").asDouble() == unidades
				&& lineas.get(i).path("serie").asText().equals(serie))) i++;
		if (!grabar && i == lineas.size()) return s.respuesta(0, "La línea no está en el movimiento " + numero);
		if (recoge && articulo.path("stock").asDouble() < unidades)
			return s.respuesta(0, "Stock insuficiente de " + articulo.path("descripcion").asText() + ": " + articulo.path("stock").asDouble());
		if (n != null && recoge && (n.path("idoperario").asInt() != 0 || n.path("idTarea").asInt() != 0 || n.path("centro").asInt() != centro || !n.path("almacen").asText().equals(almacen)))
			return s.respuesta(0, "El número de serie " + serie + " no está disponible en " + centro + "/" + almacen);
		if (n != null && !recoge && n.path("idoperario").asInt() != id(op))
			return s.respuesta(0, "El número de serie " + serie + " no lo tiene recogido");
		if (grabar) {
			if (mov == null) {
				mov = s.lista("movimientos").addObject();
				mov.put("movimiento", siguiente(s.lista("movimientos"), "movimiento"));
				mov.put("idoperario", id(op));
				mov.put("centro", centro);
				mov.put("almacen", almacen);
				mov.put("tipo", tipo);
				mov.put("fecha", ahora().format(LISTA));
			}
			ObjectNode linea = mov.withArray("lineas").addObject();
			linea.put("idTarifa", idTarifa);
			linea.put("unidades", unidades);
			linea.put("serie", serie);
		} else lineas.remove(i);
		articulo.put("stock", articulo.path("stock").asDouble() + (recoge ? -unidades : unidades));
		if (n != null && recoge) n.put("idoperario", id(op));
		if (n != null && !recoge) {
			n.remove("idoperario");
			n.put("centro", centro);
			n.put("almacen", almacen);
		}
		return s.respuesta(1, mov.path("movimiento").asText());
	}

	/** PDF con los partes recibidos del operario y sus tareas abiertas. */
	private static byte[] partesPdf(ServidorPartes s, ObjectNode op) throws IOException {
		try (Pdf pdf = new Pdf()) {
			pdf.linea("Partes de trabajo de " + op.path("persona").path("denominacionSocial").asText(), true);
			pdf.linea("Emitido el " + ahora().format(LISTA), false);
			List<JsonNode> partes = new ArrayList<>();
			for (JsonNode parte : s.lista("partes"))
				if (parte.path("idoperario").asInt() == id(op)) partes.add(parte);
			pdf.linea("", false);
			pdf.linea("Partes recibidos: " + partes.size(), true);
			for (JsonNode parte : partes) {
				int idTarea = parte.path("idTarea").asInt();
				JsonNode t = buscar(s.lista("tareas"), "idTarea", idTarea), cobro = buscar(s.lista("cobros"), "idTarea", idTarea);
				pdf.linea("", false);
				pdf.linea("Tarea " + idTarea + (t == null ? "" : " - " + t.path("servicio").path("cliente").path("persona").path("denominacionSocial").asText()
						+ " - " + t.path("descripcion").asText()), true);
				pdf.linea("Recibido " + parte.path("fechaRecepcion").asText() + "   Fin " + parte.path("fechaFin").asText("") + "   Firma: "
						+ (parte.path("pendienteFirma").asInt() == 1 ? "pendiente" : parte.path("nombreFirma").asText("")), false);
				double total = 0;
				for (JsonNode l : parte.path("lineas")) {
					double importe = l.path("unidades").asDouble() * l.path("importe").asDouble();
					total += importe;
					pdf.linea(String.format(Locale.forLanguageTag("es"), "   %.2f x %s%s   %.2f", l.path("unidades").asDouble(), l.path("descripcion").asText(),
							l.path("serie").asText("").isEmpty() ? "" : " (serie " + l.path("serie").asText() + ")", importe), false);
				}
				pdf.linea(String.format(Locale.forLanguageTag("es"), "   Total líneas: %.2f", total), false);
				if (cobro != null) pdf.linea(String.format(Locale.forLanguageTag("es"), "   Cobrado: %.2f", cobro.path("importe").asDouble()), false);
				for (JsonNode g : parte.path("gremios")) {
					ObjectNode gremio = buscar(s.lista("gremios"), "idGremio", g.path("idGremio").asInt());
					pdf.linea("   Incidencia: " + (gremio == null ? g.path("idGremio").asText() : gremio.path("denominacion").asText()) + (g.path("observaciones").asText("").isEmpty() ? "" : " - " + g.path("observaciones").asText()), false);
				}
				if (!parte.path("observaciones").asText("").isEmpty()) pdf.linea("   Observaciones: " + parte.path("observaciones").asText(), false);
			}
			List<ObjectNode> tareas = AccionesInicio.pendientes(s, id(op));
			pdf.linea("", false);
			pdf.linea("Tareas: " + tareas.size(), true);
			for (ObjectNode t : tareas)
				pdf.linea(t.path("idTarea").asText() + "   " + t.path("horaCita").asText() + "   " + t.path("servicio").path("cliente").path("persona").path("denominacionSocial").asText()
						+ " - " + t.path("descripcion").asText() + (t.path("horafin").asText("").isEmpty() ? "" : "   (terminada " + t.path("horafin").asText() + ")"), false);
			return pdf.bytes();
		}
	}

	private static final class Pdf implements AutoCloseable {
		private final PDDocument doc = new PDDocument();
		private final PDType1Font normal = new PDType1Font(Standard14Fonts.FontName.HELVETICA), negrita = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
		private PDPageContentStream cs;
		private float y;

		void linea(String texto, boolean grueso) throws IOException {
			PDType1Font f = grueso ? negrita : normal;
			StringBuilder limpio = new StringBuilder();
			for (char c : texto.toCharArray()) {
				String x = c < ' ' ? " " : String.valueOf(c);
				try { f.encode(x); } catch (IllegalArgumentException e) { x = "?"; }
				limpio.append(x);
			}
			List<String> trozos = new ArrayList<>();
			String actual = "";
			for (String palabra : limpio.toString().split(" ", -1)) {
				String prueba = actual.isEmpty() ? palabra : actual + " " + palabra;
				if (!actual.isEmpty() && f.getStringWidth(prueba) / 1000 * 10 > 495) { trozos.add(actual); actual = "   " + palabra; } else actual = prueba;
			}
			trozos.add(actual);
			for (String t : trozos) {
				if (cs == null || y < 50) pagina();
				cs.beginText();
				cs.setFont(f, 10);
				cs.newLineAtOffset(50, y);
				cs.showText(t);
				cs.endText();
				y -= 14;
			}
		}

		private void pagina() throws IOException {
			if (cs != null) cs.close();
			PDPage pg = new PDPage(PDRectangle.A4);
			doc.addPage(pg);
			cs = new PDPageContentStream(doc, pg);
			y = pg.getMediaBox().getHeight() - 50;
		}

		byte[] bytes() throws IOException {
			if (cs == null) pagina();
			cs.close();
			cs = null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}

		@Override
		public void close() throws IOException { doc.close(); }
	}

	/** Informe de MenuConsultasActivity/ConsultasActivity: opcion 0 avisos, 1 revisiones, 2 inspecciones técnicas,
	 *  3 inspecciones condicionadas, 4 servicios, 5 presupuestos; cada uno con los filtros que su formulario muestra. */
	private static String consulta(ServidorPartes s, Peticion p) {
		String[] titulos = {"Listado de Avisos", "Listado de Revisiones", "Inspecciones Técnicas", "Inspecciones Condicionadas", "Servicios", "Presupuestos"};
		int opcion = p.paramInt("opcion", 0), motivo = p.paramInt("motivo", 0), estado = p.paramInt("estadorevision", 0);
		int centro = p.paramInt("centrorevision", 0), tecnico = p.paramInt("tecnico", 0);
		if (opcion < 0 || opcion > 5) return "<html><body><p>Consulta " + opcion + " no válida</p></body></html>";
		LocalDate desde = dia(p.param("fechainicial"), DIA), hasta = dia(p.param("fechafinal"), DIA);
		String cliente = texto(p.param("cliente")).trim();
		List<String[]> filas = new ArrayList<>();
		String[] cabecera;
		switch (opcion) {
			case 0:
				cabecera = new String[] {"Tarea", "Servicio", "Creada", "Cita", "Cliente", "Población", "Descripción", "Operario", "Estado"};
				for (JsonNode t : s.lista("tareas")) {
					JsonNode c = t.path("servicio").path("cliente");
					LocalDateTime creada = fecha(t.path("horaCreacion").asText(), TAREA);
					boolean porMotivo = motivo == 1 ? t.path("averia").asInt() == 1 : motivo == 2 ? t.path("averia").asInt() == 0 && t.path("revision").asInt() == 0
							: motivo != 3 || t.path("revision").asInt() == 1;
					if (porMotivo && entre(creada == null ? null : creada.toLocalDate(), desde, hasta) && esCliente(cliente, c.path("idCliente").asText(), c.path("persona"))
							&& (centro == 0 || centroCliente(s, c.path("idCliente").asText()) == centro) && (tecnico == 0 || t.path("operario").path("idoperario").asInt() == tecnico))
						filas.add(new String[] {t.path("idTarea").asText(), t.path("servicio").path("idServicio").asText(), t.path("horaCreacion").asText(), t.path("horaCita").asText(),
								c.path("persona").path("denominacionSocial").asText(), c.path("persona").path("poblacion").asText(), t.path("descripcion").asText(),
								t.path("operario").path("persona").path("denominacionSocial").asText(), t.path("finalizada").asInt() == 1 ? "Finalizado"
										: t.path("horafin").asText("").isEmpty() ? "Pendiente" : "Terminado"});
				}
				break;
			case 1:
				cabecera = new String[] {"Revisión", "Cliente", "Dirección", "RAE", "Última revisión", "Periodicidad (meses)", "Operario", "Estado"};
				for (JsonNode v : s.lista("revisiones")) {
					JsonNode t = buscar(s.lista("tareas"), "idTarea", v.path("idTarea").asInt());
					boolean realizada = t != null && (t.path("finalizada").asInt() == 1 || !t.path("horafin").asText("").isEmpty());
					String idCliente = idCliente(s, v.path("cliente").path("denominacionSocial").asText());
					if (realizada == (estado == 1) && esCliente(cliente, idCliente, v.path("cliente")) && (centro == 0 || centroCliente(s, idCliente) == centro)
							&& (tecnico == 0 || v.path("operario").path("idoperario").asInt() == tecnico))
						filas.add(new String[] {v.path("idRevision").asText(), v.path("cliente").path("denominacionSocial").asText(), v.path("cliente").path("direccion").asText(),
								v.path("ascensor").path("rae").asText(), v.path("fechaultrev").asText(), v.path("periodicidad").asText(),
								v.path("operario").path("persona").path("denominacionSocial").asText(), realizada ? "Realizada" : "Pendiente"});
				}
				break;
			case 2:
			case 3:
				cabecera = new String[] {"RAE", "Ubicación", "Cliente", "Dirección", "Operario", opcion == 2 ? "Vencimiento" : "Plazo", "Estado"};
				LocalDate referencia = opcion == 2 && desde != null ? desde : LocalDate.now();
				for (JsonNode i : s.lista("inspecciones")) {
					String idCliente = i.path("idCliente").asText();
					JsonNode c = null, o = buscar(s.lista("operarios"), "idoperario", i.path("idoperario").asInt());
					for (JsonNode x : s.lista("clientes")) if (x.path("idCliente").asText().equals(idCliente)) c = x;
					LocalDate vence = dia(i.path("fechaVencimiento").asText(), ISO);
					boolean fuera = vence != null && vence.isBefore(referencia);
					if (i.path("tipo").asInt() == opcion - 1 && fuera == (estado == 1) && c != null && esCliente(cliente, idCliente, c.path("persona"))
							&& (centro == 0 || c.path("centro").asInt() == centro) && (tecnico == 0 || i.path("idoperario").asInt() == tecnico))
						filas.add(new String[] {i.path("rae").asText(), i.path("ubicacion").asText(), c.path("persona").path("denominacionSocial").asText(),
								c.path("persona").path("direccion").asText(), o == null ? "" : o.path("persona").path("denominacionSocial").asText(),
								vence == null ? "" : vence.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
								opcion == 2 ? (fuera ? "Vencida" : "No vencida") : (fuera ? "Fuera de plazo" : "En plazo")});
				}
				break;
			case 4:
				cabecera = new String[] {"Servicio", "Fecha", "Cliente", "Descripción", "Compañía", "Tareas", "Estado"};
				Map<Integer, List<JsonNode>> servicios = new LinkedHashMap<>();
				for (JsonNode t : s.lista("tareas"))
					servicios.computeIfAbsent(t.path("servicio").path("idServicio").asInt(), k -> new ArrayList<>()).add(t);
				for (List<JsonNode> ts : servicios.values()) {
					LocalDateTime primera = null;
					boolean abierto = false;
					for (JsonNode t : ts) {
						LocalDateTime f = fecha(t.path("horaCreacion").asText(), TAREA);
						if (f != null && (primera == null || f.isBefore(primera))) primera = f;
						abierto |= t.path("finalizada").asInt() != 1;
					}
					JsonNode sv = ts.get(0).path("servicio");
					if (entre(primera == null ? null : primera.toLocalDate(), desde, hasta) && esCliente(cliente, sv.path("cliente").path("idCliente").asText(), sv.path("cliente").path("persona")))
						filas.add(new String[] {sv.path("idServicio").asText(), primera == null ? "" : primera.format(TAREA), sv.path("cliente").path("persona").path("denominacionSocial").asText(),
								sv.path("descripcion").asText(), sv.path("compania").isNull() ? "Particular" : sv.path("compania").asText(), String.valueOf(ts.size()),
								abierto ? "En curso" : "Finalizado"});
				}
				break;
			default:
				cabecera = new String[] {"Presupuesto", "Fecha", "Cliente", "Descripción", "Operario", "Estado"};
				String[] estados = {"En ejecución", "Aceptado", "No aceptado", "Finalizado"};
				for (JsonNode v : s.lista("presupuestos")) {
					JsonNode t = buscar(s.lista("tareas"), "idTarea", v.path("idTarea").asInt());
					int e = t != null && t.path("finalizada").asInt() == 1 ? 3 : v.path("estado").asInt();
					if (e == estado && entre(dia(v.path("fechaPresupuesto").asText(), ISO), desde, hasta)
							&& esCliente(cliente, idCliente(s, v.path("cliente").path("denominacionSocial").asText()), v.path("cliente")))
						filas.add(new String[] {v.path("seriePresupuesto").asText() + "/" + v.path("numeroPresupuesto").asText(), v.path("fechaPresupuesto").asText(),
								v.path("cliente").path("denominacionSocial").asText(), v.path("descripcion").asText(), v.path("operario").path("persona").path("denominacionSocial").asText(),
								estados[Math.max(0, Math.min(3, e))]});
				}
		}
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(titulos[opcion]).append("</title><style>table{border-collapse:collapse;font-size:12px}td,th{border:1px solid #999;padding:3px}th{background:#ddd}</style></head><body><h3>")
				.append(titulos[opcion]).append("</h3><p>").append(filas.size()).append(" resultado/s</p><table><tr>");
		for (String c : cabecera) h.append("<th>").append(html(c)).append("</th>");
		h.append("</tr>");
		for (String[] f : filas) {
			h.append("<tr>");
			for (String c : f) h.append("<td>").append(html(c)).append("</td>");
			h.append("</tr>");
		}
		return h.append("</table></body></html>").toString();
	}

	private static boolean esCliente(String filtro, String idCliente, JsonNode persona) {
		return filtro.isEmpty() || idCliente.equalsIgnoreCase(filtro) || persona.path("denominacionSocial").asText().toLowerCase().contains(filtro.toLowerCase());
	}

	private static boolean entre(LocalDate d, LocalDate desde, LocalDate hasta) {
		return (desde == null || d != null && !d.isBefore(desde)) && (hasta == null || d != null && !d.isAfter(hasta));
	}

	private static int centroCliente(ServidorPartes s, String idCliente) {
		for (JsonNode c : s.lista("clientes"))
			if (c.path("idCliente").asText().equals(idCliente)) return c.path("centro").asInt();
		return 0;
	}

	private static String idCliente(ServidorPartes s, String denominacion) {
		for (JsonNode c : s.lista("clientes"))
			if (c.path("persona").path("denominacionSocial").asText().equalsIgnoreCase(denominacion)) return c.path("idCliente").asText();
		return "";
	}

	private static ObjectNode serie(ServidorPartes s, int idTarifa, String serie) {
		for (JsonNode n : s.lista("numerosSerie"))
			if (n.path("idTarifa").asInt() == idTarifa && n.path("serie").asText().equalsIgnoreCase(serie)) return (ObjectNode) n;
		return null;
	}

	/** El operario tal como va dentro de tareas y equipos. */
	private static ObjectNode resumen(ObjectNode o) {
		ObjectNode r = o.objectNode();
		for (String k : List.of("idoperario", "idEmpresa", "idGremio")) r.set(k, o.get(k));
		ObjectNode persona = r.putObject("persona");
		persona.set("denominacionSocial", o.path("persona").get("denominacionSocial"));
		persona.set("telefono", o.path("persona").get("telefono"));
		return r;
	}

	private static int siguiente(ArrayNode lista, String campo) {
		int max = 0;
		for (JsonNode n : lista) max = Math.max(max, n.path(campo).asInt());
		return max + 1;
	}

	private static int id(ObjectNode op) { return op.path("idoperario").asInt(); }

	private static LocalDate dia(String texto, DateTimeFormatter formato) {
		try { return LocalDate.parse(texto.trim(), formato); } catch (Exception e) { return null; }
	}

	private static Double numero(String texto) {
		try { return Double.parseDouble(texto.trim().replace(',', '.')); } catch (Exception e) { return 0d; }
	}


	private static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
