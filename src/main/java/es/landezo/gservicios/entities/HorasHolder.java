/*
 * Plain holder of two public TextViews for start and end hours.
 */
package es.landezo.gservicios.entities;

import android.widget.TextView;

public class HorasHolder {
    public TextView horaInicio;
    public TextView horaFin;
}
