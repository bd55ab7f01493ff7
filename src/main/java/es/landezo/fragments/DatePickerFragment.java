/*
 * Shows a date picker that starts either from a dd/MM/yyyy string given to newInstance or, when
 * that string is null or empty, from a date taken from the current calendar. The chosen date goes
 * to the host activity, which must implement DatePickerListener, as both yyyy/MM/dd and dd/MM/yyyy
 * text. This happens only while the activity's fragment manager holds a fragment under one of four
 * known tags. Both branches block dismissal by the back key and outside touches.
 */
package es.landezo.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	
	public static DatePickerFragment newInstance(String fecha) {
		DatePickerFragment frag = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putString("fecha", fecha);
		frag.setArguments(args);
		return frag;
	}
	
	public static DatePickerFragment newInstance() {
		DatePickerFragment frag = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putString("fecha", "");
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String fecha = getArguments().getString("fecha");

		if (fecha==null || fecha.equals("")) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, 1);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year, month, day-1);
			dpd.setCanceledOnTouchOutside(false);
			setCancelable(false);
			return dpd;	
		} else {
			// Expects dd/MM/yyyy: characters 0-1 are the day, 3-4 the month and 6 onward the year.
			// Subtracting 1 turns the 1-12 month into the picker's zero-based month. Other shapes
			// throw NumberFormatException or StringIndexOutOfBoundsException.
			int year = Integer.parseInt(fecha.substring(6, fecha.length()));
			int month = Integer.parseInt(fecha.substring(3, 5));
			int day = Integer.parseInt(fecha.substring(0, 2));

			// Create a new instance of DatePickerDialog and return it
			DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year, month-1, day);
			dpd.setCanceledOnTouchOutside(false);
			setCancelable(false);
			return dpd;
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		FragmentManager fm= getActivity().getSupportFragmentManager();
		// Nothing is reported unless a fragment registered under one of these tags exists in the
		// activity's manager.
		if (fm.findFragmentByTag("tagFecha")!=null ||
				fm.findFragmentByTag("fechaInicio") != null ||
				fm.findFragmentByTag("fechaFin") != null ||
				fm.findFragmentByTag("fechaVcto") != null) {
			DatePickerListener listener = (DatePickerListener) getActivity();
			Calendar c = new GregorianCalendar(year, month, day);
			String sDay=String.valueOf(day), sMonth;
			if (day <= 9) sDay = "0" + String.valueOf(day);
			// The picker's month is zero-based, so month < 9 means display months 1-9, which get a
			// leading zero; for example month 8 becomes "09" and month 9 becomes "10".
			if (month < 9) {
				sMonth = "0" + String.valueOf(month+1);
			} else {
				sMonth= String.valueOf(month+1);
			}

			listener.onGetFecha(year + "/" + sMonth + "/" + sDay, sDay + "/" + sMonth + "/" + year);
		}
	}
	
	public interface DatePickerListener{
        public void onGetFecha(String fecha, String fechaVisualizar);
    }
}
