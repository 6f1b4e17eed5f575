package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.services.MinecraftServicesSessionService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A stand-in for the game's authlib session service, older calls. Profiles are looked up in the
 * same plain text file as {@link MinecraftServicesSessionService} reads.
 */
public class YggdrasilMinecraftSessionService {
    private final MinecraftServicesSessionService server;

    public YggdrasilMinecraftSessionService(String profiles) {
        this.server = new MinecraftServicesSessionService(profiles);
    }

    /**
     * Returns a copy of the profile with its textures property from the file, or the profile
     * itself when the file doesn't know it.
     */
    public GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure)
            throws IOException {
        ProfileResult known = server.fetchProfile(profile.getId(), requireSecure);
        if (known == null) {
            return profile;
        }
        GameProfile filled = new GameProfile(profile.getId(), profile.getName());
        for (Property textures : known.profile().getProperties().get("textures")) {
            filled.getProperties().put("textures", textures);
        }
        return filled;
    }

    /**
     * Returns the first textures property's value, {@code TYPE=url} pairs split on commas, as a
     * map; an empty map when there is none.
     */
    public Map<String, String> getTextures(GameProfile profile, boolean requireSecure) {
        // Unlike authlib, which decodes a Base64 JSON textures value and can check its signature,
        // this stub reads the value as plain TYPE=url text and ignores requireSecure.
        Map<String, String> textures = new HashMap<>();
        Iterator<Property> properties = profile.getProperties().get("textures").iterator();
        if (properties.hasNext()) {
            for (String pair : properties.next().getValue().split(",")) {
                String[] typeAndUrl = pair.split("=", 2);
                textures.put(typeAndUrl[0], typeAndUrl[1]);
            }
        }
        return textures;
    }
}
