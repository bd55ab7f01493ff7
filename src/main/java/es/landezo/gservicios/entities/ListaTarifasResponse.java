/*
 * Pairs the Respuesta status with a list of Tarifa rate items; both are null until set, and the
 * list is shared, not copied.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class ListaTarifasResponse {
    private Respuesta respuesta;
    private List<Tarifa> tarifas;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public List<Tarifa> getTarifas() {
        return tarifas;
    }

    public void setTarifas(List<Tarifa> tarifas) {
        this.tarifas = tarifas;
    }
}
