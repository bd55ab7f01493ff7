/*
 * Result of a clock-in call, holding a Respuesta and a PersonaReducido.
 */
package es.landezo.gservicios.entities;

public class RespuestaFichaje {
    private Respuesta respuesta;
    private PersonaReducido personaReducido;

    /**
     * Both parts start as new empty objects, so the getters return non-null values unless a setter
     * later stores null.
     */
    public RespuestaFichaje()
    {
        this.respuesta = new Respuesta();
        this.personaReducido = new PersonaReducido();
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public PersonaReducido getPersonaReducido() {
        return personaReducido;
    }

    public void setPersonaReducido(PersonaReducido personaReducido) {
        this.personaReducido = personaReducido;
    }
}
