/*
 * Only a first name and surnames, as two separate strings without the address and phone fields of
 * Persona; both null until set.
 */
package es.landezo.gservicios.entities;

public class PersonaReducido {
    private String nombre;
    private String apellidos;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellidos() {
        return apellidos;
    }

    public void setApellidos(String apellidos) {
        this.apellidos = apellidos;
    }
}
