// Stand-in for com.ekito.simpleKML.model.Document.
package com.ekito.simpleKML.model;

import java.util.List;

public class Document extends Feature {

    private final List<Feature> featureList;

    Document(Element document) {
        super(document);
        featureList = featuresIn(document);
    }

    /** Child Documents, Folders and Placemarks (empty list when none). */
    public List<Feature> getFeatureList() {
        return featureList;
    }
}
