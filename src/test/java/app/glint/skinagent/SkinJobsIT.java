/*
 * Tests the skin lookups through the patched session services, which read a profiles file written
 * once for the whole class. The file knows alex under his offline id and a random id named online.
 * The tests expect alex's skin to be supplied when his profile has no textures of its own. They
 * expect his own textures to be kept, and expect nothing for version-4 ids or for offline names
 * that the file lacks. The texture map is expected to be filled only when it is asked for on a
 * thread named like a worker or pool thread.
 */
package app.glint.skinagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.services.MinecraftServicesSessionService;
import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;

/**
 * Runs both skin jobs through the authlib stand-in, which the agent that this JVM was started
 * with has patched.
 */
class SkinJobsIT {
    private static final String ALEX_SKIN = "SKIN=http://textures.test/alex";
    private static final Map<String, String> ALEX_TEXTURES =
            Collections.singletonMap("SKIN", "http://textures.test/alex");
    /** A version-4 UUID that the server knows. */
    private static final UUID ONLINE = UUID.randomUUID();

    @TempDir
    static Path dir;
    private static MinecraftServicesSessionService services;
    private static YggdrasilMinecraftSessionService yggdrasil;

    @BeforeAll
    static void writeProfiles() throws Exception {
        // Each line has three whitespace-separated fields, uuid, name and textures value, which is
        // the only shape the file lookup accepts.
        Path profiles = Files.write(dir.resolve("profiles.txt"), Arrays.asList(
                offline("alex").getId() + " alex " + ALEX_SKIN,
                ONLINE + " online SKIN=http://textures.test/online"));
        // Both services read the same file, so they agree on which profiles are known.
        services = new MinecraftServicesSessionService(profiles.toString());
        yggdrasil = new YggdrasilMinecraftSessionService(profiles.toString());
    }

    private static GameProfile offline(String name) {
        // nameUUIDFromBytes gives the same version-3 id for a name on every call, so
        // offline("alex") always matches the file's first line.
        return new GameProfile(UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /**
     * Asks for the profile's textures on a thread of the given name.
     */
    private static Map<String, String> texturesOn(String thread, GameProfile profile)
            throws Exception {
        // The call runs on a thread with the given name because the expected result depends on
        // that name; get blocks until the call is done and rethrows any failure.
        FutureTask<Map<String, String>> task =
                new FutureTask<>(() -> yggdrasil.getTextures(profile, false));
        new Thread(task, thread).start();
        return task.get();
    }

    @Test
    void packedTexturesAreFetchedForOfflineProfiles() {
        // alex's profile has no properties of its own, so without the patch getPackedTextures
        // would return null; the expected value comes from the file.
        assertEquals(ALEX_SKIN, services.getPackedTextures(offline("alex")).getValue());
    }

    @Test
    void texturesAreFilledForOfflineProfilesOnWorkerThreads() throws Exception {
        assertEquals(ALEX_TEXTURES, texturesOn("Worker-Main-1", offline("alex")));
    }

    @Test
    void ownTexturesAreKept() throws Exception {
        GameProfile alex = offline("alex");
        Property own = new Property("textures", "SKIN=http://textures.test/own");
        // The profile's own textures are put in before either call, and assertSame then expects
        // that very Property back, not the one from the file.
        alex.getProperties().put("textures", own);
        assertSame(own, services.getPackedTextures(alex));
        assertEquals(Collections.singletonMap("SKIN", "http://textures.test/own"),
                texturesOn("Worker-Main-1", alex));
    }

    @Test
    void otherUuidVersionsAndUnknownProfilesStayEmpty() throws Exception {
        // ONLINE is in the file but has a version-4 id, and steve has a version-3 id but is not in
        // the file; both are expected to get null and an empty map.
        for (GameProfile profile : Arrays.asList(new GameProfile(ONLINE, "online"),
                offline("steve"))) {
            assertNull(services.getPackedTextures(profile));
            assertEquals(Collections.emptyMap(), texturesOn("Worker-Main-1", profile));
        }
    }

    @Test
    void texturesAreFilledOnPoolThreadsOnly() throws Exception {
        // The same offline profile gives an empty map on "Render thread" but alex's textures on a
        // pool-named thread.
        assertEquals(Collections.emptyMap(), texturesOn("Render thread", offline("alex")));
        assertEquals(ALEX_TEXTURES, texturesOn("pool-2-thread-1", offline("alex")));
    }
}
