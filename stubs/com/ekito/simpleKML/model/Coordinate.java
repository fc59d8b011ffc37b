// Stand-in for com.ekito.simpleKML.model.Coordinate: one lon,lat[,alt] tuple.
package com.ekito.simpleKML.model;

public class Coordinate {

    private final Double longitude;
    private final Double latitude;

    Coordinate(String tuple) {
        String[] values = tuple.split(",");
        if (values.length < 2) {
            throw new IllegalArgumentException("not a lon,lat[,alt] coordinate: " + tuple);
        }
        longitude = Double.valueOf(values[0].trim());
        // Altitude is dropped here, unlike the library's Coordinate (getAltitude).
        latitude = Double.valueOf(values[1].trim());
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }
}
