/*
 * Immutable holder of an Islamic year, month and day with their month names. The constructor
 * checks nothing, so getMonthName throws ArrayIndexOutOfBoundsException for a month outside 0 to
 * 12.
 */
package com.prinovio.eslahiapps.calendar;

/**
 * Islamic (lunar Hijri) date, as DateConverter computes it.
 */
public class IslamicDate extends AbstractDate {
    /**
     * Index 0 is an empty placeholder so month numbers 1 to 12 index directly.
     */
    private static final String[] monthNames = {"", "محرم", "صفر", "ربیع‌الاول", "ربیع‌الثانی", "جمادی‌الاول", "جمادی‌الثانی", "رجب", "شعبان", "رمضان", "شوال", "ذی‌القعده", "ذی‌الحجه"};
    private final int year;
    private final int month;
    private final int day;

    public IslamicDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public String[] getMonthNames() {
        return monthNames;
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    public int getMonth() {
        return month;
    }

    @Override
    public String getMonthName() {
        return monthNames[month];
    }

    @Override
    public int getDay() {
        return day;
    }
}
