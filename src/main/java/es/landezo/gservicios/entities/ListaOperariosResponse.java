/*
 * Pairs the Respuesta status with a list of Operario records, each holding its own Persona and
 * machine; both fields start null.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class ListaOperariosResponse {
    private Respuesta respuesta;
    private List<Operario> operarios;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public List<Operario> getOperarios() {
        return operarios;
    }

    public void setOperarios(List<Operario> operarios) {
        this.operarios = operarios;
    }
}
