// Stand-in for the prayer-time library's calculation conventions (com.prayertimes); only Tehran's is used.
package com.prayertimes;

public enum CalculationMethod {
    // Fajr and Isha sun depression angles, Maghrib when the sun is this far below the horizon
    TEHRAN(17.7, 14.0, 4.5);

    final double fajrAngle;
    final double ishaAngle;
    final double maghribAngle;

    CalculationMethod(double fajrAngle, double ishaAngle, double maghribAngle) {
        this.fajrAngle = fajrAngle;
        this.ishaAngle = ishaAngle;
        this.maghribAngle = maghribAngle;
    }
}
