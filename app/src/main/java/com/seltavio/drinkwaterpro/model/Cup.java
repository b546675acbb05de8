package com.seltavio.drinkwaterpro.model;

/**
 * A cup from the cuptype table. The field names are also the JSON keys sent to the watch.
 */
public class Cup {

    private int id;
    private double capacity;
    private String unit;
    private String image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getCapacity() {
        return capacity;
    }

    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
