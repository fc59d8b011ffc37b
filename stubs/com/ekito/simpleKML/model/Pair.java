// Stand-in for com.ekito.simpleKML.model.Pair: a StyleMap entry (key normal or highlight, and a
// styleUrl or an inline Style).
package com.ekito.simpleKML.model;

public class Pair {

    private final String key;
    private final String styleUrl;
    private final Style style;

    Pair(Element pair) {
        key = pair.text("key");
        styleUrl = pair.text("styleUrl");
        Element inline = pair.child("Style");
        style = inline == null ? null : new Style(inline);
    }

    public String getKey() {
        return key;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public Style getStyle() {
        return style;
    }
}
