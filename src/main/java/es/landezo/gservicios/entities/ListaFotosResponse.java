/*
 * Envelope of a Respuesta status and a list of Foto items; the getter returns the stored list
 * itself, so changes to it show here.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class ListaFotosResponse {
    private Respuesta respuesta;
    private List<Foto> fotos;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public List<Foto> getFotos() {
        return fotos;
    }

    public void setFotos(List<Foto> fotos) {
        this.fotos = fotos;
    }
}
