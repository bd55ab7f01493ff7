/*
 * Pairs the Respuesta status with serial numbers held as plain strings rather than entity objects.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class listaNumeroSerieResponse {
    private Respuesta respuesta;
    /**
     * The whole list sits under the singular name serie; null until set.
     */
    private List<String> serie;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public List<String> getSerie() {
        return serie;
    }

    public void setSerie(List<String> serie) {
        this.serie = serie;
    }
}
