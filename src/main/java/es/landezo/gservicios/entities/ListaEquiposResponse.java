/*
 * Holds a Respuesta status and a list of Equipo items, each null until its setter runs; the list
 * is stored by reference, not copied.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class ListaEquiposResponse {
    private Respuesta respuesta;
    private List<Equipo> equipos;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public List<Equipo> getEquipos() {
        return equipos;
    }

    public void setEquipos(List<Equipo> equipos) {
        this.equipos = equipos;
    }
}
