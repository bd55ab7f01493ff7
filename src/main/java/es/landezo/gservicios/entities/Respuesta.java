/*
 * Status block each response class pairs with its payload: an int id, 0 by default, and a message,
 * null by default.
 */
package es.landezo.gservicios.entities;

public class Respuesta {
    private int id;
    private String mensaje;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }
}
