/*
 * Holds a single Persona with a getter and a setter.
 */
package es.landezo.gservicios.entities;

public class Contacto {
    private Persona persona;

    public Persona getPersona() {
        return persona;
    }

    public void setPersona(Persona persona) {
        this.persona = persona;
    }
}
