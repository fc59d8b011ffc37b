// Stand-in for com.ekito.simpleKML.model.BalloonStyle.
package com.ekito.simpleKML.model;

public class BalloonStyle {

    private final String text;

    BalloonStyle(Element balloonStyle) {
        text = balloonStyle.text("text");
    }

    public String getText() {
        return text;
    }
}
