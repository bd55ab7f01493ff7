/*
 * Pairs the Respuesta status with a list of Maquinas entries, each only a matricula string; both
 * fields stay null until set.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class MaquinasResponse {
    private Respuesta respuesta;
    private List<Maquinas> maquinas;

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public List<Maquinas> getMaquinas() {
        return maquinas;
    }

    public void setMaquinas(List<Maquinas> maquinas) {
        this.maquinas = maquinas;
    }
}
