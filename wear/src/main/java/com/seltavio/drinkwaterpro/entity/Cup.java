package com.seltavio.drinkwaterpro.entity;

/**
 * A cup as the handheld sends it: id, capacity in its unit ("ml" or "oz") and image name.
 */
public class Cup {
    private final int id;
    private final double capacity;
    private final String unit;
    private final String image;

    public Cup(int id, double capacity, String unit, String image) {
        this.id = id;
        this.capacity = capacity;
        this.unit = unit;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public double getCapacity() {
        return capacity;
    }

    public String getUnit() {
        return unit;
    }

    public String getImage() {
        return image;
    }
}
