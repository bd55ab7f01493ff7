/*
 * Data holder for a client: a String identifier plus a Persona with its details, each with a
 * getter and a setter and no validation.
 */
package es.landezo.gservicios.entities;

public class Cliente {
    private String idCliente;
    private Persona persona;

    public String getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(String idCliente) {
        this.idCliente = idCliente;
    }

    public Persona getPersona() {
        return persona;
    }

    public void setPersona(Persona persona) {
        this.persona = persona;
    }
}
