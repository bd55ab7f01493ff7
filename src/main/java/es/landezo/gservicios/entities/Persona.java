/*
 * Contact block of a person or company, held by Operario through its persona field. Every field is
 * a String, so phone numbers keep leading zeros, spaces and prefixes exactly as received, and
 * nothing here checks or formats them.
 */
package es.landezo.gservicios.entities;

public class Persona {
    private String denominacionSocial;
    private String direccion;
    private String poblacion;
    private String provincia;
    private String telefono;
    /**
     * Second phone, separate from telefono; either may be null on its own.
     */
    private String telefono2;
    /**
     * Kept as free text; nothing here limits its values.
     */
    private String clasificacion;

    public String getDenominacionSocial() {
        return denominacionSocial;
    }

    public void setDenominacionSocial(String denominacionSocial) {
        this.denominacionSocial = denominacionSocial;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getPoblacion() {
        return poblacion;
    }

    public void setPoblacion(String poblacion) {
        this.poblacion = poblacion;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getTelefono2() {
        return telefono2;
    }

    public void setTelefono2(String telefono2) {
        this.telefono2 = telefono2;
    }

    public String getClasificacion() {
        return clasificacion;
    }

    public void setClasificacion(String clasificacion) {
        this.clasificacion = clasificacion;
    }
}
