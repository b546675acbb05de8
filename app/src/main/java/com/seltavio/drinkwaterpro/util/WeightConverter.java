/*
 * Supplies the pound, kilogram and gram rate pairs that UnitConverter looks up; only those four
 * directions are supported.
 */
package com.seltavio.drinkwaterpro.util;

import java.util.HashMap;

public class WeightConverter extends UnitConverter {

	public WeightConverter(){
		initRates();
	}
	
	public void initRates(){
		conversionRates = new HashMap<String, Double>();
		conversionRates.put("LBS_KG", 0.45359237);
		conversionRates.put("KG_LBS", 2.20462262185);
		conversionRates.put("G_KG", 0.001);
		conversionRates.put("KG_G", 1000.0);
	}
}
