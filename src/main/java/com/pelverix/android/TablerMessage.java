package com.pelverix.android;

import java.util.List;
import java.util.Map;

/**
 * Base class for all messages.
 */
abstract class TablerMessage implements Comparable<TablerMessage> {

    /** The type of the message. */
    private final MessageType type;
    
    /**
     * Initialize the message of a specific type.
     */
    public TablerMessage(final MessageType type) {
        this.type = type;
    }

    /**
     * @return The type of the message.
     */
    public final MessageType getType() {
        return type;
    }
    
    /**
     * Compares two collections.
     *
     * @param collection1 the first collection.
     * @param collection2 the second collection.
     * @return the delta between the two collections.
     */
    protected static <T> int compareLists(final List<T> collection1, final List<T> collection2) {
        int delta = collection1.size() - collection2.size();
        if (delta != 0) {
            return delta;
        }
        
        // both are of the same size, try comparing each object in the list
        for (int i = 0; i < collection1.size(); i++) {
            final T obj = collection1.get(i);
            if (obj instanceof Comparable) {
                final Comparable c = (Comparable) obj;
                delta = c.compareTo(collection2.get(i));
                if (delta != 0) {
                    return delta;
                }
            }
        }
        
        return 0;
    }    
    
    /**
     * Compares two maps.
     *
     * @param map1 the first map.
     * @param map2 the second map.
     * @return the delta between the two maps.
     */
    protected static int compareMaps(final Map<String, Object> map1, final Map<String, Object> map2) {
        // a map with more keys is the greater one, in either order
        if (map1.size() != map2.size()) {
            return map1.size() - map2.size();
        }
        for (final String key : map1.keySet()) {
            if (!map2.containsKey(key)) {
                return -1;
            }

            // values, if Comparable
            final Object val1 = map1.get(key);
            if (!(val1 instanceof Comparable)) {
                continue;
            }
            final Comparable c = (Comparable) val1;
            final int delta = c.compareTo(map2.get(key));
            if (delta != 0) {
                return delta;
            }
        }
        
        return 0;
    }

    /**
     * Compare a list of values.
     *
     * @param values the list of deltas.
     * @return the first non-zero delta, or 0 if all are zero.
     */
    protected static int compareArrays(final int... values) {
        for (final int combined : values) {
            if (combined != 0) {
                return combined;
            }
        }
        return 0;
    }
}
