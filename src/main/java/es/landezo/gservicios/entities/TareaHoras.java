/*
 * One time entry of a task: entry and exit times are kept as strings, so their format is neither
 * parsed nor checked here.
 */
package es.landezo.gservicios.entities;

public class TareaHoras {
    private String horaEntrada;
    private String horaSalida;
    /**
     * An int that defaults to 0 when never set.
     */
    private int tipoHora;

    public String getHoraEntrada() {
        return horaEntrada;
    }

    public void setHoraEntrada(String horaEntrada) {
        this.horaEntrada = horaEntrada;
    }

    public String getHoraSalida() {
        return horaSalida;
    }

    public void setHoraSalida(String horaSalida) {
        this.horaSalida = horaSalida;
    }

    public int getTipoHora() {
        return tipoHora;
    }

    public void setTipoHora(int tipoHora) {
        this.tipoHora = tipoHora;
    }
}
