/*
 * Extends DrinkRecordBase with one extra value, the id of a linked drink record, which defaults to
 * 0.
 */
package com.seltavio.drinkwaterpro.model;

public class DrinkRecordLink extends DrinkRecordBase{

	public DrinkRecordLink() {
		super();
	}

	long drinkRecordId;

	public long getDrinkRecordId() {
		return drinkRecordId;
	}

	public void setDrinkRecordId(long drinkRecordId) {
		this.drinkRecordId = drinkRecordId;
	}
}
