// Stand-in for com.ekito.simpleKML.model.Geometry.
package com.ekito.simpleKML.model;

public abstract class Geometry {

    static Geometry from(Element element) {
        if (element.name.equals("Point")) {
            return new Point(element);
        } else if (element.name.equals("LineString")) {
            return new LineString(element);
        } else if (element.name.equals("LinearRing")) {
            return new LinearRing(element);
        } else if (element.name.equals("Polygon")) {
            return new Polygon(element);
        }
        // MultiGeometry and Model are dropped here, unlike the library.
        return null;
    }
}
