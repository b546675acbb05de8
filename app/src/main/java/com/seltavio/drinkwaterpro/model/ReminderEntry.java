/*
 * A ReminderBase subtype that only calls the inherited constructor.
 */
package com.seltavio.drinkwaterpro.model;

public class ReminderEntry extends ReminderBase{

	public ReminderEntry() {
		super();
	}

}
