package com.seltavio.drinkwaterpro.util;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Converts values with a rate table keyed "FROM_TO" that subclasses must fill; with the map left
 * null, convert throws NullPointerException.
 */
public class UnitConverter {
	protected HashMap<String, Double> conversionRates = null;
			
	/**
	 * The unit names are trimmed before lookup, and the pair is checked before the precision. For
	 * example, LBS to KG for 150 at precision 1 gives 150 × 0.45359237 = 68.0388555, which rounds
	 * to 68.0.
	 */
	public double convert(String fromUnit, String toUnit, double value, int precision){
		Double rate = conversionRates.get(fromUnit.trim() + "_" + toUnit.trim());
		if (rate == null){
			throw new IllegalArgumentException("The Converter between these units is unsupported.");
		}
		
		if (precision < 0){
			throw new IllegalArgumentException("The precision must be a positive integer or zero.");
		}
		
		BigDecimal rateBigDecimal = new BigDecimal(rate.doubleValue());
		BigDecimal bigDecimal = new BigDecimal(value);
		bigDecimal = bigDecimal.multiply(rateBigDecimal);
		bigDecimal = bigDecimal.setScale(precision, BigDecimal.ROUND_HALF_UP);
		return bigDecimal.doubleValue();
	}
	
	/**
	 * Returns null when the text is not a number or when convert rejects the units or precision.
	 */
	public String convertText(String fromUnit, String toUnit, String value, int precision){
		String result = null;
		double num;
		try{
			num = Double.parseDouble(value.trim());
			num = convert(fromUnit, toUnit, num, precision);
		}catch (Exception e) {
			return result;
		}
		
		// new BigDecimal(double) uses the exact binary value, so a result like 0.1 prints as a
		// long expansion.
		result = new BigDecimal(num).toString();
		return result;
	}
}
