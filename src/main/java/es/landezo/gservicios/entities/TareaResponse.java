/*
 * Wraps a single Tarea with its Respuesta status, unlike TareasResponse, which carries a list;
 * tarea is null until set.
 */
package es.landezo.gservicios.entities;

public class TareaResponse {
    private Respuesta respuesta;
    private Tarea tarea;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public Tarea getTarea() {
        return tarea;
    }

    public void setTarea(Tarea tarea) {
        this.tarea = tarea;
    }
}
