/*
 * Data holder for a team: a String identifier, a description and its list of Operario members. The
 * list is stored and returned as given, without a copy, so callers share it, and it stays null
 * until set.
 */
package es.landezo.gservicios.entities;

import java.util.List;

public class Equipo {
    private String idEquipo;
    private String descripcion;
    private List<Operario> operarios;

    public String getIdEquipo() {
        return idEquipo;
    }

    public void setIdEquipo(String idEquipo) {
        this.idEquipo = idEquipo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public List<Operario> getOperarios() {
        return operarios;
    }

    public void setOperarios(List<Operario> operarios) {
        this.operarios = operarios;
    }
}
