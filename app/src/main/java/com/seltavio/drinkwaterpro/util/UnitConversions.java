/*
 * Holds fixed factors for converting between millilitres and US fluid ounces, and pounds and
 * kilograms. It also gives the daily water estimate from body weight.
 */
package com.seltavio.drinkwaterpro.util;

public class UnitConversions {
	/**
	 * For example, 500 ml is about 16.9 US fluid ounces.
	 */
	private static final double ML_PER_OUNCE_US = 29.5735296;

	/**
	 * Daily water in ml for each kg of body weight, e.g. 60 kg give 1980 ml.
	 */
	private static final double ML_PER_KG = 33.0;

	private static final double LB_TO_KG = 0.45359237;
	
	/**
	 * The reciprocal of LB_TO_KG.
	 */
	private static final double KG_TO_LB = 2.2046226218487757;

	public static double mlToOunces(double ml) {
		return ml / ML_PER_OUNCE_US;
	}

	public static double ouncesToMl(double ounce) {
		return ounce * ML_PER_OUNCE_US;
	}
	
	public static double weightToCapacity(double weight) {
		return weight * ML_PER_KG;
	}
	
	public static double lbToKg(double lb){
		return lb * LB_TO_KG;
	}
	
	public static double kgToLb(double kg){
		return kg * KG_TO_LB;
	}
}
