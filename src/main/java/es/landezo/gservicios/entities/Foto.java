/*
 * Photo data holder with five String fields, pathFoto, foto, fecha, gremio and observaciones, each
 * with a getter and a setter and no checks. gremio is a String here while Gremio ids are ints, so
 * any conversion is left to the caller.
 */
package es.landezo.gservicios.entities;

public class Foto {
    private String pathFoto;
    private String foto;
    private String fecha;
    private String gremio;
    private String observaciones;

    public String getPathFoto() {
        return pathFoto;
    }

    public void setPathFoto(String pathFoto) {
        this.pathFoto = pathFoto;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getGremio() {
        return gremio;
    }

    public void setGremio(String gremio) {
        this.gremio = gremio;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }
}
