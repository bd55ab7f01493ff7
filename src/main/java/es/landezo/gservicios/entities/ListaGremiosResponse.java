/*
 * Carries a Respuesta status beside a list of Gremio trades; neither field holds anything but null
 * until its setter runs.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class ListaGremiosResponse {
    private Respuesta respuesta;
    private List<Gremio> gremios;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public List<Gremio> getGremios() {
        return gremios;
    }

    public void setGremios(List<Gremio> gremios) {
        this.gremios = gremios;
    }
}
