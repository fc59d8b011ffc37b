// Stand-in for com.ekito.simpleKML.model.Placemark.
package com.ekito.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

public class Placemark extends Feature {

    private final List<Geometry> geometryList = new ArrayList<Geometry>();

    Placemark(Element placemark) {
        super(placemark);
        for (Element child : placemark.children) {
            Geometry geometry = Geometry.from(child);
            if (geometry != null) {
                geometryList.add(geometry);
            }
        }
    }

    /** Its Point, LineString, LinearRing and Polygon elements (other geometries are not read). */
    public List<Geometry> getGeometryList() {
        return geometryList;
    }
}
