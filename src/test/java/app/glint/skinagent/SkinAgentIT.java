/*
 * Checks that SkinAgent.transform returns null for input it must not change. It tries a class name
 * other than the target, the target name with the bytes of a class that lacks the patched methods,
 * and bytes that are not a class file at all. The last test sends System.err to a buffer, so the
 * one-line report can be checked, and puts it back in finally.
 */
package app.glint.skinagent;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.services.MinecraftServicesSessionService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Calls the transformer with classes that it must leave as they are.
 */
class SkinAgentIT {
    /**
     * The name is in the slash-separated internal form that transformers receive.
     */
    private static final String TARGET =
            "com/mojang/authlib/services/MinecraftServicesSessionService";

    private static byte[] bytesOf(Class<?> type) throws Exception {
        // getSimpleName matches the class file name only for top-level classes, and Paths.get on
        // the URI works only when the class sits in a directory, not in a jar.
        String file = type.getSimpleName() + ".class";
        return Files.readAllBytes(Paths.get(type.getResource(file).toURI()));
    }

    @Test
    void leavesOtherClassesAndTargetsWithoutTheMethods() throws Exception {
        SkinAgent agent = new SkinAgent();
        // These are the target's real bytes under another name, so only the name can make the
        // agent skip them.
        assertNull(agent.transform(null, "com/example/SessionService", null, null,
                bytesOf(MinecraftServicesSessionService.class)));
        assertNull(agent.transform(null, TARGET, null, null, bytesOf(ProfileResult.class)));
    }

    @Test
    void unreadableClassIsLeftUnchangedAndReported() {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            assertNull(new SkinAgent().transform(null, TARGET, null, null, new byte[] {1, 2, 3}));
        } finally {
            // stderr is put back before the check, so a failed assertion is printed to the real
            // stream.
            System.setErr(err);
        }
        assertTrue(printed.toString().startsWith("[Glint skins] left the game unchanged: "));
    }
}
