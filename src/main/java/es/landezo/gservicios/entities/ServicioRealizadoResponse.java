package es.landezo.gservicios.entities;

/**
 * Esta clase está creada para recibir los datos que me envía el servicio al generar una nueva
 * actuación añadiendo el id del servicio realizado.
 */
public class ServicioRealizadoResponse {

    /**
     * The id arrives as a String, not an int. Parse it before using it where an int id is
     * expected.
     */
    private String serviciorealizado;
    private Respuesta respuesta;


    public String getServiciorealizado() {
        return serviciorealizado;
    }

    public void setServiciorealizado(String serviciorealizado) {
        this.serviciorealizado = serviciorealizado;
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }
}
