/*
 * Pairs a trade id with its remarks text; plain getters and setters with no validation, so null
 * remarks are stored as given.
 */
package es.landezo.gservicios.entities;

public class GremioObservaciones {
    private int idGremio;
    private String observaciones ;

    public int getIdGremio() {
        return idGremio;
    }

    public void setIdGremio(int idGremio) {
        this.idGremio = idGremio;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }
}
