import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.services.MinecraftServicesSessionService;
import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An example that plays the game's part in offline mode, with the authlib stand-in: arguments
 * are the profiles file and player names. For each name it prints the packed textures from the
 * newer session service and the texture map from the older one, asked on a thread named as the
 * game's worker pool names its threads.
 */
public final class OfflineGame {
    public static void main(final String[] args) throws InterruptedException {
        final MinecraftServicesSessionService services =
                new MinecraftServicesSessionService(args[0]);
        final YggdrasilMinecraftSessionService yggdrasil =
                new YggdrasilMinecraftSessionService(args[0]);
        Thread worker = new Thread(() -> {
            for (int i = 1; i < args.length; i++) {
                // Offline mode names each player with a version-3 UUID made from the name.
                GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(
                        ("OfflinePlayer:" + args[i]).getBytes(StandardCharsets.UTF_8)), args[i]);
                Property packed = services.getPackedTextures(profile);
                System.out.println(profile.getName() + " "
                        + (packed == null ? null : packed.getValue()) + " "
                        + yggdrasil.getTextures(profile, false));
            }
        }, "Worker-Main-1");
        worker.start();
        worker.join();
    }
}
