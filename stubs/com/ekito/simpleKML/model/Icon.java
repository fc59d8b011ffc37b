// Stand-in for com.ekito.simpleKML.model.Icon.
package com.ekito.simpleKML.model;

public class Icon {

    private final String href;

    Icon(Element icon) {
        href = icon.text("href");
    }

    public String getHref() {
        return href;
    }
}
