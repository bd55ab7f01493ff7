package es.landezo.gservicios.entities;

/**
 * Nothing reads an actuación's fields; the JSON keys are ignored.
 */
public class Actuacion {
}
