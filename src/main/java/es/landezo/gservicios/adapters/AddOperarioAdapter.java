/*
 * Binds a list of Operario entries to rows that each hold one checkbox, labelled with the person's
 * denominación social. Each checkbox is kept in step with its entry's seleccionado flag, so ticks
 * go straight into the list the caller passed in. getView reuses recycled rows through a holder
 * stored in the view tag, rebinds the listener, then sets the checked state from the model.
 */
package es.landezo.gservicios.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import es.landezo.gservicios.R;
import es.landezo.gservicios.entities.Operario;

import java.util.List;

public class AddOperarioAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's own list; selection changes are written into its elements and are visible to
     * anyone holding it.
     */
    private List<Operario> operarios;

    public AddOperarioAdapter(Context context, List<Operario> operarios) {
        this.context = context;
        this.operarios = operarios;
    }

    @Override
    public int getCount() {
        if (operarios != null)
            return operarios.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        return operarios.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    private class OperarioHolder {
        CheckBox operario;

    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final OperarioHolder holder;

        if (view == null) {
            view = li.inflate(R.layout.list_add_tarea_operario, parent, false);
            holder = new OperarioHolder();

            holder.operario = view.findViewById(R.id.checkOperario);
            view.setTag(holder);
        } else {
            holder = (OperarioHolder) view.getTag();
        }

        // The listener is replaced on every bind and before setChecked, so a recycled row never
        // keeps a listener for its old position; setChecked then fires it, writing the same value
        // back.
        holder.operario.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                operarios.get(position).setSeleccionado(holder.operario.isChecked());
            }
        });

        if (operarios.get(position).isSeleccionado()) {
            holder.operario.setChecked(true);
        } else {
            holder.operario.setChecked(false);
        }

        // A single operario is always selected
        if (operarios.size() == 1) {
            // The listener is already attached, so forcing the tick here also sets seleccionado to
            // true on the lone entry.
            holder.operario.setChecked(true);
        }

        holder.operario.setText(operarios.get(position).getPersona().getDenominacionSocial());

        // Even positions get a fixed color and odd ones transparent (0 and 2 colored, 1 not);
        // setting both cases stops a recycled row keeping the other stripe.
        if (position % 2 == 0) {
            view.setBackgroundColor(Color.parseColor("#D3D3D3"));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }


        return view;
    }
}
