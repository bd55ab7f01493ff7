/*
 * Holds a version string, a versionDesarrollo string and a Respuesta in a mutable bean; all three
 * are null until set, and nothing here compares or parses the version text.
 */
package es.landezo.gservicios.entities;

public class VersionResponse {

    private String version;
    private String versionDesarrollo;
    private Respuesta respuesta;


    public String getVersion() {
        return version;
    }

    public Respuesta getRespuesta() {
        return respuesta;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRespuesta(Respuesta respuesta) {
        this.respuesta = respuesta;
    }

    public String getVersionDesarrollo() {
        return versionDesarrollo;
    }

    public void setVersionDesarrollo(String versionDesarrollo) {
        this.versionDesarrollo = versionDesarrollo;
    }
}
