package com.seltavio.drinkwaterpro.model;

/**
 * A body weight on a date, a row of the weight table, with the daily water capacity and the
 * target settings it gives.
 */
public class WeightRecord {

    private int id;
    private String date;
    private double weight;
    private String unit;
    private double capacity;
    private WaterIntakeSettings target = new WaterIntakeSettings();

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

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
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

    public WaterIntakeSettings getTarget() {
        return target;
    }

    public void setTarget(WaterIntakeSettings target) {
        this.target = target;
    }
}
