package com.seltavio.drinkwaterpro.model;

/**
 * A cell of the day's cup grid holding a logged drink.
 */
public class CupRecordItem {

    private DrinkRecord record;
    private int type;

    public CupRecordItem(DrinkRecord record, int type) {
        this.record = record;
        this.type = type;
    }

    public DrinkRecord getRecord() {
        return record;
    }
}
