package app.glint.skinagent;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

/**
 * Helper methods that SkinAgent copies into authlib's session service classes.
 *
 * Both methods take their authlib arguments as plain objects and reach them by
 * reflection, so this class links against nothing heavier than the JDK itself.
 */
@SuppressWarnings("unused")
final class Helper {
    private Helper() {}

    /**
     * Returns the packed textures unchanged when there are any. Otherwise, for a
     * version-3 UUID, fetches the profile from the service and returns its first
     * textures property, or null if none can be found.
     */
    public static Object glint$orFetch(Object packed, Object service, Object profile) {
        // Existing packed textures are never replaced; only a missing property triggers a lookup.
        if (packed != null) {
            return packed;
        }
        try {
            Class<?> profileClass = profile.getClass();
            Method id;
            // The record-style accessor is tried first and the getter second, so either profile
            // shape works.
            try {
                id = profileClass.getMethod("id");
            } catch (NoSuchMethodException ignored) {
                id = profileClass.getMethod("getId");
            }

            // Only version-3 (name-based) UUIDs are looked up.
            UUID uuid = (UUID) id.invoke(profile);
            // Other UUID versions get null, the same answer the getter already gave.
            if (uuid == null || uuid.version() != 3) {
                return null;
            }

            Method fetch = service.getClass().getMethod("fetchProfile",
                    UUID.class, Boolean.TYPE);
            Object fetched = fetch.invoke(service, uuid, Boolean.TRUE);
            if (fetched == null) {
                return null;
            }
            Object filled = fetched.getClass().getMethod("profile").invoke(fetched);
            if (filled == null) {
                return null;
            }

            Method propertiesOf;
            try {
                propertiesOf = filled.getClass().getMethod("properties");
            } catch (NoSuchMethodException ignored) {
                propertiesOf = filled.getClass().getMethod("getProperties");
            }
            Object properties = propertiesOf.invoke(filled);
            Object textures = properties.getClass()
                    .getMethod("get", Object.class)
                    .invoke(properties, "textures");

            // Only the first textures property is returned; an empty collection falls through to
            // null.
            for (Object property : (Iterable<?>) textures) {
                return property;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the textures unchanged unless they are an empty map. An empty map is
     * replaced only on "Worker-Main-" and "pool-" threads, for a version-3 profile
     * without a textures property: the profile is filled through the service and
     * the filled profile's textures are parsed instead. Any failure keeps the
     * original map.
     */
    public static Object glint$orFill(Object textures, Object service,
                                      Object profile, boolean requireSecure) {
        // Null and non-empty maps pass through untouched.
        if (textures == null || !((Map<?, ?>) textures).isEmpty()) {
            return textures;
        }
        try {
            String thread = Thread.currentThread().getName();
            if (!thread.startsWith("Worker-Main-") && !thread.startsWith("pool-")) {
                return textures;
            }

            UUID id = (UUID) profile.getClass().getMethod("getId").invoke(profile);
            if (id == null || id.version() != 3) {
                return textures;
            }

            Method getProperties = profile.getClass().getMethod("getProperties");
            // The get method is taken from the declared return type, so the same Method also
            // serves the filled profile's properties.
            Method get = getProperties.getReturnType()
                    .getMethod("get", Object.class);
            Object properties = getProperties.invoke(profile);
            // If the profile already carries a textures property, the empty map is a real parse
            // result and is kept.
            if (((Iterable<?>) get.invoke(properties, "textures")).iterator().hasNext()) {
                return textures;
            }

            // getMethod needs an exact parameter type match, so a profile subclass fails here and
            // the original map is kept.
            Method fill = service.getClass().getMethod("fillProfileProperties",
                    profile.getClass(), Boolean.TYPE);
            Object filled = fill.invoke(service, profile, Boolean.TRUE);
            if (filled == null) {
                return textures;
            }

            Object filledProperties = getProperties.invoke(filled);
            if (!((Iterable<?>) get.invoke(filledProperties, "textures")).iterator().hasNext()) {
                return textures;
            }

            Method parse = service.getClass().getMethod("getTextures",
                    profile.getClass(), Boolean.TYPE);
            // This re-enters the patched getTextures, but that inner call stops at the
            // textures-property check because filled has one, so the recursion goes at most one
            // level deep.
            return parse.invoke(service, filled, requireSecure);
        } catch (Throwable ignored) {
            return textures;
        }
    }
}
