// Stand-in for com.ekito.simpleKML.model.ColorStyle: the <color> (aabbggrr hex) of a style.
package com.ekito.simpleKML.model;

public abstract class ColorStyle {

    private final String color;

    ColorStyle(Element style) {
        color = style.text("color");
    }

    public String getColor() {
        return color;
    }
}
