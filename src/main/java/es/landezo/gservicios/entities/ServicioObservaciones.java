/*
 * Couples one Operario with free observation text; the operator is held by reference, so changes
 * to that object, such as its selection tick, show through here.
 */
package es.landezo.gservicios.entities;

public class ServicioObservaciones {
    private Operario operario;
    private String observaciones;

    public Operario getOperario() {
        return operario;
    }

    public void setOperario(Operario operario) {
        this.operario = operario;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }
}
