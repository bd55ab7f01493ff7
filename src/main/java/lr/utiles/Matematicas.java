package lr.utiles;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Matematicas {
	/** Redondea un nº a un nº de decimales pasado por parametro, gracias. */
	public static Float redondea(float floatRedondear, int iNumDecimales) {			
		try { 
			// new BigDecimal(float) takes the exact binary value, so a float that looks like a
			// half can sit just below it and round down.
			return new BigDecimal( floatRedondear ).setScale(iNumDecimales ,RoundingMode.HALF_UP ).floatValue(); 
		} catch ( NumberFormatException e ) { 
			// BigDecimal throws NumberFormatException for NaN and infinities, which then yield 0.
			return new Float(0);
		} 	
	}
	
	/** Redondea un nº a un nº de decimales pasado por parametro, gracias. */
	public static double redondea(double doubleRedondear, int iNumDecimales) {			
		try { 
			// The exact binary expansion matters here too. 2.675 is stored slightly below itself,
			// so rounding to 2 decimals gives 2.67.
			return new BigDecimal( doubleRedondear ).setScale(iNumDecimales ,RoundingMode.HALF_UP ).doubleValue(); 
		} catch ( NumberFormatException e ) { 
			return new Double(0);
		} 	
	}
}
