// Stand-in for com.ekito.simpleKML.model.Camera: a feature's Camera view (the app reads none of its values).
package com.ekito.simpleKML.model;

public class Camera extends AbstractView {
}
