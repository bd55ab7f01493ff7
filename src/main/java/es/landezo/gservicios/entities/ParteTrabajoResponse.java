/*
 * Pairs a full Parte with a Respuesta; both stored and returned unchanged.
 */
package es.landezo.gservicios.entities;

public class ParteTrabajoResponse {
    private Parte parte;
    private Respuesta respuesta;

    public Parte getParte() {
        return parte;
    }

    public void setParte(Parte parte) {
        this.parte = parte;
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }
}
