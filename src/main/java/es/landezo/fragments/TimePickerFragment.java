package es.landezo.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
	public static TimePickerFragment newInstance(String hora) {
		TimePickerFragment f = new TimePickerFragment();
		
		// Supply input as an argument.
		Bundle args = new Bundle();
		args.putString("fecha", hora);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{		
		// Expects "HH:mm": hour from the first two characters and minutes from index 3 on, e.g.
		// "08:30" gives 8 and 30. A shorter or non-numeric value throws.
		String fecha = getArguments().getString("fecha");
		TimePickerDialog tpd = null;
		
		if (fecha != null && !fecha.equals("")) {
			int hour = Integer.parseInt(fecha.substring(0, 2));
			int minute = Integer.parseInt(fecha.substring(3, fecha.length()));

			// Create a new instance of TimePickerDialog and return it
			tpd = new TimePickerDialog(getActivity(), this, hour, minute, true);
			tpd.setCanceledOnTouchOutside(false);
			// Not cancelable in either branch, so the dialog closes only through its own buttons.
			this.setCancelable(false);
		} else {
			// Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			// Añadir un día a la fecha actual
			c.add(Calendar.DATE, 1);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
		
			// Create a new instance of TimePickerDialog and return it
			tpd = new TimePickerDialog(getActivity(), this, hour, minute, true);
			tpd.setCanceledOnTouchOutside(false);
			this.setCancelable(false);
		}
		
		return tpd;
	}
	
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The time is reported only when this dialog was shown under the tag "tagHora".
		if (getActivity().getSupportFragmentManager().findFragmentByTag("tagHora") != null) {
			// Pads both parts to two digits, e.g. 7 and 5 give "07:05".
			String hora = hourOfDay <=9 ? "0" + String.valueOf(hourOfDay) : String.valueOf(hourOfDay);
			String minuto = minute <= 9 ? "0" + String.valueOf(minute) : String.valueOf(minute);
			((TimePickerListener)getActivity()).onGetHora(hora + ":" + minuto);
		}
	}
	
	public interface TimePickerListener
	{
		void onGetHora(String hora);
	}
}
