/*
 * Empty class with no fields or methods, holding no state.
 */
package es.landezo.gservicios.entities;

public class HoraController {

}
