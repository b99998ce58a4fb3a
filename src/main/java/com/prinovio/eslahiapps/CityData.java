package com.prinovio.eslahiapps;

import java.util.ArrayList;
import java.util.Collections;

/**
 * City lookup over four parallel arrays. The same index in each array describes one city, so the
 * arrays must have equal length and order.
 */
public class CityData {

    private String[] names;
    private String[] localNames;
    private String[] shortNames;
    private String[] descriptions;
    private ArrayList<String> sortedNames;

    public CityData(String[] names, String[] localNames, String[] shortNames, String[] descriptions) {
        this.names = names;
        this.localNames = localNames;
        this.shortNames = shortNames;
        this.descriptions = descriptions;

        // A separate copy in natural String order, so the indices of the original arrays stay
        // unchanged.
        sortedNames = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            sortedNames.add(names[i]);
        }
        Collections.sort(sortedNames);

    }

    public String getLocalName(int index) {


        return localNames[index];
    }

    /**
     * An unknown name resolves to index 0, so it gets the first city's local name.
     */
    public String translate(String name) {

        return getLocalName(indexOf(name, false));
    }

    public String getShortName(String name, boolean isLocalName) {

        return isLocalName ? shortNames[indexOf(name, true)] : shortNames[indexOf(name, false)];
    }

    /**
     * Returns a new array on each call.
     */
    public String[] getSortedNames() {
        String[] arr = new String[sortedNames.size()];

        return sortedNames.toArray(arr);

    }

    public String getDescription(String name, boolean isLocalName) {

        return isLocalName ? descriptions[indexOf(name, true)] : descriptions[indexOf(name, false)];
    }

    // Returns 0 when the name is not found
    public int indexOf(String name, boolean isLocalName) {
        if (isLocalName) {

                for (int i = 0; i < localNames.length; i++)
                    if (localNames[i].equals(name))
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
