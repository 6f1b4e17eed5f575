package app.glint.skinagent;

import app.glint.skinagent.asm.ClassReader;
import app.glint.skinagent.asm.ClassVisitor;
import app.glint.skinagent.asm.ClassWriter;
import app.glint.skinagent.asm.MethodVisitor;
import app.glint.skinagent.asm.Opcodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

/**
 * A Java agent that patches authlib's session services so that every return from
 * their packed-textures and textures getters passes through the methods in
 * {@link Helper}, which are copied into the patched class.
 */
public final class SkinAgent implements ClassFileTransformer {

    /**
     * Names are in the internal slash form that transform receives.
     */
    private static final Set<String> TARGETS = new HashSet<>();
    static {
        TARGETS.add("com/mojang/authlib/yggdrasil/YggdrasilMinecraftSessionService");
        TARGETS.add("com/mojang/authlib/services/MinecraftServicesSessionService");
    }

    private static final String PACKED = "getPackedTextures";
    private static final String PACKED_DESC =
            "(Lcom/mojang/authlib/GameProfile;)Lcom/mojang/authlib/properties/Property;";
    private static final String PACKED_HELPER = "glint$orFetch";
    private static final String PACKED_HELPER_DESC =
            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

    private static final String TEXTURES = "getTextures";
    private static final String TEXTURES_DESC =
            "(Lcom/mojang/authlib/GameProfile;Z)Ljava/util/Map;";
    private static final String TEXTURES_HELPER = "glint$orFill";
    private static final String TEXTURES_HELPER_DESC =
            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;";

    /**
     * The transformer is registered without retransformation, so it only sees classes loaded after
     * this call.
     */
    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new SkinAgent());
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        // Returning null tells the JVM to keep the class bytes as they are.
        if (!TARGETS.contains(name)) {
            return null;
        }
        try {
            return patch(name, bytes);
        } catch (Throwable t) {
            // Any patching failure falls back to the unmodified class.
            System.err.println("[Glint skins] left the game unchanged: " + t);
            return null;
        }
    }

    static byte[] patch(final String owner, final byte[] original) throws IOException {
        final ClassReader reader = new ClassReader(original);
        // Building the writer from the reader copies the constant pool. COMPUTE_MAXS raises max
        // stack for the extra pushed values. Stack map frames stay valid because the inserted code
        // has no branches.
        final ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        // Names of the helper methods the patched methods call; these are copied
        // into the class afterwards.
        final Set<String> helpers = new HashSet<String>();

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                MethodVisitor out = super.visitMethod(access, name, desc, signature, exceptions);
                // Abstract methods have no body to patch, and static ones have no
                // instance to pass to the helper.
                if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) != 0) {
                    return out;
                }
                // Both name and descriptor must match, so overloads are left alone.
                boolean packed = PACKED.equals(name) && PACKED_DESC.equals(desc);
                boolean textures = TEXTURES.equals(name) && TEXTURES_DESC.equals(desc);
                if (!packed && !textures) {
                    return out;
                }
                helpers.add(packed ? PACKED_HELPER : TEXTURES_HELPER);
                return new MethodVisitor(Opcodes.ASM9, out) {
                    @Override
                    public void visitInsn(int opcode) {
                        // Before ARETURN the stack holds the result. Pushing this and slot 1 (plus
                        // slot 2 for getTextures) gives result, this, profile[, requireSecure],
                        // the helper's parameter order. The helper pops these and pushes one
                        // Object.
                        if (opcode == Opcodes.ARETURN) {
                            // Replace whatever would be returned with the helper's
                            // answer, handing it the original result so an empty one
                            // can be resolved and anything else kept untouched.
                            super.visitVarInsn(Opcodes.ALOAD, 0); // this
                            super.visitVarInsn(Opcodes.ALOAD, 1); // the GameProfile
                            if (packed) {
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, owner,
                                        PACKED_HELPER, PACKED_HELPER_DESC, false);
                                // The helper returns Object, so the cast restores the declared
                                // return type that ARETURN is verified against.
                                super.visitTypeInsn(Opcodes.CHECKCAST,
                                        "com/mojang/authlib/properties/Property");
                            } else {
                                super.visitVarInsn(Opcodes.ILOAD, 2); // requireSecure
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, owner,
                                        TEXTURES_HELPER, TEXTURES_HELPER_DESC, false);
                                super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/Map");
                            }
                        }
                        super.visitInsn(opcode);
                    }
                };
            }
        }, 0);

        if (helpers.isEmpty()) {
            // Neither method was found; leave the class as it was.
            return null;
        }
        // Helpers are copied only after accept has finished, when the set holds every helper the
        // patched methods call.
        copyHelpers(writer, helpers);
        return writer.toByteArray();
    }

    /**
     * Copies the named helper methods from Helper.class into the class being
     * written, as public static synthetic methods.
     */
    private static void copyHelpers(final ClassWriter writer, final Set<String> helpers)
            throws IOException {
        byte[] helper;
        // Helper.class is read as a resource beside SkinAgent.class in the agent's own jar.
        try (InputStream in = SkinAgent.class.getResourceAsStream("Helper.class")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            helper = out.toByteArray();
        }

        // The visitor has no delegate, so only helper methods handed to the writer are copied. The
        // constructor and class attributes are dropped.
        new ClassReader(helper).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                if (!helpers.contains(name)) {
                    return null;
                }
                // The access is forced to public static synthetic, and the generic signature and
                // throws clause are dropped. The bodies reference only JDK types, so they link
                // inside the target class.
                return writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC
                                | Opcodes.ACC_STATIC,
                        name, desc, null, null);
            }
        }, 0);
    }
}
