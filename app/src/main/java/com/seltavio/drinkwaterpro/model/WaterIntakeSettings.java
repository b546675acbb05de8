/*
 * Serializable holder for two doubles, two boolean flags and a percentage paired with each flag,
 * with plain getters and setters and no computation of its own.
 */
package com.seltavio.drinkwaterpro.model;

import java.io.Serializable;

public class WaterIntakeSettings implements Serializable {

    private double weightCapacity;
    private double adjustment;
    private boolean isHot;
    private boolean isSports;
    /**
     * The no-argument constructor keeps these field defaults, 0.1 and 0.15, while the full
     * constructor overwrites them with whatever is passed.
     */
    private double hotPercent = 0.1;
    private double sportPercent = 0.15;

    /**
     * A fixed serial version lets instances written by Java serialization be read back after
     * compatible class changes; changing it makes previously stored objects fail to deserialize.
     */
    private static final long serialVersionUID = -2704718603974451339L;

    public WaterIntakeSettings() {

    }

    /**
     * Values are stored exactly as given, with no range checks, so negative or zero percentages
     * are accepted.
     */
    public WaterIntakeSettings(double weightCapacity, double adjustment,
                               boolean isHot, boolean isSports, double hotPercent,
                               double sportPercent) {
        super();
        this.weightCapacity = weightCapacity;
        this.adjustment = adjustment;
        this.isHot = isHot;
        this.isSports = isSports;
        this.hotPercent = hotPercent;
        this.sportPercent = sportPercent;
    }

    public double getWeightCapacity() {
        return weightCapacity;
    }

    public void setWeightCapacity(double weightCapacity) {
        this.weightCapacity = weightCapacity;
    }

    public double getAdjustment() {
        return adjustment;
    }

    public void setAdjustment(double adjustment) {
        this.adjustment = adjustment;
    }

    public boolean isHot() {
        return isHot;
    }

    public void setHot(boolean isHot) {
        this.isHot = isHot;
    }

    public boolean isSports() {
        return isSports;
    }

    public void setSports(boolean isSports) {
        this.isSports = isSports;
    }

    public double getHotPercent() {
        return hotPercent;
    }

    public void setHotPercent(double hotPercent) {
        this.hotPercent = hotPercent;
    }

    public double getSportPercent() {
        return sportPercent;
    }

    public void setSportPercent(double sportPercent) {
        this.sportPercent = sportPercent;
    }

}
