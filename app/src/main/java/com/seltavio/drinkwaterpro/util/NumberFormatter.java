/*
 * Rounds numeric strings half up to a whole number or to one decimal place and returns them as
 * plain text, or an empty string when the input is blank or not a number.
 */
package com.seltavio.drinkwaterpro.util;

import java.math.BigDecimal;

public class NumberFormatter {

	public static String formatInteger(String dataStr){
		dataStr = dataStr.trim();
		String result = "";
		if (dataStr.length() != 0) {
			try {
				BigDecimal bigDecimal = new BigDecimal(dataStr);
				// stripTrailingZeros can produce 1.2E+3 for 1200, and toPlainString turns it back
				// into "1200". "2.5" becomes "3".
				result = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
			} catch (Exception e) {

			}
		}
		return result;
	}
	
	public static String formatOneDecimal(String dataStr){
		return formatDecimal(dataStr, true);
	}
	
	/**
	 * With removeZero, "2.04" becomes "2"; without it, "2.0". "2.05" becomes "2.1" either way. A
	 * null argument throws on trim.
	 */
	public static String formatDecimal(String dataStr, boolean removeZero){
		dataStr = dataStr.trim();
		
		String result = "";
		if (dataStr.length() != 0) {
			try {
				BigDecimal bigDecimal = new BigDecimal(dataStr);
				if (removeZero){
					result = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
				}else {
					result = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
				}
			} catch (Exception e) {
				
			}
		}
		return result;
	}
}
