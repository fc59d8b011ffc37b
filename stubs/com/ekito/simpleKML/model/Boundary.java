// Stand-in for com.ekito.simpleKML.model.Boundary (outerBoundaryIs / innerBoundaryIs).
package com.ekito.simpleKML.model;

public class Boundary {

    private final LinearRing linearRing;

    Boundary(Element boundary) {
        Element ring = boundary.child("LinearRing");
        linearRing = ring == null ? null : new LinearRing(ring);
    }

    public LinearRing getLinearRing() {
        return linearRing;
    }
}
