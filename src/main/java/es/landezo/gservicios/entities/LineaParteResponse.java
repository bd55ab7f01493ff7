/*
 * Pairs one report Linea with a Respuesta; either may be null, as nothing here sets them.
 */
package es.landezo.gservicios.entities;

public class LineaParteResponse {
    private Linea linea;
    private Respuesta respuesta;

    public Linea getLinea() {
        return linea;
    }

    public void setLinea(Linea linea) {
        this.linea = linea;
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }
}
