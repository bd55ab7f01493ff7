/*
 * Pairs a date-time string with a Respuesta. The string stays unparsed, so whoever reads it must
 * check its format.
 */
package es.landezo.gservicios.entities;

public class HorasResponse {
    private String fechaHora;
    private Respuesta respuesta;

    public String getFechaHora() {
        return fechaHora;
    }

    public void setFechaHora(String fechaHora) {
        this.fechaHora = fechaHora;
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }
}
