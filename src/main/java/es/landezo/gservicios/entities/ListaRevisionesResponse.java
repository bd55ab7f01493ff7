/*
 * Pairs the Respuesta status with a list of Revision items; the list is kept by reference, so the
 * caller that sets it still shares it.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class ListaRevisionesResponse {
    private Respuesta respuesta;
    private List<Revision> revisiones;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public List<Revision> getRevisiones() {
        return revisiones;
    }

    public void setRevisiones(List<Revision> revisiones) {
        this.revisiones = revisiones;
    }
}
