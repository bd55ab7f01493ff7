/*
 * Converts between dates and text in a day-first DD/MM/YYYY style and a year-first YYYY-MM-DD
 * style. The formatea methods build a fresh SimpleDateFormat on each call, in the default time
 * zone, and return an empty string for null input; fecha, fechaEng and hora just pass the current
 * instant to them. The convierte methods cut fixed character positions, choosing the layout by
 * string length where a length is checked. They fill either a Date through its 1900-based setters
 * or a GregorianCalendar through set. Nothing is cached or shared between calls.
 */
package lr.utiles;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Fecha {
	
	/**
	 * Devuelve la cadena de fecha actual en formato DD/MM/YYYY
	 * @return
	 */
	public static String fecha(){
		return formateaFecha(new Date());
	}
	
	/**
	 * Devuelve la cadena de fecha actual en formato YYYY-MM-DD usando el separador indicado
	 * @return
	 */
	public static String fechaEng(String separador){
		return formateaFechaEng(new Date(), separador);
	}
	
	/**
	 * Devuelve la cadena de hora actual en formato HH:MM
	 * @return hora formateada
	 */
	public static String hora(){
		return formateaHora(new Date());
	} 
	
	/***********************************************************************
	 * 
	 * FUNCIONES DE FORMATO A CADENA.
	 *  
	 ***********************************************************************/

	/** Fecha en formato DD/MM/YY */
	public static String formateaFechaCorta(Date fecha){
		String m_Cadena;
		SimpleDateFormat m_Formato = new SimpleDateFormat("dd/MM/yy");
		
		if(fecha != null)
			m_Cadena = m_Formato.format(fecha);
		else
			m_Cadena = "";
		return m_Cadena;
	}

	/** Fecha en formato DD/MM/YYYY */
	public static String formateaFecha(Date fecha){
		String m_Cadena;
		SimpleDateFormat m_Formato = new SimpleDateFormat("dd/MM/yyyy");
		
		if(fecha != null){
			m_Cadena = m_Formato.format(fecha);
		}else
			m_Cadena = "";
		return m_Cadena;
	}

	/** Fecha y hora en formato DD/MM/YYYY HH:MI:SS */
	public static String formateaFechaHora(Date fecha) {
		String m_Cadena;
		SimpleDateFormat m_Formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		if (fecha != null) {
			m_Cadena = m_Formato.format(fecha);
		} else
			m_Cadena = "";
		return m_Cadena;
	}

	/** Fecha en formato YYYY/MM/DD a cadena DD/MM/YYYY */
	public static String formateaFecha(String fecha) {
		String m_Cadena;
		// The string is parsed as year-first with slashes and re-emitted through
		// formateaFecha(Date); parsing is lenient by default, so an out-of-range month rolls into
		// the next year instead of failing, while unmatched text gives an empty string.
		SimpleDateFormat m_Formato = new SimpleDateFormat("yyyy/MM/dd");

		
			if (fecha != null) {
				try {
					m_Cadena = formateaFecha(m_Formato.parse(fecha));
				} catch (ParseException e) {
					m_Cadena = "";
				}
			} else
				m_Cadena = "";
			return m_Cadena;

	}

	/** Fecha INGLESA AAAA-MM-DD -en string- ... */
	public static String formateaFechaEng(Date fecha,String separador){
		String m_Cadena;
		// separador is spliced into the pattern unquoted, so "-" or "/" act as literals but a
		// letter would be read as a pattern field.
		SimpleDateFormat m_Formato = new SimpleDateFormat("yyyy" + separador + "MM" + separador + "dd");
		
		if(fecha != null)
			m_Cadena = m_Formato.format(fecha);
		else
			m_Cadena = "";
		return m_Cadena;
	}

	/** Fecha INGLESA AAAA-MM-DD -en string- ... */
	public static String formateaFechaEng(Date fecha){
		return formateaFechaEng(fecha, "-");
	}

	
	
	/** Fecha y hora en INGLES AAAA/MM/DD HH:MM */
	public static String formateaFechaHoraEng(Date fecha){
		String m_Cadena;
		SimpleDateFormat m_Formato = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		
		if(fecha != null)
			m_Cadena = m_Formato.format(fecha);
		else
			m_Cadena = "";
		return m_Cadena;
	}
	
	/** Fecha DD/MM/YY a cadena INGLESA AAAA/MM/DD */
	public static String formateaFechaEng(String fecha){
		String m_Cadena;
		SimpleDateFormat m_Formato = new SimpleDateFormat("yyyy/MM/dd");
		Date tiempo = new Date();
		
		try {
			
			// Setting day 1 first keeps the month change from overflowing: on the 31st, switching
			// to a 30-day month would otherwise roll forward before the real day is set.
			tiempo.setDate(1);
			// The input is read as DD/MM/YY; setYear counts from 1900, so adding 100 to YY gives
			// 2000 plus YY.
			tiempo.setYear(Integer.parseInt(fecha.substring(6,8)) + 100);
			tiempo.setMonth(Integer.parseInt(fecha.substring(3,5)) - 1);
			tiempo.setDate(Integer.parseInt(fecha.substring(0,2)));
	
			if(fecha != null)
				m_Cadena = m_Formato.format(tiempo);
			else
				m_Cadena = "";
			
		} catch (Exception e) {
			// Null, short or non-numeric input ends here as a caught exception and returns an
			// empty string.
			m_Cadena = "";
		}
		
		return m_Cadena;
	}

	
	/** Hora en formato corto 24 horas (HH:MM) sin segundos*/
	public static String formateaHora(Date fecha){
		String tiempo;
		SimpleDateFormat m_Formato = new SimpleDateFormat("HH:mm");
		
		if(fecha != null){
			try {
				tiempo = m_Formato.format(fecha);
			} catch (IllegalArgumentException ex) {
				tiempo = "";
			}
		}else
			tiempo = "";
		return tiempo;
	}

	/** Fecha hora en formato largo (HH:MM:SS) */
	public static String formateaHoraLarga(Date fecha){
		String tiempo;
		SimpleDateFormat m_Formato = new SimpleDateFormat("HH:mm:ss");
		
		if(fecha != null){
			try {
				tiempo = m_Formato.format(fecha);
			} catch (IllegalArgumentException ex) {
				tiempo = "";
			}
		}else
			tiempo = "";
		return tiempo;
	}
	
	public static String extraeFecha(String tiempo)
	{
		tiempo = tiempo.trim();
		String fecha = "";
		int iPos = tiempo.indexOf(" ");
		
		// Trimming first means a found space is never at position 0, so text with no inner space
		// gives an empty string; null input throws.
		if(iPos > 0)
			fecha = tiempo.substring(0,iPos);
		
		return fecha;
	}
	
	public static String extraeHora(String tiempo)
	{
		tiempo = tiempo.trim();
		String hora = "";
		int iPos = tiempo.indexOf(" ");
		
		// Everything after the first space is returned, so "dd/MM/yyyy HH:mm" yields "HH:mm", and
		// any extra inner spaces stay at the start of the result.
		if(iPos > 0)
			hora = tiempo.substring(iPos + 1);
		
		return hora;
	}
	
	
	

	
	
	/***********************************************************************
	 * 
	 * FUNCIONES DE CONVERSION STRING A DATE, CALENDAR, ..
	 * 
	 ***********************************************************************/
	/** Fecha en formato DD/MM/AAAA */
	public static Date convierteFecha(String fecha) {

		// Built from the current instant, so the returned Date keeps the current time of day.
		Date tiempo = new Date();
		int dia;
		int mes;
		int anyo;

		// A length of 8 means DD/MM/YY and 10 means DD/MM/YYYY, but both branches read only the
		// last two year digits, so after adding 100 the year is always 2000 plus those digits.
		// parseInt runs outside the try, so non-numeric parts throw to the caller.
		if (fecha.length() == 8) {
			dia = Integer.parseInt(fecha.substring(0, 2));
			mes = Integer.parseInt(fecha.substring(3, 5)) - 1;
			anyo = Integer.parseInt(fecha.substring(6)) + 100;
		} else if (fecha.length() == 10) {
			dia = Integer.parseInt(fecha.substring(0, 2));
			mes = Integer.parseInt(fecha.substring(3, 5)) - 1;
			anyo = Integer.parseInt(fecha.substring(8)) + 100;
		} else
			return null;

		try {
			// Day 1 goes first so the current day cannot push the new month over; the setters are
			// lenient, so a day such as 32 rolls into the next month instead of reaching the
			// catch.
			tiempo.setDate(1);
			tiempo.setYear(anyo);
			tiempo.setMonth(mes);
			tiempo.setDate(dia);

		} catch (Exception e) {
			tiempo = null;
		}

		return tiempo;
	}

	/** Fecha en formato INGLES AAAA-MM-DD. Se convierte a objeto Date. */
	public static Date convierteFechaEng(String fecha) {

		Date tiempo = new Date();
		int dia;
		int mes;
		int anyo;

		// 8 characters are read as YY-MM-DD and 10 as YYYY-MM-DD; only two year digits are used in
		// both cases, plus 100 for the 1900 base.
		if (fecha.length() == 8) {
			anyo = Integer.parseInt(fecha.substring(0, 2)) + 100;
			mes = Integer.parseInt(fecha.substring(3, 5)) - 1;
			dia = Integer.parseInt(fecha.substring(6));
		} else if (fecha.length() == 10) {
			anyo = Integer.parseInt(fecha.substring(2, 4)) + 100;
			mes = Integer.parseInt(fecha.substring(5, 7)) - 1;
			dia = Integer.parseInt(fecha.substring(8));
		} else
			return null;

		try {
			tiempo.setDate(1);
			tiempo.setYear(anyo);
			tiempo.setMonth(mes);
			tiempo.setDate(dia);

		} catch (Exception e) {
			tiempo = null;
		}

		return tiempo;
	}

	
	/** Fecha normal en formato DD/MM/AAAA a objeto gregorian calendar */
	public static GregorianCalendar convierteFechaCalendar(String fecha) {

		GregorianCalendar tiempo = new GregorianCalendar();
		int dia;
		int mes;
		int anyo;

		// Calendar takes real years, so the 8-character form adds 2000 to YY and the 10-character
		// form reads all four digits; months stay zero-based, hence the minus 1.
		if (fecha.length() == 8) {
			dia = Integer.parseInt(fecha.substring(0, 2));
			mes = Integer.parseInt(fecha.substring(3, 5)) - 1;
			anyo = Integer.parseInt(fecha.substring(6)) + 2000;
		} else if (fecha.length() == 10) {
			dia = Integer.parseInt(fecha.substring(0, 2));
			mes = Integer.parseInt(fecha.substring(3, 5)) - 1;
			anyo = Integer.parseInt(fecha.substring(6));
		} else
			return null;

		try {
			// set keeps the time of day and milliseconds from creation, and a lenient calendar
			// accepts out-of-range values here, resolving them only when a field is read, so they
			// do not reach the catch.
			tiempo.set(anyo, mes, dia);
		} catch (Exception e) {
			tiempo = null;
		}

		return tiempo;
	}
	
	
	/** Fecha en formato ingles AAAA-MM-DD a objeto gregorian calendar */
	public static GregorianCalendar convierteFechaEngCalendar(String fecha) {

		GregorianCalendar tiempo = new GregorianCalendar();
		int dia;
		int mes;
		int anyo;

		if (fecha.length() == 8) {
			anyo = Integer.parseInt(fecha.substring(0, 2)) + 2000;
			mes = Integer.parseInt(fecha.substring(3, 5)) - 1;
			dia = Integer.parseInt(fecha.substring(6));
		} else if (fecha.length() == 10) {
			anyo = Integer.parseInt(fecha.substring(0, 4));
			mes = Integer.parseInt(fecha.substring(5, 7)) - 1;
			dia = Integer.parseInt(fecha.substring(8));
		} else
			return null;

		try {
			tiempo.set(anyo, mes, dia);
		} catch (Exception e) {
			tiempo = null;
		}

		return tiempo;
	}

	/** Fecha normal con hora en formato DD/MM/AAAA HH:MM:SS a objeto gregorian calendar */
	public static GregorianCalendar convierteFechaHoraCalendar(String fecha) {

		GregorianCalendar tiempo = new GregorianCalendar();
		int dia, mes, anyo, hora, minuto, segundo;

		// There is no length check: fields sit at fixed offsets as in "dd/MM/yyyy HH:mm:ss", and
		// shorter input throws StringIndexOutOfBoundsException from outside the try.
		dia = Integer.parseInt(fecha.substring(0, 2)); 
		mes =  Integer.parseInt(fecha.substring(3, 5)) - 1;
		anyo = Integer.parseInt(fecha.substring(6, 10));

		hora = Integer.parseInt(fecha.substring(11, 13));
		minuto = Integer.parseInt(fecha.substring(14, 16));
		segundo = Integer.parseInt(fecha.substring(17, 19));


		try {
			// This overload leaves milliseconds at their creation-time value, so two calendars
			// built from the same text can differ by under a second.
			tiempo.set(anyo, mes, dia, hora, minuto, segundo);
		} catch (Exception e) {
			tiempo = null;
		}

		return tiempo;
	}
	
	/** Fecha formato inglés con hora en formato AAAA-MM-DD HH:MM:SS a objeto gregorian calendar */
	public static GregorianCalendar convierteFechaHoraEngCalendar(String fecha) {

		GregorianCalendar tiempo = new GregorianCalendar();
		int dia, mes, anyo, hora, minuto, segundo;
		
		// Uses the same fixed offsets but year-first, for "yyyy-MM-dd HH:mm:ss"; separator
		// positions are never read.
		anyo = Integer.parseInt(fecha.substring(0, 4)); 
		mes =  Integer.parseInt(fecha.substring(5, 7)) - 1;
		dia = Integer.parseInt(fecha.substring(8, 10));

		hora = Integer.parseInt(fecha.substring(11, 13));
		minuto = Integer.parseInt(fecha.substring(14, 16));
		segundo = Integer.parseInt(fecha.substring(17, 19));


		try {
			tiempo.set(anyo, mes, dia, hora, minuto, segundo);
		} catch (Exception e) {
			tiempo = null;
		}

		return tiempo;
	}


	/*************************************************************
	 *                                                           *
	 *      METODOS EXTRA                                        *
	 *                                                           *
	 ************************************************************/

	public static String getFechaHoraFromCalendar(Calendar fecha) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Taking the given calendar makes the text follow that calendar's time zone rather than
		// the default one; a null calendar throws.
		sdf.setCalendar(fecha);
		return sdf.format(fecha.getTime());
	}
	
	


}
