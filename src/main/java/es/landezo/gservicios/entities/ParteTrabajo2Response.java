/*
 * Pairs a single-line Parte2 with a Respuesta; both stored and returned unchanged.
 */
package es.landezo.gservicios.entities;

public class ParteTrabajo2Response {
    private Parte2 parte;
    private Respuesta respuesta;

    public Parte2 getParte() {
        return parte;
    }

    public void setParte(Parte2 parte) {
        this.parte = parte;
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }
}
