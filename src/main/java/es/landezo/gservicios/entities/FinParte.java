/*
 * Carries the data that closes a work report: the signer's DNI and name, the task id, trades,
 * report lines, remarks, the affected person and their relationship, an email, an end date and
 * login credentials. The getters and setters do no checks or conversion. The list getters hand
 * back the stored list itself, so changes made by the caller show up in this object.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class FinParte {

    private String dni;
    private String nombreFirma;
    private int idTarea;
    /**
     * This and correo, pendienteFirma, sinFirma, historico and presupuesto are plain ints with no
     * range check; the code that reads them gives them meaning.
     */
    private int terminado;
    private int correo;
    private String email;
    /**
     * Not copied on set or get; null is stored as given.
     */
    private List<Gremio> gremios;
    private String observaciones;
    private List<LineaParte> lineas;

    private int pendienteFirma;

    private int sinFirma;
    private int historico;

    /**
     * The affected Persona is kept apart from the signer, whose identity is held only as the dni
     * and nombreFirma strings.
     */
    private Persona afectado;
    private String parentesco;

    private int presupuesto;
    /**
     * Kept as a string; this class does not parse or check its format.
     */
    private String fechaFin;

    /**
     * The user name and password travel with the report data as plain strings.
     */
    private String usuario;
    private String password;

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getIdTarea() {
        return idTarea;
    }

    public void setIdTarea(int idTarea) {
        this.idTarea = idTarea;
    }

    public String getNombreFirma() {
        return nombreFirma;
    }

    public void setNombreFirma(String nombreFirma) {
        this.nombreFirma = nombreFirma;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getTerminado() {
        return terminado;
    }

    public void setTerminado(int terminado) {
        this.terminado = terminado;
    }
    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public List<Gremio> getGremios() {
        return gremios;
    }

    public void setGremios(List<Gremio> gremios) {
        this.gremios = gremios;
    }

    public String getDni() {
        return dni;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public int getCorreo() {
        return correo;
    }

    public void setCorreo(int correo) {
        this.correo = correo;
    }

    public List<LineaParte> getLineas() { return lineas; }

    public void setLineas(List<LineaParte> lineas) { this.lineas = lineas; }

    public int getPendienteFirma() {
        return pendienteFirma;
    }

    public void setPendienteFirma(int pendienteFirma) {
        this.pendienteFirma = pendienteFirma;
    }

    public int getSinFirma() {
        return sinFirma;
    }

    public void setSinFirma(int sinFirma) {
        this.sinFirma = sinFirma;
    }

    public int getHistorico() {
        return historico;
    }

    public void setHistorico(int historico) {
        this.historico = historico;
    }

    public Persona getAfectado() {
        return afectado;
    }

    public void setAfectado(Persona afectado) {
        this.afectado = afectado;
    }

    public String getParentesco() {
        return parentesco;
    }

    public void setParentesco(String parentesco) {
        this.parentesco = parentesco;
    }

    public int getPresupuesto() {
        return presupuesto;
    }

    public void setPresupuesto(int presupuesto) {
        this.presupuesto = presupuesto;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }
}
