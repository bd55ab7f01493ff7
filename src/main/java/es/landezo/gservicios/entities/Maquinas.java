/*
 * Holds one machine's matricula string, null until set; Operario points to one through its maquina
 * field.
 */
package es.landezo.gservicios.entities;

public class Maquinas {
    private String matricula;

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }
}
