/*
 * Pairs the logged-in Operario with a Respuesta; the accessors store and return both unchanged, so
 * either may be null.
 */
package es.landezo.gservicios.entities;

public class LoginResponse {
    private Operario operario;
    private Respuesta respuesta;

    public Operario getOperario() {
        return operario;
    }

    public void setOperario(Operario operario) {
        this.operario = operario;
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }
}
