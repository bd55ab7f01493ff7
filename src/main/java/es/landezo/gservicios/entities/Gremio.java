/*
 * Data holder for a trade entry identified by idGremio. EnviaPartes fills only idGremio, tipo and
 * observaciones from IncidenciaParte, leaving denominacion null and seleccionado false.
 */
package es.landezo.gservicios.entities;

/**
 * Gremios compare equal by idGremio alone, as FotoActivity's contains/indexOf expect.
 * observaciones and seleccionado are filled on the device.
 */
public class Gremio {
    private int idGremio;
    private String denominacion;
    private int tipo;
    private String observaciones;
    /**
     * Not part of equality, so a selected copy and an unselected copy with the same id are equal.
     */
    private boolean seleccionado;

    public int getIdGremio() {
        return idGremio;
    }

    public void setIdGremio(int idGremio) {
        this.idGremio = idGremio;
    }

    public String getDenominacion() {
        return denominacion;
    }

    public void setDenominacion(String denominacion) {
        this.denominacion = denominacion;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof returns false for null and lets subclass instances compare equal.
        if (!(o instanceof Gremio)) return false;
        return idGremio == ((Gremio) o).idGremio;
    }

    @Override
    public int hashCode() {
        // The hash is the id itself, which is consistent with equals: two gremios with id 4 share
        // a bucket, and a HashSet keeps only one of them.
        return idGremio;
    }
}
