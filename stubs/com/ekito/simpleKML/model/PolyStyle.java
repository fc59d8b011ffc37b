// Stand-in for com.ekito.simpleKML.model.PolyStyle.
package com.ekito.simpleKML.model;

public class PolyStyle extends ColorStyle {

    private final Integer fill;
    private final Integer outline;

    PolyStyle(Element polyStyle) {
        super(polyStyle);
        fill = polyStyle.booleanValue("fill");
        outline = polyStyle.booleanValue("outline");
    }

    /** 1 or 0, null when not given. */
    public Integer getFill() {
        return fill;
    }

    /** 1 or 0, null when not given. */
    public Integer getOutline() {
        return outline;
    }
}
