// Stand-in for com.ekito.simpleKML.model.IconStyle.
package com.ekito.simpleKML.model;

public class IconStyle extends ColorStyle {

    private final Float scale;
    private final Icon icon;

    /**
     * Heading and hotSpot are not read, unlike the library.
     */
    IconStyle(Element iconStyle) {
        super(iconStyle);
        scale = iconStyle.floatValue("scale");
        Element child = iconStyle.child("Icon");
        icon = child == null ? null : new Icon(child);
    }

    public Float getScale() {
        return scale;
    }

    public Icon getIcon() {
        return icon;
    }
}
