// Stand-in for com.ekito.simpleKML.model.Coordinates: a <coordinates> list of lon,lat[,alt] tuples
// separated by white space.
package com.ekito.simpleKML.model;

import java.util.ArrayList;

public class Coordinates {

    private final ArrayList<Coordinate> list = new ArrayList<Coordinate>();

    private Coordinates(String text) {
        for (String tuple : text.split("\\s+")) {
            if (!tuple.isEmpty()) {
                list.add(new Coordinate(tuple));
            }
        }
    }

    /** The <coordinates> of a geometry element, or null when it has none. */
    static Coordinates from(Element geometry) {
        String text = geometry.text("coordinates");
        return text == null ? null : new Coordinates(text);
    }

    public ArrayList<Coordinate> getList() {
        return list;
    }
}
