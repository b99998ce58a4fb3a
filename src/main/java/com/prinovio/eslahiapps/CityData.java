/*
 * Holds city names, English names and coordinates as parallel arrays that share one index, plus a
 * sorted copy of the names for display. Lookups by name scan an array linearly and use the first
 * match; a name that is not found resolves to index 0.
 */
package com.prinovio.eslahiapps;

import java.util.ArrayList;
import java.util.Collections;

public class CityData {

    private String[] names;
    private String[] englishNames;
    private String[] latitudes;
    private String[] longitudes;
    private ArrayList<String> sortedNames;

    public CityData(String[] names, String[] englishNames, String[] latitudes, String[] longitudes) {
        this.names = names;
        this.englishNames = englishNames;
        this.latitudes = latitudes;
        this.longitudes = longitudes;

        // Only this copy is sorted; the arrays keep their order, so a position in the sorted list
        // is not an index into them.
        sortedNames = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            sortedNames.add(names[i]);
        }
        Collections.sort(sortedNames);

    }

    public String getEnglishName(int index) {


        return englishNames[index];
    }

    /**
     * An unknown name resolves to index 0, so it gets the first city's English name.
     */
    public String getEnglishName(String name) {

        return getEnglishName(indexOf(name, false));
    }

    public String getLatitude(String name, boolean isEnglishName) {

        // Coordinates are strings, kept as given to the constructor; an unknown name gives the
        // first city's value.
        return isEnglishName ? latitudes[indexOf(name, true)] : latitudes[indexOf(name, false)];
    }

    public String[] getSortedNames() {
        String[] arr = new String[sortedNames.size()];

        // Returns a new array on each call, so callers cannot reorder the stored list.
        return sortedNames.toArray(arr);

    }

    public String getLongitude(String name, boolean isEnglishName) {

        return isEnglishName ? longitudes[indexOf(name, true)] : longitudes[indexOf(name, false)];
    }

    // Returns 0 when the name is not found
    public int indexOf(String name, boolean isEnglishName) {
        if (isEnglishName) {

                for (int i = 0; i < englishNames.length; i++)
                    if (englishNames[i].equals(name))
                        return i;
                }

        else {

            for (int i = 0; i < names.length; i++)
                if (names[i].equals(name))
                    return i;
        }

            return 0;
    }

}
