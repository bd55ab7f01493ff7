/*
 * Pairs an int tarea with a Respuesta in a mutable bean; tarea reads 0 and respuesta reads null
 * until their setters are called.
 */
package es.landezo.gservicios.entities;

public class RevisionTareaResponse {

    private int tarea;
    private Respuesta respuesta;


    public int getTarea() {
        return tarea;
    }

    public void setTarea(int tarea) {
        this.tarea = tarea;
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }
}
