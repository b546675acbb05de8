/*
 * Holds one logged drink as plain mutable state: each of the nine fields has a getter and a
 * setter, and none of them checks or derives a value, so a reader gets back exactly what was last
 * set, or the Java default (0, 0.0 or null) for a field never set.
 */
package com.seltavio.drinkwaterpro.model;

/**
 * A logged drink, a row of the drinkwaterinfo table: capacity is the wateryield column, progress
 * the finish column and cupType the cuptype column.
 */
public class DrinkRecord {

    /**
     * Nothing in this class assigns the id; it stays 0 until setId is called.
     */
    private int id;
    private String date;
    private String time;
    private String unit;
    /**
     * Kept as a bare double; the unit string is stored separately and nothing here checks one
     * against the other or converts between units.
     */
    private double capacity;
    private String image;
    private double water;
    private double progress;
    private int cupType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getCapacity() {
        return capacity;
    }

    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public double getWater() {
        return water;
    }

    public void setWater(double water) {
        this.water = water;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getCupType() {
        return cupType;
    }

    public void setCupType(int cupType) {
        this.cupType = cupType;
    }
}
