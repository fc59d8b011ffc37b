// Stand-in for com.ekito.simpleKML.model.AbstractView: a feature's LookAt or Camera.
package com.ekito.simpleKML.model;

public abstract class AbstractView {

    /** The LookAt or Camera of a feature element, or null. */
    static AbstractView from(Element feature) {
        Element view = feature.child("LookAt");
        if (view != null) {
            return new LookAt(view);
        }
        return feature.child("Camera") != null ? new Camera() : null;
    }
}
