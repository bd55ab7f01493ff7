/*
 * Pairs the Respuesta status with the Cliente list; a missing list stays null rather than empty,
 * since nothing here creates one.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class ListaClientesResponse {
    private Respuesta respuesta;
    private List<Cliente> clientes;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public List<Cliente> getClientes() {
        return clientes;
    }

    public void setClientes(List<Cliente> clientes) {
        this.clientes = clientes;
    }
}
