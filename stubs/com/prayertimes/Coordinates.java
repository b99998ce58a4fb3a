// Stand-in for the prayer-time library's location type (com.prayertimes); holds a city's latitude and longitude.
package com.prayertimes;

public class Coordinates {

    final double latitude;
    final double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
