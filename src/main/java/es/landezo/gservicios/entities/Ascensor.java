/*
 * Holds one lift's data: its id, RAE code, cabin phone, location, and its administrator as both an
 * id and a name. Getters and setters only; nothing is validated or derived.
 */
package es.landezo.gservicios.entities;

public class Ascensor {
    private int idAscensor;
    private String rae;
    private String telefonocabina;
    private String ubicacion;
    /**
     * The administrator id and name are set separately, and nothing here keeps them consistent.
     */
    private int idAdministrador;
    private String administrador;

    public int getIdAscensor() {
        return idAscensor;
    }

    public void setIdAscensor(int idAscensor) {
        this.idAscensor = idAscensor;
    }

    public String getRae() {
        return rae;
    }

    public void setRae(String rae) {
        this.rae = rae;
    }

    public String getTelefonocabina() {
        return telefonocabina;
    }

    public void setTelefonocabina(String telefonocabina) {
        this.telefonocabina = telefonocabina;
    }

    public String getUbicacion() {
        return ubicacion;
    }

    public void setUbicacion(String ubicacion) {
        this.ubicacion = ubicacion;
    }

    public int getIdAdministrador() {
        return idAdministrador;
    }

    public void setIdAdministrador(int idAdministrador) {
        this.idAdministrador = idAdministrador;
    }

    public String getAdministrador() {
        return administrador;
    }

    public void setAdministrador(String administrador) {
        this.administrador = administrador;
    }
}
