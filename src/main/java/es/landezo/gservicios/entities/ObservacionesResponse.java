package es.landezo.gservicios.entities;

import java.util.List;

/**
 * Holds a list of ServicioObservaciones with a Respuesta. The list is kept by reference, never
 * copied, and stays null unless a setter fills it.
 */
public class ObservacionesResponse {
    private List<ServicioObservaciones> observaciones;
    private Respuesta respuesta;

    public List<ServicioObservaciones> getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(List<ServicioObservaciones> observaciones) {
        this.observaciones = observaciones;
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }
}
