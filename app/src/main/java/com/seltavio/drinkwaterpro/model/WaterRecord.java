/*
 * A ReminderBase subtype adding nothing beyond the inherited constructor.
 */
package com.seltavio.drinkwaterpro.model;

public class WaterRecord extends ReminderBase{

	public WaterRecord() {
		super();
	}

}
