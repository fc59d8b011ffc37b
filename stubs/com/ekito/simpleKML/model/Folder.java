// Stand-in for com.ekito.simpleKML.model.Folder.
package com.ekito.simpleKML.model;

import java.util.List;

public class Folder extends Feature {

    private final List<Feature> featureList;

    Folder(Element folder) {
        super(folder);
        featureList = featuresIn(folder);
    }

    /** Child Documents, Folders and Placemarks (empty list when none). */
    public List<Feature> getFeatureList() {
        return featureList;
    }
}
