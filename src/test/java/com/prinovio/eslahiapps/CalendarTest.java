/*
 * Plain JUnit checks of the calendar package. DataStore refuses days, months and years outside the
 * Persian calendar, and DateConverter maps known dates between the Persian, Gregorian and Islamic
 * forms. CalendarDate checks a month change against its current day. The two ymd helpers use
 * different separators, so a Gregorian string never matches a Persian one by chance.
 */
package com.prinovio.eslahiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.prinovio.eslahiapps.calendar.CalendarDate;
import com.prinovio.eslahiapps.calendar.DataStore;
import com.prinovio.eslahiapps.calendar.DateConverter;
import com.prinovio.eslahiapps.calendar.InvalidDayException;
import com.prinovio.eslahiapps.calendar.InvalidMonthException;
import com.prinovio.eslahiapps.calendar.InvalidYearException;
import com.prinovio.eslahiapps.calendar.IslamicDate;

import org.junit.Test;

public class CalendarTest {

    private static String ymd(CalendarDate d) {
        return d.getYear() + "-" + d.getMonth() + "-" + d.getDay();
    }

    private static String ymd(DataStore d) {
        return d.getYear() + "/" + d.getMonth() + "/" + d.getDay();
    }

    @Test
    public void persianDateChecksMonthLengthsLeapYearAndBadMonthOrYear() {
        // Months 1 to 6 have 31 days and 7 to 11 have 30; month 12 has 29, or 30 in a leap year
        // such as 1399.
        new DataStore(1402, 6, 31);
        new DataStore(1402, 11, 30);
        new DataStore(1402, 12, 29);
        new DataStore(1399, 12, 30);
        assertThrows(InvalidDayException.class, () -> new DataStore(1402, 7, 31));
        assertThrows(InvalidDayException.class, () -> new DataStore(1402, 12, 30));
        // Day 0 is refused, just as day 31 is in a 30-day month.
        assertThrows(InvalidDayException.class, () -> new DataStore(1402, 1, 0));
        assertThrows(InvalidMonthException.class, () -> new DataStore(1402, 13, 1));
        // The month is checked before the day: ActivityMain's catch cascades step back from month 0 this way
        assertThrows(InvalidMonthException.class, () -> new DataStore(1402, 0, 31));
        assertThrows(InvalidYearException.class, () -> new DataStore(0, 1, 1));
    }

    @Test
    public void persianAndGregorianConvertOnKnownDates() {
        // 1 Farvardin fell on 20 March in 2024 but falls on 21 March in 2026, so the converter
        // follows the leap years rather than a fixed date.
        assertEquals("2024-3-20", ymd(DateConverter.persianToGregorian(new DataStore(1403, 1, 1))));
        assertEquals("1399/12/30", ymd(DateConverter.gregorianToPersian(new CalendarDate(2021, 3, 20))));
        assertEquals("1405/1/1", ymd(DateConverter.gregorianToPersian(new CalendarDate(2026, 3, 21))));
        DataStore mehr = DateConverter.gregorianToPersian(new CalendarDate(2024, 9, 22));
        assertEquals("1403/7/1", ymd(mehr));
        assertEquals("مهر", mehr.getMonthName());
    }

    @Test
    public void gregorianMonthChangeChecksTheDayAgainstTheNewMonth() {
        CalendarDate date = new CalendarDate(2025, 1, 31);
        // February 2025 has 28 days, so day 31 is refused and the date keeps its old month.
        assertThrows(InvalidDayException.class, () -> date.setMonth(2));
        assertEquals("2025-1-31", ymd(date));
        date.setMonth(3);
        assertEquals("2025-3-31", ymd(date));
    }

    @Test
    public void islamicDateRoundTrips() {
        // 20 March 2024 lies in Ramadan 1445, month 9; converting back, or on to Persian, has to
        // land on that same day.
        IslamicDate ramadan = DateConverter.gregorianToIslamic(new CalendarDate(2024, 3, 20));
        assertEquals(1445, ramadan.getYear());
        assertEquals(9, ramadan.getMonth());
        assertEquals("2024-3-20", ymd(DateConverter.islamicToGregorian(ramadan)));
        assertEquals("1403/1/1", ymd(DateConverter.islamicToPersian(ramadan)));
    }
}
