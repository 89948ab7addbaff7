package com.mapinfo.midev.geometry;

import java.io.Serializable;

/**
 * Stand-in for the coordinate library's position: an x (longitude) and a y (latitude).
 */
public class DirectPosition implements Serializable {

    private double x;
    private double y;

    public DirectPosition() {
    }

    public DirectPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public DirectPosition(DirectPosition other) {
        this(other.x, other.y);
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
