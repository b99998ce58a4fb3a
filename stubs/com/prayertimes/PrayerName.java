// Stand-in for the prayer-time library's names of the times it computes (com.prayertimes).
package com.prayertimes;

public enum PrayerName {
    Imsak, Sunrise, Dhuhr, Sunset, Maghrib, Midnight
}
