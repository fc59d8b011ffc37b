// Stand-in for com.ekito.simpleKML.model.Kml: the <kml> root and its feature.
package com.ekito.simpleKML.model;

import java.io.InputStream;

public class Kml {

    private final Feature feature;

    private Kml(Element kml) {
        Feature first = null;
        for (Element child : kml.children) {
            first = Feature.from(child);
            if (first != null) {
                break;
            }
        }
        feature = first;
    }

    /** How the stand-in Serializer reads a KML document. */
    public static Kml parse(InputStream in) throws Exception {
        return new Kml(Element.parse(in));
    }

    public Feature getFeature() {
        return feature;
    }
}
