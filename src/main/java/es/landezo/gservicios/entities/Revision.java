/*
 * Carries one revision's data as a mutable bean: the people involved, the Servicio and Ascensor it
 * concerns, the last-revision date, the periodicity, a description and a budget reference. Each
 * setter stores the reference or value exactly as given, and each getter returns it unchanged,
 * with no checks or conversion.
 */
package es.landezo.gservicios.entities;

public class Revision {

    private int idRevision;
    /**
     * Both cliente and administrador use the Persona type, so the same kind of object fills either
     * role.
     */
    private Persona cliente;
    private Persona administrador;
    private Operario operario;
    private Servicio servicio;
    private Ascensor ascensor;
    /**
     * Kept as a String and never parsed here, so whatever date text the caller sets is returned
     * unchanged.
     */
    private String fechaultrev;
    /**
     * A plain int with no unit or range enforced; it reads 0 until setPeriodicidad is called.
     */
    private int periodicidad;
    private String descripcion;

    /**
     * The budget fields stay null or 0 until set, and serie and numero are stored separately
     * rather than as one combined code.
     */
    private String fechaPresupuesto;
    private String seriePresupuesto;
    private int numeroPresupuesto;
    /**
     * An int rather than a boolean, and this class gives no meaning to its values.
     */
    private int conObservaciones;

    public int getIdRevision() {
        return idRevision;
    }

    public void setIdRevision(int idRevision) {
        this.idRevision = idRevision;
    }

    public Servicio getServicio() {
        return servicio;
    }

    public void setServicio(Servicio servicio) {
        this.servicio = servicio;
    }

    public Operario getOperario() {
        return operario;
    }

    public void setOperario(Operario operario) {
        this.operario = operario;
    }

    public Persona getCliente() {
        return cliente;
    }

    public void setCliente(Persona cliente) {
        this.cliente = cliente;
    }

    public Ascensor getAscensor() {
        return ascensor;
    }

    public void setAscensor(Ascensor ascensor) {
        this.ascensor = ascensor;
    }

    public String getFechaultrev() {
        return fechaultrev;
    }

    public void setFechaultrev(String fechaultrev) {
        this.fechaultrev = fechaultrev;
    }

    public int getPeriodicidad() {
        return periodicidad;
    }

    public void setPeriodicidad(int periodicidad) {
        this.periodicidad = periodicidad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public Persona getAdministrador() {
        return administrador;
    }

    public void setAdministrador(Persona administrador) {
        this.administrador = administrador;
    }

    public String getFechaPresupuesto() {
        return fechaPresupuesto;
    }

    public void setFechaPresupuesto(String fechaPresupuesto) {
        this.fechaPresupuesto = fechaPresupuesto;
    }

    public String getSeriePresupuesto() {
        return seriePresupuesto;
    }

    public void setSeriePresupuesto(String seriePresupuesto) {
        this.seriePresupuesto = seriePresupuesto;
    }

    public int getNumeroPresupuesto() {
        return numeroPresupuesto;
    }

    public void setNumeroPresupuesto(int numeroPresupuesto) {
        this.numeroPresupuesto = numeroPresupuesto;
    }

    public int getConObservaciones() {
        return conObservaciones;
    }

    public void setConObservaciones(int conObservaciones) {
        this.conObservaciones = conObservaciones;
    }
}
