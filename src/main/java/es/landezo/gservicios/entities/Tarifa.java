/*
 * Rate catalogue entry: LineaAlmacen holds one by reference, while LineaParte copies the matching
 * id, description, amount and type into its own fields. Price and stock are doubles, so fractional
 * stock and prices are allowed and sums of them carry binary rounding.
 */
package es.landezo.gservicios.entities;

public class Tarifa {
    private int idTarifa;
    private String codigo;
    private String descripcion;
    /**
     * Spelled tipotarifa, so its accessors are getTipotarifa and setTipotarifa, unlike
     * getTipoTarifa on LineaParte; code copying between the two must use each class's own name.
     */
    private int tipotarifa;
    private int gremio;
    private double importe;
    private int tipoControl;
    /**
     * Barcode text; null when the entry has none set.
     */
    private String codBarras;
    private double stock;

    public int getIdTarifa() {
        return idTarifa;
    }

    public void setIdTarifa(int idTarifa) {
        this.idTarifa = idTarifa;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getTipotarifa() {
        return tipotarifa;
    }

    public void setTipotarifa(int tipotarifa) {
        this.tipotarifa = tipotarifa;
    }

    public int getGremio() {
        return gremio;
    }

    public void setGremio(int gremio) {
        this.gremio = gremio;
    }

    public double getImporte() {
        return importe;
    }

    public void setImporte(double importe) {
        this.importe = importe;
    }

    public int getTipoControl() {
        return tipoControl;
    }

    public void setTipoControl(int tipoControl) {
        this.tipoControl = tipoControl;
    }

    public String getCodBarras() {
        return codBarras;
    }

    public void setCodBarras(String codBarras) {
        this.codBarras = codBarras;
    }

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }
}
