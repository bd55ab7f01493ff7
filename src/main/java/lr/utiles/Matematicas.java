package lr.utiles;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Matematicas {
	/** Redondea un nº a un nº de decimales pasado por parametro, gracias. */
	public static Float redondea(float floatRedondear, int iNumDecimales) {			
		try { 
			// The float's decimal text is rounded, not its exact binary value, so a half rounds up.
			return new BigDecimal( String.valueOf(floatRedondear) ).setScale(iNumDecimales ,RoundingMode.HALF_UP ).floatValue(); 
		} catch ( NumberFormatException e ) { 
			// BigDecimal throws NumberFormatException for NaN and infinities, which then yield 0.
			return new Float(0);
		} 	
	}
	
	/** Redondea un nº a un nº de decimales pasado por parametro, gracias. */
	public static double redondea(double doubleRedondear, int iNumDecimales) {			
		try { 
			// The decimal text here too: 2.675 is stored slightly below itself, yet gives 2.68.
			return BigDecimal.valueOf( doubleRedondear ).setScale(iNumDecimales ,RoundingMode.HALF_UP ).doubleValue(); 
		} catch ( NumberFormatException e ) { 
			return new Double(0);
		} 	
	}
}
