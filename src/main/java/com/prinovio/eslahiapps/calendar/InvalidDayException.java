/*
 * Unchecked exception CalendarDate throws for a day outside its month's range.
 */
package com.prinovio.eslahiapps.calendar;

public class InvalidDayException extends RuntimeException {
    public InvalidDayException(){}
    public InvalidDayException(String reason){
        super(reason);
    }
}
