/*
 * Holds the method-name constants passed to EjecucionAsyncTask.
 */
package es.landezo.gservicios.entities;

public class Metodos {

    // Fichaje
    public static final String GRABA_FICHAJE = "grabafichaje";

}
