/*
 * Plain mutable holder for one priced line of a task's work part, keyed by task id and line
 * number; it copies the rate item's id, description, amount and type as values instead of holding
 * a Tarifa, so later changes to a Tarifa object do not reach it.
 */
package es.landezo.gservicios.entities;

public class LineaParte {
    private int idTarea;
    private int linea;
    private int idTarifa;
    /**
     * A double, so fractional quantities such as 1.5 hours fit.
     */
    private double unidades;
    private String descripcion;
    /**
     * Stored as given; nothing here multiplies it by unidades.
     */
    private double importe;
    private int tipoTarifa;
    private String serie;

    public int getIdTarea() {
        return idTarea;
    }

    public void setIdTarea(int idTarea) {
        this.idTarea = idTarea;
    }

    public int getLinea() {
        return linea;
    }

    public void setLinea(int linea) {
        this.linea = linea;
    }

    public int getIdTarifa() {
        return idTarifa;
    }

    public void setIdTarifa(int idTarifa) {
        this.idTarifa = idTarifa;
    }

    public double getUnidades() {
        return unidades;
    }

    public void setUnidades(double unidades) {
        this.unidades = unidades;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public double getImporte() {
        return importe;
    }

    public void setImporte(double importe) {
        this.importe = importe;
    }

    public int getTipoTarifa() {
        return tipoTarifa;
    }

    public void setTipoTarifa(int tipoTarifa) {
        this.tipoTarifa = tipoTarifa;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }
}
