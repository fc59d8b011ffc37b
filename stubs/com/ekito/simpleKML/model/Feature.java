// Stand-in for com.ekito.simpleKML.model.Feature: what Document, Folder and Placemark share.
package com.ekito.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Feature {

    private final String name;
    private final String description;
    private final String styleUrl;
    private final AbstractView abstractView;
    private final List<StyleSelector> styleSelector = new ArrayList<StyleSelector>();

    /**
     * Reads only name, description, styleUrl, the view and inline styles; the library's Feature
     * also holds KML's visibility, open, snippet and other fields, which this stub has no getters
     * for.
     */
    Feature(Element feature) {
        name = feature.text("name");
        description = feature.text("description");
        styleUrl = feature.text("styleUrl");
        abstractView = AbstractView.from(feature);
        for (Element child : feature.children) {
            StyleSelector selector = StyleSelector.from(child);
            if (selector != null) {
                styleSelector.add(selector);
            }
        }
    }

    /** The feature an element holds (Document, Folder, Placemark), or null for any other element. */
    static Feature from(Element element) {
        if (element.name.equals("Document")) {
            return new Document(element);
        } else if (element.name.equals("Folder")) {
            return new Folder(element);
        } else if (element.name.equals("Placemark")) {
            return new Placemark(element);
        }
        return null;
    }

    static List<Feature> featuresIn(Element container) {
        List<Feature> features = new ArrayList<Feature>();
        for (Element child : container.children) {
            Feature feature = from(child);
            if (feature != null) {
                features.add(feature);
            }
        }
        return features;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    /** The feature's LookAt or Camera, or null. */
    public AbstractView getAbstractView() {
        return abstractView;
    }

    /** Inline Style and StyleMap elements (empty list when none). */
    public List<StyleSelector> getStyleSelector() {
        return styleSelector;
    }
}
