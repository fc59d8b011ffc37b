// Stand-in for com.ekito.simpleKML.model.Point.
package com.ekito.simpleKML.model;

public class Point extends Geometry {

    private final Coordinate coordinates;

    Point(Element point) {
        String text = point.text("coordinates");
        coordinates = text == null || text.isEmpty() ? null : new Coordinate(text.split("\\s+")[0]);
    }

    public Coordinate getCoordinates() {
        return coordinates;
    }
}
