/*
 * Parses two JSON forecast responses, each with a top-level "list" array, into fixed slots: up to
 * ten daily entries and up to twenty-four three-hour entries. The constructor builds DailyForecast
 * first and ThreeHourForecast second. A missing or malformed "list" throws JSONException out of
 * the constructor. A JSONException inside one item is caught by that item's own constructor
 * instead. Both forecast classes are inner classes, so DailyForecast can call the enclosing
 * weekdayName to label each day by its offset from the current date. Items past the last slot are
 * dropped, and slots past the list length stay null.
 */
package com.prinovio.eslahiapps;

import com.prinovio.eslahiapps.calendar.CalendarDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from the two-argument constructor below, which parses both responses
 * immediately.
 */
public class WeatherData {
    /**
     * Also reachable through getDaily and setDaily; setDaily replaces the parsed forecast without
     * any check.
     */
    public DailyForecast daily;
    public ThreeHourForecast threeHourly;

    /**
     * Each argument must be JSON object text with a "list" array; for example "{\"list\":[]}"
     * parses and leaves every slot of that forecast null.
     */
    public WeatherData(String dailyJson, String threeHourJson) throws JSONException {

        // The daily text is parsed first, so a JSONException from it ends construction before the
        // three-hour text is read.
        this.setDaily(new DailyForecast(dailyJson));
        this.setThreeHourly(new ThreeHourForecast(threeHourJson));

    }

    public ThreeHourForecast getThreeHourly() {
        return threeHourly;
    }

    public void setThreeHourly(ThreeHourForecast threeHourly) {
        this.threeHourly = threeHourly;
    }


    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), while the cases run from 0
     * (Saturday) to 6. Example: Saturday is 7, so offset 0 reduces to 0, and offset 3 gives 10,
     * which reduces to 3.
     */
    private String weekdayName(int dayOffset) {

        // Today's date is read on every call, so labels depend on the day the forecast is parsed,
        // not on the dt values in the JSON. For example, parsing on a Wednesday (day-of-week 4)
        // maps offset 0 to case 4, and offset 3 to 7, which reduces to 0.
        int dow = new CalendarDate().getDayOfWeek();
        dow = dow + dayOffset;
        // Subtracting 7 handles any large offset. An offset of -2 or lower can make the result
        // negative, and a negative result falls to the default case.
        while (dow > 6) {
            dow -= 7;
        }
        switch (dow) {
            case 0:
                return "شنبه";
            case 1:
                return "یکشنبه";
            case 2:
                return "دوشنبه";
            case 3:
                return "سه شنبه";
            case 4:
                return "چهارشنبه";
            case 5:
                return "پنجشنبه";
            case 6:
                return "جمعه";
            default:
                return "جمعه";
        }
    }

    public DailyForecast getDaily() {
        return daily;
    }

    public void setDaily(DailyForecast daily) {
        this.daily = daily;
    }

    /**
     * Items are kept in array order, so entry0 is the first element of "list" whatever its
     * timestamp.
     */
    public class ThreeHourForecast {

        /**
         * Slots for list positions 0 to 23; a shorter list leaves the remaining slots null.
         */
        ThreeHourEntry entry0, entry1, entry2, entry3, entry4, entry5, entry6, entry7, entry8, entry9, entry10, entry11,
                entry12, entry13, entry14, entry15, entry16, entry17, entry18, entry19, entry20, entry21, entry22, entry23;

        public ThreeHourForecast(String json) throws JSONException {
            // getJSONArray throws JSONException when "list" is absent or not an array, and that
            // exception leaves the WeatherData constructor too.
            JSONArray list = new JSONObject(json).getJSONArray("list");

            for (int i = 0; i < list.length(); i++) {
                // No case matches from index 24 on, so those items are never read and cannot cause
                // an exception. Items at 0 to 23 must be JSON objects, or getJSONObject throws out
                // of the constructor.
                switch (i) {
                    case 0:
                        entry0 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 1:
                        entry1 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 2:
                        entry2 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 3:
                        entry3 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 4:
                        entry4 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 5:
                        entry5 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 6:
                        entry6 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 7:
                        entry7 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 8:
                        entry8 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 9:
                        entry9 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 10:
                        entry10 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 11:
                        entry11 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 12:
                        entry12 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 13:
                        entry13 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 14:
                        entry14 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 15:
                        entry15 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 16:
                        entry16 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 17:
                        entry17 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 18:
                        entry18 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 19:
                        entry19 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 20:
                        entry20 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 21:
                        entry21 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 22:
                        entry22 = new ThreeHourEntry(list.getJSONObject(i));
                        break;
                    case 23:
                        entry23 = new ThreeHourEntry(list.getJSONObject(i));
                        break;

                }
            }
        }

        /**
         * Only the first slot has a getter here; the other entry fields have package access.
         */
        public ThreeHourEntry getEntry0() {
            return entry0;
        }

        /**
         * One item of the three-hour list. Fields set before a failing key keep their values, and
         * the rest stay at Java defaults (0, 0.0 or null).
         */
        public class ThreeHourEntry {
            private int weatherId;
            private String weatherMain;
            private String description;
            private double temp;
            private String icon;
            private long timestamp;
            private String time;

            public ThreeHourEntry(JSONObject object) {
                // The setters run top to bottom, so the first missing key decides how much is
                // filled. For example, a missing "main" object leaves temp, weatherId,
                // weatherMain, description and icon unset, while timestamp and time are kept.
                try {
                    // dt is stored as read, unlike DailyEntry, which multiplies it by 1000.
                    this.setTimestamp(object.getLong("dt"));
                    // Takes the text after the first space and keeps its first five characters, so
                    // a time part of 21:00:00 gives "21:00". The next line turns hour 21 into (21
                    // + 3) % 24 = 0, passes it to padNumber, then appends ":" and the minutes
                    // "00".
                    String hourMinute = object.getString("dt_txt").split(" ")[1].substring(0, 5);
                    // the hour is moved forward by three for display, past midnight to the next day
                    this.setTime(AppHelper.getInstance().padNumber((Integer.parseInt(hourMinute.split(":")[0]) + 3) % 24) + ":" + hourMinute.split(":")[1]);
                    this.setTemp(object.getJSONObject("main").getDouble("temp"));
                    // Only element 0 of the "weather" array is read; an empty array throws here,
                    // and the catch leaves the entry partly filled.
                    this.setWeatherId(object.getJSONArray("weather").getJSONObject(0).getInt("id"));
                    this.setWeatherMain(object.getJSONArray("weather").getJSONObject(0).getString("main"));
                    this.setDescription(object.getJSONArray("weather").getJSONObject(0).getString("description"));
                    this.setIcon(object.getJSONArray("weather").getJSONObject(0).getString("icon"));
                } catch (JSONException e) {
                    // The exception is only printed, so the caller gets no sign that the entry is
                    // incomplete.
                    e.printStackTrace();
                }
            }

            public void setTimestamp(long timestamp) {
                this.timestamp = timestamp;
            }


            public void setTemp(double temp) {
                this.temp = temp;
            }

            public void setWeatherId(int weatherId) {
                this.weatherId = weatherId;
            }

            public void setWeatherMain(String weatherMain) {
                this.weatherMain = weatherMain;
            }

            public String getDescription() {
                return description;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public double getTemp() {
                return temp;
            }

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public void setTime(String time) {
                this.time = time;
            }

        }

    }

    /**
     * Reads the daily response into ten slots and gives each entry a weekday label from its list
     * position.
     */
    public class DailyForecast {
        /**
         * Positions 0 to 9 only, with unfilled slots left null; of these, day0 to day5 have
         * getters.
         */
        private DailyEntry day0, day1, day2, day3, day4, day5, day6, day7, day8, day9;


        public DailyForecast(String json) throws JSONException {

            JSONArray list = new JSONObject(json).getJSONArray("list");

            for (int i = 0; i < list.length(); i++) {
                switch (i) {
                    case 0:
                        day0 = new DailyEntry(list.getJSONObject(i));
                        // The list index is the day offset, so day0 gets today's name and day1 the
                        // next day's. For example, from a Friday (6), index 8 gives 14, which
                        // reduces to 7 and then 0.
                        day0.setLabel(weekdayName(i));
                        break;
                    case 1:
                        day1 = new DailyEntry(list.getJSONObject(i));
                        day1.setLabel(weekdayName(i));
                        break;
                    case 2:
                        day2 = new DailyEntry(list.getJSONObject(i));
                        day2.setLabel(weekdayName(i));
                        break;
                    case 3:
                        day3 = new DailyEntry(list.getJSONObject(i));
                        day3.setLabel(weekdayName(i));
                        break;
                    case 4:
                        day4 = new DailyEntry(list.getJSONObject(i));
                        day4.setLabel(weekdayName(i));
                        break;
                    case 5:
                        day5 = new DailyEntry(list.getJSONObject(i));
                        day5.setLabel(weekdayName(i));
                        break;
                    case 6:
                        day6 = new DailyEntry(list.getJSONObject(i));
                        day6.setLabel(weekdayName(i));
                        break;
                    case 7:
                        day7 = new DailyEntry(list.getJSONObject(i));
                        day7.setLabel(weekdayName(i));
                        break;
                    case 8:
                        day8 = new DailyEntry(list.getJSONObject(i));
                        day8.setLabel(weekdayName(i));
                        break;
                    case 9:
                        day9 = new DailyEntry(list.getJSONObject(i));
                        day9.setLabel(weekdayName(i));
                        break;

                }
            }
        }

        public DailyEntry getDay0() {
            return day0;
        }

        public DailyEntry getDay5() {
            return day5;
        }

        public DailyEntry getDay4() {
            return day4;
        }

        public DailyEntry getDay3() {
            return day3;
        }

        public DailyEntry getDay2() {
            return day2;
        }

        public DailyEntry getDay1() {
            return day1;
        }

        /**
         * One item of the daily list; its fields have package access and only some have getters.
         */
        public class DailyEntry {
            long timestamp;
            double tempMin;
            double tempMax;
            double tempDay;
            double tempNight;
            double tempEve;
            double tempMorn;
            double pressure;
            double humidity;
            int weatherId;
            String weatherMain;
            String description;
            String icon;
            double speed;
            double deg;
            double clouds;
            double rain;
            /**
             * Not read from JSON; it stays null until DailyForecast calls setLabel right after
             * construction.
             */
            String label;

            public DailyEntry(JSONObject object) {
                // A missing key stops the rest of this block but not the separate rain lookup
                // below.
                try {
                    // Stored as dt times 1000, for example 1500000000 becomes 1500000000000; the L
                    // suffix keeps the product in long.
                    this.setTimestamp(object.getLong("dt") * 1000L);
                    this.setTempDay(object.getJSONObject("temp").getDouble("day"));
                    this.setTempMin(object.getJSONObject("temp").getDouble("min"));
                    this.setTempMax(object.getJSONObject("temp").getDouble("max"));
                    this.setTempNight(object.getJSONObject("temp").getDouble("night"));
                    this.setTempEve(object.getJSONObject("temp").getDouble("eve"));
                    this.setTempMorn(object.getJSONObject("temp").getDouble("morn"));
                    this.setPressure(object.getDouble("pressure"));
                    this.setHumidity(object.getDouble("humidity"));
                    // As in ThreeHourEntry, only the first "weather" element is read.
                    this.setWeatherId(object.getJSONArray("weather").getJSONObject(0).getInt("id"));
                    this.setWeatherMain(object.getJSONArray("weather").getJSONObject(0).getString("main"));
                    this.setDescription(object.getJSONArray("weather").getJSONObject(0).getString("description"));
                    this.setIcon(object.getJSONArray("weather").getJSONObject(0).getString("icon"));
                    this.setSpeed(object.getDouble("speed"));
                    this.setDeg(object.getDouble("deg"));
                    this.setClouds(object.getDouble("clouds"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Rain has its own try, so a missing "rain" key gives 0 without a stack trace.
                // This lookup runs even when the block above failed.
                try {
                    this.setRain(object.getDouble("rain"));
                } catch (JSONException e) {
                    this.setRain(0D);
                }

            }

            public void setTimestamp(long timestamp) {
                this.timestamp = timestamp;
            }

            public double getTempMin() {
                return tempMin;
            }

            public void setTempMin(double tempMin) {
                this.tempMin = tempMin;
            }

            public double getTempMax() {
                return tempMax;
            }

            public void setTempMax(double tempMax) {
                this.tempMax = tempMax;
            }

            public void setTempDay(double tempDay) {
                this.tempDay = tempDay;
            }

            public void setTempNight(double tempNight) {
                this.tempNight = tempNight;
            }

            public void setTempEve(double tempEve) {
                this.tempEve = tempEve;
            }

            public void setTempMorn(double tempMorn) {
                this.tempMorn = tempMorn;
            }

            public void setPressure(double pressure) {
                this.pressure = pressure;
            }

            public double getHumidity() {
                return humidity;
            }

            public void setHumidity(double humidity) {
                this.humidity = humidity;
            }

            public void setWeatherId(int weatherId) {
                this.weatherId = weatherId;
            }

            public void setWeatherMain(String weatherMain) {
                this.weatherMain = weatherMain;
            }

            public String getDescription() {
                return description;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public double getSpeed() {
                return speed;
            }

            public void setSpeed(double speed) {
                this.speed = speed;
            }

            public void setDeg(double deg) {
                this.deg = deg;
            }

            public double getClouds() {
                return clouds;
            }

            public void setClouds(double clouds) {
                this.clouds = clouds;
            }

            public void setRain(double rain) {
                this.rain = rain;
            }

            public String getLabel() {
                return label;
            }

            public void setLabel(String label) {
                this.label = label;
            }
        }
    }

}
