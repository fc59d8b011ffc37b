// Stand-in for com.ekito.simpleKML.model.LookAt (null for each value not given).
package com.ekito.simpleKML.model;

public class LookAt extends AbstractView {

    private final Double longitude;
    private final Double latitude;
    private final Double heading;
    private final Double tilt;

    /**
     * Altitude, range and altitudeMode are not read here, unlike the library's LookAt.
     */
    LookAt(Element lookAt) {
        longitude = lookAt.doubleValue("longitude");
        latitude = lookAt.doubleValue("latitude");
        heading = lookAt.doubleValue("heading");
        tilt = lookAt.doubleValue("tilt");
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getHeading() {
        return heading;
    }

    public Double getTilt() {
        return tilt;
    }
}
