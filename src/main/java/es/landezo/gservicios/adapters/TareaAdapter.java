/*
 * Builds the rows of a task list. Each row shows the appointment time, the client's name, town,
 * phone and address, the assigned operator's name and a pending-signature icon. Each field is
 * reached through task, service, client and person, so every task shown needs that whole chain.
 * The pendiente value given at construction decides whether operator names can appear at all. Rows
 * are recycled through a holder in the view's tag, so each visibility and colour is set on both
 * sides of every choice to clear what a previous row left behind.
 */
package es.landezo.gservicios.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.landezo.gservicios.R;
import es.landezo.gservicios.entities.Tarea;

import java.util.List;

public class TareaAdapter extends BaseAdapter {
    private final Context context;
    private final List<Tarea> tareas;
    /**
     * Only the value 1 enables the operator line; any other value hides it on every row.
     */
    private int pendiente;

    public TareaAdapter(Context context, List<Tarea> tareas, int pendiente) {
        this.context = context;
        this.tareas = tareas;
        this.pendiente = pendiente;
    }

    @Override
    public int getCount() {
        return (tareas != null) ? tareas.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return tareas.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Uses the task id, so each id stays tied to its task rather than to a position.
        return tareas.get(pos).getIdTarea();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        TareaHolder holder;
        if (convertView == null) {
            // Create or inflate the View for the row type
            LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.listtareas, parent, false);
            holder = new TareaHolder();
            holder.horaCita = convertView.findViewById(R.id.horaCita);
            holder.nombrePersona = convertView.findViewById(R.id.nombrePersona);
            holder.poblacionPersona = convertView.findViewById(R.id.poblacionPersona);
            holder.telefonoPersona = convertView.findViewById(R.id.telefonoPersona);
            holder.direccionPersona = convertView.findViewById(R.id.direccionPersona);
            holder.agentePersona = convertView.findViewById(R.id.agentePersona);
            holder.pendienteFirma = convertView.findViewById(R.id.pendienteFirma);
            convertView.setTag(holder);
        } else {
            holder = (TareaHolder) convertView.getTag();
        }

        // A missing or empty address hides the address line instead of leaving a blank gap in the
        // row.
        if (tareas.get(pos).getServicio().getCliente().getPersona().getDireccion() == null
                || tareas.get(pos).getServicio().getCliente().getPersona().getDireccion().isEmpty()) {
            holder.direccionPersona.setVisibility(View.GONE);
        } else {
            holder.direccionPersona.setVisibility(View.VISIBLE);
        }

        holder.nombrePersona.setText(
                tareas.get(pos).getServicio().getCliente().getPersona().getDenominacionSocial());
        holder.poblacionPersona.setText(tareas.get(pos).getServicio().getCliente().getPersona().getPoblacion());
        holder.horaCita.setText(tareas.get(pos).getHoraCita());
        holder.telefonoPersona.setText(tareas.get(pos).getServicio().getCliente().getPersona().getTelefono());

        // The text is set even when the line is hidden, so the view stays consistent if it is
        // shown again.
        holder.direccionPersona.setText(
                tareas.get(pos).getServicio().getCliente().getPersona().getDireccion());

        // Pendiente y tiene operario?
        if (pendiente == 1) {
            // The operator line needs both pendiente equal to 1 and an assigned operator;
            // otherwise it is hidden.
            if (tareas.get(pos).getOperario() != null) {
                holder.agentePersona.setVisibility(View.VISIBLE);
                holder.agentePersona.setText(tareas.get(pos).getOperario().getPersona().getDenominacionSocial());
            } else holder.agentePersona.setVisibility(View.GONE);
        } else holder.agentePersona.setVisibility(View.GONE);

        // Colorear las horas de acuerdo al tipo de tarea:
        // Averia -> rojo, Revision -> verde, Presupuesto -> amarillo
        if (tareas.get(pos).getAveria() == 1) {
            // The checks run in order, so a task flagged as both breakdown and revision shows the
            // breakdown colour.
            holder.horaCita.setBackgroundColor(Color.parseColor("#F34242"));
        } else if (tareas.get(pos).getRevision() == 1) {
            holder.horaCita.setBackgroundColor(Color.parseColor("#3CB371"));
        } else if (tareas.get(pos).getPresupuesto() == 1) {
            holder.horaCita.setBackgroundColor(Color.parseColor("#E8B21E"));
        } else {
            // A task with none of the three flags gets a transparent time cell, which clears any
            // colour from a recycled row.
            holder.horaCita.setBackgroundColor(Color.TRANSPARENT);
        }

        // Si está pendiente de Firma.
        if (tareas.get(pos).getPendienteFirma() == 1) {
            // This runs after the type colouring, so a task pending signature always shows a black
            // time cell whatever its type. With averia 1 and pendienteFirma 1, the cell ends
            // black.
            holder.pendienteFirma.setVisibility(View.VISIBLE);
            holder.horaCita.setBackgroundColor(Color.BLACK);

        } else {
            holder.pendienteFirma.setVisibility(View.GONE);
        }

        // The row background shades even positions on its own, separately from the time-cell
        // colour set above.
        if (pos % 2 == 0) {
            convertView.setBackgroundColor(Color.parseColor("#D3D3D3"));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    static class TareaHolder {
        TextView horaCita;
        TextView nombrePersona;
        TextView poblacionPersona;
        TextView telefonoPersona;
        TextView direccionPersona;
        TextView agentePersona;
        ImageView pendienteFirma;
    }
}
