package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

/**
 * A stand-in for the game's authlib ProfileResult: the profile a session server returned.
 */
public class ProfileResult {
    /**
     * No actions set here, unlike authlib's ProfileResult.
     */
    private final GameProfile profile;

    public ProfileResult(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile profile() {
        return profile;
    }
}
