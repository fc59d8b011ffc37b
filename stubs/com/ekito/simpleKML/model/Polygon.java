// Stand-in for com.ekito.simpleKML.model.Polygon (its outer boundary; inner ones are not read).
package com.ekito.simpleKML.model;

public class Polygon extends Geometry {

    private final Boundary outerBoundaryIs;

    Polygon(Element polygon) {
        Element outer = polygon.child("outerBoundaryIs");
        outerBoundaryIs = outer == null ? null : new Boundary(outer);
    }

    public Boundary getOuterBoundaryIs() {
        return outerBoundaryIs;
    }
}
