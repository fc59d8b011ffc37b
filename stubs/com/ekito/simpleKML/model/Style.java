// Stand-in for com.ekito.simpleKML.model.Style.
package com.ekito.simpleKML.model;

public class Style extends StyleSelector {

    private final IconStyle iconStyle;
    private final LineStyle lineStyle;
    private final PolyStyle polyStyle;
    private final BalloonStyle balloonStyle;

    /**
     * LabelStyle and ListStyle are not read here, though the library's Style holds them.
     */
    Style(Element style) {
        super(style);
        Element child;
        iconStyle = (child = style.child("IconStyle")) == null ? null : new IconStyle(child);
        lineStyle = (child = style.child("LineStyle")) == null ? null : new LineStyle(child);
        polyStyle = (child = style.child("PolyStyle")) == null ? null : new PolyStyle(child);
        balloonStyle = (child = style.child("BalloonStyle")) == null ? null : new BalloonStyle(child);
    }

    public IconStyle getIconStyle() {
        return iconStyle;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public PolyStyle getPolyStyle() {
        return polyStyle;
    }

    public BalloonStyle getBalloonStyle() {
        return balloonStyle;
    }
}
