package es.landezo.gservicios.entities;

/**
 * One row of the versions list, built on the device from VersionResponse.
 */
public class Version {
    private String titulo;
    private String version;

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
