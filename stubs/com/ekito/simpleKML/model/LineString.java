// Stand-in for com.ekito.simpleKML.model.LineString.
package com.ekito.simpleKML.model;

public class LineString extends Geometry {

    private final Coordinates coordinates;

    LineString(Element lineString) {
        // Extrude, tessellate and altitudeMode are not read here.
        coordinates = Coordinates.from(lineString);
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }
}
