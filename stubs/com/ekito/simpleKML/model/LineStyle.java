// Stand-in for com.ekito.simpleKML.model.LineStyle.
package com.ekito.simpleKML.model;

public class LineStyle extends ColorStyle {

    private final Float width;

    LineStyle(Element lineStyle) {
        super(lineStyle);
        width = lineStyle.floatValue("width");
    }

    public Float getWidth() {
        return width;
    }
}
