package com.prinovio.eslahiapps.calendar;

/**
 * Pairs a title and a note with one date. The fields are set only by the constructor.
 */
public class DailyText {
    private DataStore date;
    private String title;
    private String note;

    public DailyText(DataStore date, String title, String note) {
        this.date = date;
        this.title = title;
        this.note = note;
    }

    public DataStore getDate() {
        return date;
    }

    public String getHadis() {
        return title;
    }

    public String getSokhan() {
        return note;
    }
}
