/*
 * Unchecked error that DataStore throws when given year 0.
 */
package com.prinovio.eslahiapps.calendar;

public class InvalidYearException extends RuntimeException {
    public InvalidYearException(){}
    public InvalidYearException(String reason){
        super(reason);
    }
}
