/*
 * Pairs a Respuesta status with a list of Centro items; both stay null until set, so readers check
 * them before use.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class ListaCentroResponse {
    private Respuesta respuesta;
    private List<Centro> centros;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public List<Centro> getCentros() {
        return centros;
    }

    public void setCentros(List<Centro> centros) {
        this.centros = centros;
    }
}
