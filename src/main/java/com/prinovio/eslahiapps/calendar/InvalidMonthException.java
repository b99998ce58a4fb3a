/*
 * Unchecked error that DataStore throws for a month outside 1 to 12.
 */
package com.prinovio.eslahiapps.calendar;

public class InvalidMonthException extends RuntimeException {
    public InvalidMonthException(){}
    public InvalidMonthException(String reason){
        super(reason);
    }
}
