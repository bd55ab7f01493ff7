package es.landezo.gservicios.entities;

/**
 * A line saved in the current warehouse movement. Built on the device, never read from JSON.
 */
public class LineaAlmacen {
    private Tarifa tarifa;
    private double unidades;
    private String serie;
    private double total;

    public Tarifa getTarifa() {
        return tarifa;
    }

    public void setTarifa(Tarifa tarifa) {
        this.tarifa = tarifa;
    }

    public double getUnidades() {
        return unidades;
    }

    public void setUnidades(double unidades) {
        this.unidades = unidades;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
