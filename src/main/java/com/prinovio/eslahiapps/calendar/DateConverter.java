/*
 * Converts dates between the Gregorian, Julian, Persian (Solar Hijri) and Islamic calendars by
 * going through a Julian day number. Each conversion turns its input into a day count and then
 * splits that count back into year, month and day. Gregorian and Julian steps use long integer
 * arithmetic, and Persian steps work in 2820-year blocks. Islamic steps take month starts from the
 * phase-0 time that moonPhaseJd computes. The class has only static methods and no fields;
 * CalendarDate carries Gregorian and Julian results, DataStore Persian dates and IslamicDate
 * Islamic dates.
 */
package com.prinovio.eslahiapps.calendar;

public final class DateConverter {
    // Julian day of the given quarter phase (0..3) of lunation n
    private static final double moonPhaseJd(long n, int phase) {
        // The phase adds a quarter lunation to n, for example n = 10 with phase 3 gives nn =
        // 10.75; t grows with nn and scales the small polynomial terms.
        double nn = n + phase / 4.0;
        double t = nn / 1236.85;
        double t2 = t * t;
        double t3 = t2 * t;
        double jd = 2415020.75933 +
                29.53058868 * nn -
                0.0001178 * t2 -
                1.55e-07 * t3 +
                0.00033 * Math.sin(0.0174532925199433 * (166.56 + 132.87 * t - 0.009173 * t2));
        // Convert degree to rad
        double m = 0.0174532925199433 * (359.2242 + 29.10535608 * nn - 3.33e-05 * t2 - 3.47e-06 * t3);
        double mP = 0.0174532925199433 * (306.0253 + 385.81691806 * nn + 0.0107306 * t2 + 1.236e-05 * t3);
        // Twice the argument, already in rad
        double twoF = (390.67050646 * nn + 21.2964 - 0.0016528 * t2 - 2.39e-06 * t3) * 0.0349065850398866;
        // cor stays 0 only on the default path, which returns before using it.
        double cor = 0;

        // Phases 0 and 2 share one series and phases 1 and 3 another. Any other phase returns 0
        // instead of a day number, so callers must pass 0 to 3.
        switch (phase) {
            case 0:
            case 2:
                cor =
                        (0.1734 - 0.000393 * t) * Math.sin(m) +
                                0.0021 * Math.sin(2 * m) -
                                0.4068 * Math.sin(mP) +
                                0.0161 * Math.sin(2 * mP) -
                                0.0004 * Math.sin(3 * mP) +
                                0.0104 * Math.sin(twoF) -
                                0.0051 * Math.sin(m + mP) -
                                0.0074 * Math.sin(m - mP) +
                                0.0004 * Math.sin(twoF + m) -
                                0.0004 * Math.sin(twoF - m) -
                                0.0006 * Math.sin(twoF + mP) +
                                0.0010 * Math.sin(twoF - mP) +
                                0.0005 * Math.sin(m + 2 * mP);
                break;
            case 1:
            case 3:
                cor =
                        (0.1721 - 0.0004 * t) * Math.sin(m) +
                                0.0021 * Math.sin(2 * m) -
                                0.6280 * Math.sin(mP) +
                                0.0089 * Math.sin(2 * mP) -
                                0.0004 * Math.sin(3 * mP) +
                                0.0079 * Math.sin(twoF) -
                                0.0119 * Math.sin(m + mP) -
                                0.0047 * Math.sin(m - mP) +
                                0.0003 * Math.sin(twoF + m) -
                                0.0004 * Math.sin(twoF - m) -
                                0.0006 * Math.sin(twoF + mP) +
                                0.0021 * Math.sin(twoF - mP) +
                                0.0003 * Math.sin(m + 2 * mP) +
                                0.0004 * Math.sin(m - 2 * mP) -
                                0.0003 * Math.sin(2 * m + mP);
                // Phases 1 and 3 differ only in the sign of this extra term: added for phase 1,
                // subtracted for phase 3.
                if (phase == 1) {
                    cor = cor +
                            0.0028 -
                            0.0004 * Math.cos(m) +
                            0.0003 * Math.cos(mP);
                } else {
                    cor = cor -
                            0.0028 +
                            0.0004 * Math.cos(m) -
                            0.0003 * Math.cos(mP);
                }
                break;
            default:
                return 0;
        }

        // The bracketed polynomial is divided by 1440 and subtracted, shifting the result by a
        // small fraction of a day; at t = 0 it removes 0.41 / 1440, about 0.000285.
        return jd +
                cor -
                (
                        0.41 +
                                1.2053 * t +
                                0.4992 * (t * t)
                ) / 1440.0;
    }

    /**
     * Math.floor rounds toward negative infinity before the cast, so -0.5 gives -1 where a plain
     * (long) cast would give 0.
     */
    private static final long floorToLong(double d) {
        return (long) Math.floor(d);
    }

    // Julian calendar date to julian day
    public static final long julianCalendarToJulianDay(long year, long month, long day) {
        // Long division truncates toward zero, so (month - 9) / 7 is -1 for January and February
        // and 0 for March to December; only those two months lower the bracket by one.
        return 367L * year - (5001L + year + (month - 9L) / 7L) * 7L / 4L + 275L * month / 9L + day + 1729777L;
    }

    public static final CalendarDate julianDayToGregorian(long jdn) {
        // Day numbers above this limit use the Gregorian steps; the limit and anything below go to
        // the Julian calendar.
        if (jdn > 2299160L) {
            // From oct-15-1582 on
            long j1 = 68569L + jdn;
            long j2 = 4L * j1 / 146097L;
            long j3 = j1 - (146097L * j2 + 3L) / 4L;
            long j4 = 4000L * (1L + j3) / 1461001L;
            long j5 = j3 - 1461L * j4 / 4L + 31L;
            long j6 = 80L * j5 / 2447L;
            int day = (int) (j5 - 2447L * j6 / 80L);
            // j7 is 1 only when j6 is 11 or 12. Those values give months 1 and 2 and one extra
            // year, so j6 = 11 gives month 1 while j6 = 10 gives month 12.
            long j7 = j6 / 11L;
            return new CalendarDate(
                    (int) ((j2 - 49L) * 100L + j4 + j7),
                    (int) (j6 + 2L - 12L * j7),
                    day);
        } else {
            return julianDayToJulianCalendar(jdn);
        }
    }

    public static final IslamicDate gregorianToIslamic(CalendarDate cd) {
        return julianDayToIslamic(gregorianDateToJulianDay(cd));
    }

    public static final long gregorianDateToJulianDay(CalendarDate cd) {
        long year = cd.getYear();
        long month = cd.getMonth();
        long day = cd.getDay();

        // (month - 14) / 12 is -1 for January and February and 0 otherwise, so February uses year
        // - 1 and month 2 + 10 = 12 inside the formula. Year 1582 is split at October 15 between
        // the Julian and Gregorian formulas.
        if (year > 1582) {
            // After 1582
            return day - 32075L +
                    1461L * (year + 4800L + (month - 14L) / 12L) / 4L +
                    367L * (month - 2L - 12L * ((month - 14L) / 12L)) / 12L -
                    3L * ((year + 4900L +
                            (month - 14L) / 12L) / 100L) / 4L;
        } else if (year < 1582) {
            // Before 1582
            return julianCalendarToJulianDay(year, month, day);
        } else {
            // 1582: julian calendar up to oct-14
            if (month < 10) {
                return julianCalendarToJulianDay(year, month, day);
            } else if (month == 10 && day < 15) {
                return julianCalendarToJulianDay(year, month, day);
            } else {
                return day - 32075L +
                        1461L * (year + 4800L + (month - 14L) / 12L) / 4L +
                        367L * (month - 2L - 12L * ((month - 14L) / 12L)) / 12L -
                        3L * ((year + 4900L +
                                (month - 14L) / 12L) / 100L) / 4L;
            }
        }
    }


    // Islamic calendar date converter
    public static final long islamicToJulianDay(IslamicDate imd) {
        long month 	= imd.getMonth(), day = imd.getDay();
        long year 	= imd.getYear();

        // There is no year 0, so negative years move up by one before the arithmetic: -1 becomes
        // 0.
        if (year < 0) {
            year++;
        }

        // Year 1405 month 1 gives 16860 - 16861 + 1 + 1048 = 1048, the same offset
        // julianDayToIslamic subtracts to turn an index back into year and month.
        long monthIndex = 12 * year
                - 16861L
                + month
                + 1048L;

        // The month start is fractional; adding the day and 0.5 before flooring gives a whole day
        // number.
        return floorToLong(
                islamicMonthStartJd(monthIndex) +
                        day +
                        0.5
        );
    }

    public static final CalendarDate islamicToGregorian(IslamicDate imd) {
        return julianDayToGregorian(islamicToJulianDay(imd));
    }

    public static final CalendarDate persianToGregorian(DataStore pd) {
        return julianDayToGregorian(persianToJulianDay(pd));
    }

    /**
     * The Gregorian date only seeds an estimate of the month index; the search below finds the
     * exact one.
     */
    public static final IslamicDate julianDayToIslamic(long n) {
        CalendarDate c = julianDayToGregorian(n);
        // Odd months add (month - 1) / 12 and even months month / 12, so March adds 2/12 and April
        // 4/12.
        double yearDbl  =
                (double) c.getYear() +
                        (c.getMonth() % 2 != 0 ? // Add fixed julian year
                                (c.getMonth() - 1) / 12.0 : c.getMonth() / 12.0);

        // Approximation(for incremental alg)
        long monthIndex = floorToLong(
                (
                        c.getDay() / 365.0f +
                                yearDbl -
                                1900.0
                ) *
                        12.3685 +
                        0.6
        );

        double phaseJd;
        // Adjust
        do {
            // Each pass steps back one month until a month starts at or before n - 0.5. On exit
            // monthIndex is one below the accepted index, which the ++ below restores. The search
            // only moves backward, so it finds the right month only when the estimate is at or
            // above it.
            phaseJd = islamicMonthStartJd(monthIndex--);
        } while (phaseJd > n - 0.5);

        long m = (++monthIndex) - 1048L;
        // Index 1061 gives m = 13, year 1405 + 1 = 1406 and month 1 + 1 = 2.
        int year = 1405 + (int) (m / 12L);
        int month = 1 + (int) (m % 12L);

        // Zero month adjust
        if (month <= 0 && m != 0) {
            month += 12;
            year--;
        }

        // Zero year adjust (there is no year 0)
        if (year <= 0) {
            year--;
        }
        // The day of the month is the whole days since the accepted month start, rounded by adding
        // 0.5 and flooring.
        return new IslamicDate(year, month, (int)
                floorToLong(
                        n -
                                phaseJd +
                                0.5
                )
        );
    }

    public static final IslamicDate persianToIslamic(DataStore pd) {
        return julianDayToIslamic(persianToJulianDay(pd));
    }

    // Persian(Solar Hijri) calendar date converter
    public static final long persianYmdToJulianDay(int year, int month, int day) {
        // Non-negative years count from 474 and negative ones from 473, since there is no year 0;
        // year 1400 gives epbase 926 and epyear 1400.
        long epbase;
        if (year >= 0) {
            epbase = year - 474;
        } else {
            epbase = year - 473;
        }
        long epyear = epbase % 2820L + 474L;
        // Months 1 to 6 count 31 days and months 7 to 12 count 30, so month 7 starts after 186
        // days and month 8 after 7 * 30 + 6 = 216.
        long mdays = month <= 7 ? (long) ((month - 1) * 31) : (month - 1) * 30 + 6;
        // Each full block of 2820 years adds 1029983 days, and (682 * epyear - 110) / 2816 adds
        // the days beyond 365 per year up to epyear.
        return epbase / 2820L * 1029983L +
                mdays +
                day +
                (682L * epyear - 110L) / 2816L +
                (epyear - 1L) * 365L +
                1948320L;
    }

    // Persian(Solar Hijri) calendar date converter
    public static final long persianToJulianDay(DataStore pd) {
        // Same arithmetic as persianYmdToJulianDay, with the fields read from a DataStore.
        int	month 	= pd.getMonth(), day	= pd.getDay();
        long year, epbase, epyear, mdays;
        year	= pd.getYear();

        if (year >= 0) {
            year -= 474;
            epbase = year;
        } else {
            year -= 473;
            epbase = year;
        }
        epyear = 474L + epbase % 2820L;
        if (month <= 7) {
            mdays = (month - 1L) * 31L;
        } else {
            mdays = (month - 1L) * 30L + 6L;
        }
        return (epbase / 2820L * 1029983L) +
                mdays +
                day +
                (682L * epyear - 110L) / 2816L +
                (epyear - 1L) * 365L +
                1948320L;
    }

    // Julian calendar date converter
    public static final CalendarDate julianDayToJulianCalendar(long n) {
        // Long integer steps like the Gregorian branch: j2 of 11 or 12 gives months 1 and 2, and
        // k1 adds one year.
        long j1 = n + 1402L;
        long k = (j1 - 1) / 1461;
        long l = j1 - 1461 * k;
        long i1 = (l - 1) / 365 - (l / 1461);
        long k1 = l - 365 * i1 + 30;
        long j2 = 80 * k1 / 2447;
        long k2 = k1 - 2447 * j2 / 80;
        k1 = j2 / 11;
        long l2 = j2 + 2 - 12 * k1;
        long i2 = 4 * k + i1 + k1 - 4716;
        return new CalendarDate(
                (int)i2,
                (int)l2,
                (int)k2
        );
    }

    public static final DataStore gregorianToPersian(CalendarDate cd) {
        return julianDayToPersian(gregorianDateToJulianDay(cd));
    }

    public static final DataStore islamicToPersian(IslamicDate imd) {
        return julianDayToPersian(islamicToJulianDay(imd));
    }

    // Persian(Solar Hijri) calendar date converter
    public static final DataStore julianDayToPersian(long n) {
        long dep, nep1, rem, year1;
        int year, month;
        long day;

        // dep counts days from 1/1/475; nep1 is the number of whole 1029983-day blocks and rem the
        // day within the current block.
        dep = n - persianYmdToJulianDay(475, 1, 1);
        nep1 = dep / 1029983L;
        rem = dep % 1029983L;

        // The last day of a block, rem 1029982, is assigned year 2820 directly instead of going
        // through the formula.
        if (rem == 1029982) {
            year1 = 2820L;
        } else {
            long cycleYear = rem / 366L;
            year1 = floorToLong(
                    (rem % 366L * 2816L +
                            2134L * cycleYear +
                            2815L) /
                            1028522.0
            ) +
                    cycleYear +
                    1L;
        }

        year = (int) (year1 + 2820L * nep1 + 474L);
        // There is no year 0, so results at or below 0 shift down by one: 0 becomes -1.
        if (year <= 0) {
            year--;
        }

        day = n -
                persianYmdToJulianDay(year, 1, 1) +
                1;
        // The first 186 days form six 31-day months: day 186 gives ceil(6.0) = 6, and day 187
        // gives ceil(181 / 30.0) = 7.
        if (day <= 186) {
            month = (int) Math.ceil(day / 31.0);
        } else {
            month = (int) Math.ceil((day - 6) / 30.0);
        }
        // The day is recomputed from the start of the chosen month, so day-of-year 187 becomes day
        // 1 of month 7.
        day = (int) (n - persianYmdToJulianDay(year, month, 1)) + 1L;
        return new DataStore(year, month, (int) day);
    }

    // Islamic(Hijri) calendar type
    // Julian day on which the islamic month of the given index starts
    private static final double islamicMonthStartJd(long monthIndex) {
        // If the fractional part is up to 0.5, the start always moves to the next day. Above 0.5
        // it moves only when more than 3 hours lie past the half day: 0.6 gives t = 2.4 and no
        // shift, while 0.7 gives t = 4.8 and a shift.
        double phaseJd = moonPhaseJd(monthIndex, 0);
        double dec = phaseJd - floorToLong(phaseJd);
        if (dec <= 0.5) {
            phaseJd += 1;
        } else {
            // Hours past the half day
            double t = (dec - 0.5) * 24.0;
            if (t + 3.0 > 6.0) {
                phaseJd += 1;
            }
        }
        // The fraction is kept; islamicToJulianDay floors it after adding the day, and
        // julianDayToIslamic compares it with n - 0.5.
        return phaseJd;
    }

}
