package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the game's authlib PropertyMap: the properties of a profile, several a name.
 */
public class PropertyMap {
    /**
     * Unlike authlib's PropertyMap, which is a Guava multimap, this stub has only get and put.
     */
    private final Map<Object, List<Property>> byName = new HashMap<>();

    /**
     * Returns the properties under the name, an empty collection when there are none.
     */
    public Collection<Property> get(Object name) {
        List<Property> found = byName.get(name);
        return found == null ? Collections.<Property>emptyList() : found;
    }

    public boolean put(String name, Property property) {
        return byName.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
    }
}
