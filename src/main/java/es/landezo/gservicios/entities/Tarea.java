/*
 * Represents one task as a mutable bean that links a Servicio, an Operario, a Parte, an Ascensor
 * and a list of Actuacion. It also carries int status fields and times kept as strings. Identity
 * rests on idTarea alone: equals and hashCode both read only that field. Collections such as
 * HashSet, or List.contains, therefore treat two Tarea objects with the same id as one task,
 * whatever their other fields hold.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class Tarea {
    private int idTarea;
    private Servicio servicio;
    private Operario operario;
    private Parte parte;
    /**
     * The list is stored and returned by reference, so changes made through the getter alter this
     * Tarea's own list; it stays null until set.
     */
    private List<Actuacion> actuaciones;

    private Ascensor ascensor;

    private String descripcion;
    /**
     * gremio, averia, conObservaciones, presupuesto, revision, pendienteFirma and pendienteCita
     * are ints whose meaning this class does not define, and each reads 0 until set.
     */
    private int gremio;
    private int averia;
    private int conObservaciones;
    /**
     * Unlike the int fields around it, this one is a boolean, read through isConMateriales.
     */
    private boolean conMateriales;
    private int presupuesto;
    private int revision;
    private int pendienteFirma;
    private int pendienteCita;

    /**
     * Times are plain Strings with no parsing or format check.
     */
    private String horaCita;
    private String horaCreacion;
    private String horafin;

    public int getPendienteCita() {
        return pendienteCita;
    }

    public void setPendienteCita(int pendienteCita) {
        this.pendienteCita = pendienteCita;
    }

    public int getPendienteFirma() {
        return pendienteFirma;
    }

    public void setPendienteFirma(int pendienteFirma) {
        this.pendienteFirma = pendienteFirma;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getHoraCita() {
        return horaCita;
    }

    public void setHoraCita(String horaCita) {
        this.horaCita = horaCita;
    }

    public String getHorafin() {
        return horafin;
    }

    public void setHorafin(String horafin) {
        this.horafin = horafin;
    }

    public int getIdTarea() {
        return idTarea;
    }

    public void setIdTarea(int idTarea) {
        this.idTarea = idTarea;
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

    public Parte getParte() {
        return parte;
    }

    public void setParte(Parte parte) {
        this.parte = parte;
    }

    public List<Actuacion> getActuaciones() {
        return actuaciones;
    }

    public void setActuaciones(List<Actuacion> actuaciones) {
        this.actuaciones = actuaciones;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getGremio() {
        return gremio;
    }

    public void setGremio(int gremio) {
        this.gremio = gremio;
    }

    public Ascensor getAscensor() {
        return ascensor;
    }

    public void setAscensor(Ascensor ascensor) {
        this.ascensor = ascensor;
    }

    public int getAveria() {
        return averia;
    }

    public void setAveria(int averia) {
        this.averia = averia;
    }

    public int getConObservaciones() {
        return conObservaciones;
    }

    public void setConObservaciones(int conObservaciones) {
        this.conObservaciones = conObservaciones;
    }

    public boolean isConMateriales() {
        return conMateriales;
    }

    public void setConMateriales(boolean conMateriales) {
        this.conMateriales = conMateriales;
    }

    public int getPresupuesto() {
        return presupuesto;
    }

    public void setPresupuesto(int presupuesto) {
        this.presupuesto = presupuesto;
    }

    public String getHoraCreacion() {
        return horaCreacion;
    }

    public void setHoraCreacion(String horaCreacion) {
        this.horaCreacion = horaCreacion;
    }




    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, and it accepts subclasses of Tarea, which are then
        // compared by id as well.
        if (!(o instanceof Tarea)) return false;

        Tarea tarea = (Tarea) o;

        // Only the id is compared: two objects with idTarea 7 are equal even if their descripcion
        // differs, and two objects both left at 0 are equal too.
        return idTarea == tarea.idTarea;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, but changing idTarea while the
        // object sits in a hash-based collection leaves it unfindable there.
        return idTarea;
    }
}
