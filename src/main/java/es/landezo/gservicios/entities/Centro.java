/*
 * Plain data holder that pairs a numeric centro with an almacen string, each with a getter and a
 * setter.
 */
package es.landezo.gservicios.entities;

public class Centro {
    private int centro;
    private String almacen;

    public int getCentro() {
        return centro;
    }

    public void setCentro(int centro) {
        this.centro = centro;
    }

    public String getAlmacen() {
        return almacen;
    }

    public void setAlmacen(String almacen) {
        this.almacen = almacen;
    }
}
