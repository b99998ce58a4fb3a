package com.prinovio.eslahiapps;

import android.os.Bundle;

/**
 * Only inflates the date calculator layout; no views are bound or filled here.
 */
public class ActivityDateCalculator extends android.support.v7.a.d {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_date_calculator);
    }
}
