/*
 * Holds a list of TareaHoras along with a Respuesta. The list is stored and returned by reference,
 * never copied, and may be null.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class ListaHorasResponse {
    private List<TareaHoras> listahoras;
    private Respuesta respuesta;

    public List<TareaHoras> getListahoras() {
        return listahoras;
    }

    public void setListahoras(List<TareaHoras> listahoras) {
        this.listahoras = listahoras;
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }
}
