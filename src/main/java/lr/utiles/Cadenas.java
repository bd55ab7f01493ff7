/*
 * String helpers for fixed-width padding, truncating number formatting and building SQL literals.
 * The padding methods over-pad and then cut to the exact width, so one path both pads and
 * truncates. The SQL methods escape their input and then hand off to Quoted, and SQLQuotedNull
 * turns null or empty input into the bare NULL keyword.
 */
package lr.utiles;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Cadenas {


	/**
	 * Returns c joined rep times, so repeat("ab", 3) gives "ababab"; a null c gives null, and a
	 * rep of 0 or less gives an empty string.
	 */
	public static String repeat(String c, int rep) {
		String strRet = "";
		if (c == null) {
			strRet = null;
		} else {
			if (rep > 0)
				for (int i = 1; i <= rep; i++)
					strRet += c;
		}

		return strRet;
	}

	/** Ajusta la cadena a un tamaño fijo rellenando con espacios o recortando. */
	public static String tamanoFijo(String cadena, int tamano, boolean anexarDerecha) {
		String cadenaRetornada = cadena;

		if (cadenaRetornada.length() < tamano) {
			// Right-padding appends a full tamano spaces and lets the cut below trim the excess:
			// "ab" at 5 becomes 7 characters, then "ab   ". A null cadena throws on length().
			if (anexarDerecha)
				cadenaRetornada += repeat(" ", tamano);
			else
				cadenaRetornada = repeat(" ", tamano - cadenaRetornada.length()) + cadenaRetornada;
		}

		// This cut also handles input that was already too long: right alignment keeps the first
		// tamano characters, left alignment keeps the last.
		if (cadenaRetornada.length() != tamano) {
			if (anexarDerecha)
				cadenaRetornada = cadenaRetornada.substring(0, tamano);
			else
				cadenaRetornada = cadenaRetornada.substring(cadenaRetornada.length() - tamano);
		}

		return cadenaRetornada;
	}

	/** Ajusta el número a un tamaño fijo rellenando con ceros a la izquierda. */
	public static String tamanoFijoNumero(String numero, int tamano) {
		String cadenaRetornada = numero;

		if (cadenaRetornada.length() < tamano) {
			// "42" at 5 becomes "0000042" and then its last 5 characters, "00042"; a longer input
			// such as "1234567" keeps only its rightmost digits, "34567".
			cadenaRetornada = repeat("0", tamano) + cadenaRetornada;
		}

		if (cadenaRetornada.length() != tamano) {
			cadenaRetornada = cadenaRetornada.substring(cadenaRetornada.length() - tamano);
		}

		return cadenaRetornada;
	}

	/**
	 * Formatea un double a una cadena.
	 * 
	 * @param fNumero
	 *            numero que se quiere formatear
	 * @param iTamDec
	 *            tamaño de decimales que debe tener la parte decimal
	 * 
	 * @return numero formateado
	 */
	public static String FormateaNumero(double fNumero, int iTamDec) {
		String cadenaFormato = "";
		DecimalFormat formato;
		DecimalFormatSymbols symbols;

		symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');

		// Obtiene el formato del numero
		if (iTamDec > 0)
			cadenaFormato = "####################0." + repeat("0", iTamDec);
		else
			cadenaFormato = "####################0";

		// Formatea el numero
		formato = new DecimalFormat(cadenaFormato, symbols);
		// DOWN truncates toward zero instead of rounding: 3.789 with 2 decimals gives "3.78" and
		// -3.789 gives "-3.78", always with a point as separator and no grouping.
		formato.setRoundingMode(RoundingMode.DOWN);

		cadenaFormato = formato.format(fNumero);

		return cadenaFormato;
	}

	/** Comillas simples */
	public static String Quoted(String valor) {
		if (valor == null)
			valor = "";
		return "'" + valor + "'";
	}

	public static String Quoted(String valor, int max) {
		if (valor == null)
			valor = "";

		if (max <= 0)
			max = valor.length();

		// A max of 0 or less means no limit, so this branch is reached only when valor is empty;
		// "abcdef" with max 3 gives "'abc'".
		if (max <= 0)
			return "''";
		else if (max > valor.length())
			return "'" + valor + "'";
		else
			return "'" + valor.substring(0, max) + "'";
	}

	public static String SQLQuoted(String valor) {
		if (valor == null)
			valor = "";

		// Single quotes are doubled and backslashes dropped before quoting, so "a'b" gives
		// "'a''b'".
		return Quoted(valor.replace("'", "''").replace("\\", ""));
	}

	public static String SQLQuoted(String valor, int max) {
		if (valor == null)
			valor = "";

		if (max <= 0)
			max = valor.length();

		// The cut happens before escaping, so doubled quotes can push the text past max: "a'bc"
		// with max 3 gives "'a''b'".
		if (max <= 0)
			return "''";
		else if (max > valor.length())
			return Quoted(valor.replace("'", "''").replace("\\", ""));
		else
			return Quoted(valor.substring(0, max).replace("'", "''").replace("\\", ""));
	}

	public static String SQLQuotedNull(String valor) {
		// Null or empty input gives the keyword NULL without quotes, so the statement stores an
		// SQL NULL instead of an empty string.
		if (valor != null && valor.length() > 0)
			return SQLQuoted(valor);
		else
			return "NULL";
	}

	public static String SQLQuotedNull(String valor, int max) {
		if (valor != null && valor.length() > 0)
			return SQLQuoted(valor, max);
		else
			return "NULL";
	}

	public static String FechaPDAToSQLFecha(String FechaPDA) {
		String retorno = "NULL";
		// Only exactly 10 characters are accepted. Positions 0–3, 5–6 and 8–9 are taken as year,
		// month and day, and the separators are replaced by '-', so "YYYY/MM/DD" becomes
		// "'YYYY-MM-DD'". Any other input yields the unquoted NULL.
		if (FechaPDA != null && FechaPDA.length() == 10) {
			retorno = "'" + FechaPDA.substring(0, 4) + "-" + FechaPDA.substring(5, 7) + "-" + FechaPDA.substring(8)
					+ "'";
		}
		return retorno;
	}

}
