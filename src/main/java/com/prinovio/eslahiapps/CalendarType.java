package com.prinovio.eslahiapps;

/**
 * Define different types of calendar that app will use.
 */
enum CalendarType {
    /**
     * Adding or reordering constants changes their ordinal() values and the order of values().
     */
    SHAMSI,
    ISLAMIC,
    GEORGIAN
}
