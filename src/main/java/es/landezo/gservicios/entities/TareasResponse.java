/*
 * Carries the Respuesta status with a list of Tarea items; the list is stored and returned as the
 * same object, never copied.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class TareasResponse {
    private Respuesta respuesta;
    private List<Tarea> tareas;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public List<Tarea> getTareas() {
        return tareas;
    }

    public void setTareas(List<Tarea> tareas) {
        this.tareas = tareas;
    }
}
