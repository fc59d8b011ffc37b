// Stand-in for com.ekito.simpleKML.model.StyleSelector: a Style or StyleMap, found by its id.
package com.ekito.simpleKML.model;

public abstract class StyleSelector {

    private final String id;

    StyleSelector(Element selector) {
        id = selector.id;
    }

    static StyleSelector from(Element element) {
        if (element.name.equals("Style")) {
            return new Style(element);
        } else if (element.name.equals("StyleMap")) {
            return new StyleMap(element);
        }
        return null;
    }

    /** The id attribute, or null. */
    public String getId() {
        return id;
    }
}
