/*
 * Orders SystemConfiguration objects by the idSort of the emulated system their name maps to,
 * placing names unknown to EmulatedSystems.systems() last.
 */
package com.zalviria.nostalgia.configurator;

import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.systems.EmulatedSystem;
import com.zalviria.nostalgia.systems.EmulatedSystems;

import java.util.Comparator;
import java.util.HashMap;

class ConfigStandardSort implements Comparator<Object> {

    @Override
    public int compare (final Object objectA, final Object objectB) {
        // Both arguments must be SystemConfiguration instances; the casts fail for anything else.
        final String stringA = ((SystemConfiguration) objectA).getSystemName();
        final String stringB = ((SystemConfiguration) objectB).getSystemName();

        int result;
        final HashMap<String, EmulatedSystem> systems = EmulatedSystems.systems();
        // Systems unknown to EmulatedSystems.systems() sort after known ones, and equal to each
        // other; known systems sort by ascending idSort.
        if (systems.get(stringA) == null) {
            result = systems.get(stringB) == null ? 0 : 1;
        } else {
            final int valueA = systems.get(stringA).getIdSort();
            if (systems.get(stringB) == null) {
                result = -1;
            } else {
                final int valueB = systems.get(stringB).getIdSort();
                // Returns only -1, 0 or 1; for example, idSort 3 against 7 gives -1.
                result = valueA > valueB ? 1 : valueA < valueB ? -1 : 0;
            }
        }

        return result;
    }
}
