/*
 * Mutable record of one operator, with nested Persona and Maquinas objects held by reference, so a
 * getter hands back the same object that any holder such as ServicioObservaciones can change.
 * Numeric fields default to 0 and object fields to null until a setter runs.
 */
package es.landezo.gservicios.entities;

/**
 * idEmpresa holds the application mode. seleccionado is the device's tick state.
 */
public class Operario {
    private int idoperario;
    /**
     * Null until set; contact details such as phone numbers are read through this Persona.
     */
    private Persona persona;
    private String idEmpresa;
    private int encargado;
    private int idGremio;
    private int ittTime;
    /**
     * The only link to a machine; null when no Maquinas was set.
     */
    private Maquinas maquina;
    private boolean seleccionado;

    public int getIdoperario() {
        return idoperario;
    }

    public void setIdoperario(int idoperario) {
        this.idoperario = idoperario;
    }

    public Persona getPersona() {
        return persona;
    }

    public void setPersona(Persona persona) {
        this.persona = persona;
    }

    public String getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(String idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public int getEncargado() {
        return encargado;
    }

    public void setEncargado(int encargado) {
        this.encargado = encargado;
    }

    public int getIdGremio() {
        return idGremio;
    }

    public void setIdGremio(int idGremio) {
        this.idGremio = idGremio;
    }

    public int getIttTime() {
        return ittTime;
    }

    public void setIttTime(int ittTime) {
        this.ittTime = ittTime;
    }

    public Maquinas getMaquina() {
        return maquina;
    }

    public void setMaquina(Maquinas maquina) {
        this.maquina = maquina;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }
}
