/*
 * Holds one service's data as a mutable bean: the Cliente and Contacto it refers to, several
 * free-text fields, and a work order split into a serie and a numero. Getters and setters only
 * store and return what they are given, so every field starts as null or 0.
 */
package es.landezo.gservicios.entities;

public class Servicio {

    private int idServicio;
    /**
     * Typed as Cliente, while Revision keeps its cliente as a Persona.
     */
    private Cliente cliente;
    private String compania;
    private String tramitador;
    private String descripcion;
    private String referencia;
    /**
     * numeroOt and serieOt are kept apart, and numeroOt reads 0 until set, which cannot be told
     * apart from a real 0.
     */
    private int numeroOt;
    private String serieOt;
    private String centroCliente;

    /**
     * Null until setContacto is called; the getter returns the stored object itself.
     */
    private Contacto contacto;

    public Contacto getContacto() {
        return contacto;
    }

    public void setContacto(Contacto contacto) {
        this.contacto = contacto;
    }

    public String getCentroCliente() {
        return centroCliente;
    }

    public void setCentroCliente(String centroCliente) {
        this.centroCliente = centroCliente;
    }

    public String getSerieOt() {
        return serieOt;
    }

    public void setSerieOt(String serieOt) {
        this.serieOt = serieOt;
    }

    public int getNumeroOt() {
        return numeroOt;
    }

    public void setNumeroOt(int numeroOt) {
        this.numeroOt = numeroOt;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public int getIdServicio() {
        return idServicio;
    }

    public void setIdServicio(int idServicio) {
        this.idServicio = idServicio;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public String getCompania() {
        return compania;
    }

    public void setCompania(String compania) {
        this.compania = compania;
    }

    public String getTramitador() {
        return tramitador;
    }

    public void setTramitador(String tramitador) {
        this.tramitador = tramitador;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
