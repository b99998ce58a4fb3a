package com.prinovio.eslahiapps.calendar;

/**
 * Pairs a hadis and a sokhan with one date. The fields are set only by the constructor.
 */
public class DailyText {
    private DataStore date;
    private String hadis;
    private String sokhan;

    public DailyText(DataStore date, String hadis, String sokhan) {
        this.date = date;
        this.hadis = hadis;
        this.sokhan = sokhan;
    }

    public DataStore getDate() {
        return date;
    }

    public String getHadis() {
        return hadis;
    }

    public String getSokhan() {
        return sokhan;
    }
}
