package com.mojang.authlib.services;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * A stand-in for the game's authlib session service, newer calls. A plain text file stands in
 * for the session server: one known profile a line, {@code <uuid> <name> <textures value>}.
 */
public class MinecraftServicesSessionService {
    private final Path profiles;

    public MinecraftServicesSessionService(String profiles) {
        this.profiles = Paths.get(profiles);
    }

    /**
     * Returns the profile's first textures property, or null.
     */
    public Property getPackedTextures(GameProfile profile) {
        for (Property textures : profile.getProperties().get("textures")) {
            return textures;
        }
        return null;
    }

    /**
     * Returns the profile that the file holds for the id, with its textures property, or null.
     */
    public ProfileResult fetchProfile(UUID id, boolean requireSecure) throws IOException {
        for (String line : Files.readAllLines(profiles, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && id.equals(UUID.fromString(fields[0]))) {
                GameProfile profile = new GameProfile(id, fields[1]);
                profile.getProperties().put("textures", new Property("textures", fields[2]));
                return new ProfileResult(profile);
            }
        }
        return null;
    }
}
