/*
 * Describes one line of a work report: its id, line type, tariff, start and end times and a unit
 * count. Accessors only; no value is derived here, so the units are not computed from the two
 * times.
 */
package es.landezo.gservicios.entities;

import java.util.Date;

public class Linea {
    private int idlinea;
    private int tipoLinea;
    private Tarifa tarifa;
    /**
     * The Date objects are returned and stored by reference, so a caller that changes one changes
     * this line too.
     */
    private Date horaInicio;
    private Date horaFinal;
    /**
     * A double, so fractional amounts such as 1.5 are kept.
     */
    private double unidades;

    public int getIdlinea() {
        return idlinea;
    }

    public void setIdlinea(int idlinea) {
        this.idlinea = idlinea;
    }

    public int getTipoLinea() {
        return tipoLinea;
    }

    public void setTipoLinea(int tipoLinea) {
        this.tipoLinea = tipoLinea;
    }

    public Tarifa getTarifa() {
        return tarifa;
    }

    public void setTarifa(Tarifa tarifa) {
        this.tarifa = tarifa;
    }

    public Date getHoraInicio() {
        return horaInicio;
    }

    public void setHoraInicio(Date horaInicio) {
        this.horaInicio = horaInicio;
    }

    public Date getHoraFinal() {
        return horaFinal;
    }

    public void setHoraFinal(Date horaFinal) {
        this.horaFinal = horaFinal;
    }

    public double getUnidades() {
        return unidades;
    }

    public void setUnidades(double unidades) {
        this.unidades = unidades;
    }
}
