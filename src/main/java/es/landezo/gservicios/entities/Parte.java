package es.landezo.gservicios.entities;

import java.util.List;

/**
 * Holds a work report: its id, lines, remarks and money amounts (total, VAT base, VAT amount,
 * exempt part and amount collected). The amounts are stored as given, and nothing checks that the
 * total matches base plus VAT plus exempt.
 */
public class Parte {
    private int idparte;
    private List<Linea> linea;
    private String observaciones;
    /**
     * Total, CuotaIva and Exento are capitalised, so their setters can assign them without
     * "this."; the lower-case parameters don't shadow them.
     */
    private double Total;
    private double baseIva;
    private double CuotaIva;
    private double Exento;
    /**
     * Recorded apart from Total, with no check that it is at most the total.
     */
    private double importeCobrado;

    public int getIdparte() {
        return idparte;
    }

    public void setIdparte(int idparte) {
        this.idparte = idparte;
    }

    public List<Linea> getLinea() {
        return linea;
    }

    public void setLinea(List<Linea> linea) {
        this.linea = linea;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public double getTotal() {
        return Total;
    }

    public void setTotal(double total) {
        Total = total;
    }

    public double getBaseIva() {
        return baseIva;
    }

    public void setBaseIva(double baseIva) {
        this.baseIva = baseIva;
    }

    public double getCuotaIva() {
        return CuotaIva;
    }

    public void setCuotaIva(double cuotaIva) {
        CuotaIva = cuotaIva;
    }

    public double getExento() {
        return Exento;
    }

    public void setExento(double exento) {
        Exento = exento;
    }

    public double getImporteCobrado() {
        return importeCobrado;
    }

    public void setImporteCobrado(double importeCobrado) {
        this.importeCobrado = importeCobrado;
    }
}
