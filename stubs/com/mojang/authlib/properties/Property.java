package com.mojang.authlib.properties;

/**
 * A stand-in for the game's authlib Property: a named value, such as a profile's textures.
 */
public class Property {
    /**
     * Unlike authlib's Property, this stub holds no signature.
     */
    private final String name;
    private final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
