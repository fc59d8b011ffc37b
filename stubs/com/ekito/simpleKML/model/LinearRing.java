// Stand-in for com.ekito.simpleKML.model.LinearRing.
package com.ekito.simpleKML.model;

public class LinearRing extends Geometry {

    private final Coordinates coordinates;

    LinearRing(Element linearRing) {
        // Extrude, tessellate and altitudeMode are not read here.
        coordinates = Coordinates.from(linearRing);
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }
}
