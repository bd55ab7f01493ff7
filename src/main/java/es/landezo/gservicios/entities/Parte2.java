/*
 * Simpler report form holding one Linea instead of a list, plus the report id; plain accessors
 * only.
 */
package es.landezo.gservicios.entities;

public class Parte2 {
    private int idparte;
    private Linea linea;

    public int getIdparte() {
        return idparte;
    }

    public void setIdparte(int idparte) {
        this.idparte = idparte;
    }

    public Linea getLinea() {
        return linea;
    }

    public void setLinea(Linea linea) {
        this.linea = linea;
    }
}
