package com.brinetix.fabric;

import com.brinetix.LocalMusicPlayer;
import com.brinetix.BrineTixCommon;
import com.brinetix.VolumeUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/**
 * Registers and polls media key keybindings using REFLECTION, so the
 * KeyBinding constructor and category type are resolved at runtime.
 *
 * Newer API: KeyBinding has (String, InputUtil.Type, int, Category) — 4 args,
 *            where Category is created via Identifier.
 * Older API: the category is passed as a String.
 */
public class MusicKeybinds {

    private static final String CATEGORY_KEY = "key.category.simplemusicplayer";
    private static final String PREFIX = "\u00a7b[Music] ";

    // Keybind objects (shared)
    public static class_304 KEY_PAUSE_RESUME;
    public static class_304 KEY_STOP;
    public static class_304 KEY_SKIP;
    public static class_304 KEY_VOLUME_UP;
    public static class_304 KEY_VOLUME_DOWN;

    // Cached reflection objects (computed once)
    private static Object categoryObject = null; // The Category instance (or String for old versions)
    /**
     * Both caches are filled once and reused for every binding, so all five share one constructor
     * and one category value.
     */
    private static Constructor<?> keyBindingCtor = null;

    // ── Reflection helpers ────────────────────────────────────────────────────

    /**
     * Finds the KeyBinding constructor with the 4-arg signature:
     *   (String, InputUtil.Type, int, Category)
     * Falls back to any constructor with at least 3 args starting with a String.
     */
    private static Constructor<?> getKeyBindingConstructor() {
        if (keyBindingCtor != null) return keyBindingCtor;

        // Try 4-arg: (String, InputUtil.Type, int, Category)
        for (Constructor<?> ctor : class_304.class.getDeclaredConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            // Only the first three parameter types are checked. Whatever the fourth one is gets
            // treated as the category in getCategory.
            if (params.length == 4
                    && params[0] == String.class
                    && params[1] == class_3675.class_307.class
                    && params[2] == int.class) {
                ctor.setAccessible(true);
                keyBindingCtor = ctor;
                return keyBindingCtor;
            }
        }

        // Fallback: any constructor with 3+ args starting with the translation key
        for (Constructor<?> ctor : class_304.class.getDeclaredConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length >= 3
                    && params[0] == String.class) {
                // Last param might be String (category) or a Category type
                ctor.setAccessible(true);
                keyBindingCtor = ctor;
                return keyBindingCtor;
            }
        }

        // Returning null leaves the cache empty, so every later call repeats the search and this
        // log.
        BrineTixCommon.LOGGER.error("[Music] CRITICAL: Could not find ANY KeyBinding constructor!");
        return null;
    }

    /**
     * Resolves the keybind category appropriate for the running Minecraft version.
     */
    private static Object getCategory() {
        if (categoryObject != null) return categoryObject;

        Constructor<?> ctor = getKeyBindingConstructor();
        // The string is returned without being cached, so a later call retries the lookup.
        if (ctor == null) return CATEGORY_KEY;

        Class<?>[] params = ctor.getParameterTypes();
        // The category type is always taken from the last parameter, for both the four-arg match
        // and the fallback.
        Class<?> catClass = params[params.length - 1];

        // Old API: category is a String
        if (catClass == String.class) {
            categoryObject = CATEGORY_KEY;
            return categoryObject;
        }

        // New API: category is a Record/Enum
        try {
            // Method A: Factory method like Category.create(Id)
            Method createMethod = null;
            // The first match wins. The name check also accepts a type called Identifier that is
            // not class_2960 itself.
            for (Method m : catClass.getDeclaredMethods()) {
                if (m.getParameterCount() == 1
                        && m.getReturnType() == catClass) {
                    Class<?> paramType = m.getParameterTypes()[0];
                    // Check if parameter is the Identifier class or a class named "Identifier"
                    if (paramType == class_2960.class || paramType.getSimpleName().equals("Identifier")) {
                        createMethod = m;
                        break;
                    }
                }
            }

            // Built once, before the branches, so Method A and Method B pass the same id.
            class_2960 id = class_2960.method_60655(BrineTixCommon.MOD_ID, "category");

            if (createMethod != null) {
                createMethod.setAccessible(true);
                // invoke is called with a null receiver, so the method found must be static.
                // Otherwise it throws into the catch below.
                categoryObject = createMethod.invoke(null, id);
                return categoryObject;
            }

            // Method B: direct record constructor
            for (Constructor<?> c : catClass.getDeclaredConstructors()) {
                // Any one-arg constructor is taken. If it does not accept the id, newInstance
                // throws into the catch below.
                if (c.getParameterCount() == 1) {
                    c.setAccessible(true);
                    categoryObject = c.newInstance(id);
                    return categoryObject;
                }
            }

            // Method C: use the MISC category via reflection
            Object misc = catClass.getField("MISC").get(null);
            categoryObject = misc;
            return categoryObject;

        } catch (Exception e) {
            // The fallback string is not cached, so each createKeyBinding call re-runs this
            // reflection and may log again.
            BrineTixCommon.LOGGER.error("[Music] Failed to create Category record via reflection", e);
            // Last resort: pass the string key
            return CATEGORY_KEY;
        }
    }

    /**
     * Creates a KeyBinding via reflection from whichever constructor is available.
     */
    private static class_304 createKeyBinding(String translationKey, int keyCode) {
        try {
            Constructor<?> ctor = getKeyBindingConstructor();
            if (ctor == null) return null;
            Object category = getCategory();

            if (ctor.getParameterCount() == 4) {
                // (String, InputUtil.Type, int, Category)
                return (class_304) ctor.newInstance(translationKey, class_3675.class_307.field_1668, keyCode, category);
            } else {
                // Other signatures: last parameter is the category
                Object[] args = new Object[ctor.getParameterCount()];
                // Slots are filled left to right and the category is written last, so it always
                // takes the final parameter. Any slots in between stay null.
                args[0] = translationKey;
                if (args.length > 1) args[1] = class_3675.class_307.field_1668;
                if (args.length > 2) args[2] = keyCode;
                args[args.length - 1] = category;
                return (class_304) ctor.newInstance(args);
            }
        } catch (Exception e) {
            BrineTixCommon.LOGGER.error("[Music] Failed to create KeyBinding '{}': {}", translationKey, e.getMessage(), e);
            // A null result tells registerSafe to skip registration rather than throw.
            return null;
        }
    }

    // ── Registration ──────────────────────────────────────────────────────────

    /**
     * Must be called during client initialization (before game registers keys).
     */
    public static void registerKeybinds() {
        // All five use key code -1. A failed binding leaves its field null, and the tick handler
        // skips null fields.
        KEY_PAUSE_RESUME = registerSafe("key.simplemusicplayer.pause_resume", -1);
        KEY_STOP         = registerSafe("key.simplemusicplayer.stop",         -1);
        KEY_SKIP         = registerSafe("key.simplemusicplayer.skip",         -1);
        KEY_VOLUME_UP    = registerSafe("key.simplemusicplayer.volume_up",    -1);
        KEY_VOLUME_DOWN  = registerSafe("key.simplemusicplayer.volume_down",  -1);
    }

    private static class_304 registerSafe(String translationKey, int keyCode) {
        class_304 kb = createKeyBinding(translationKey, keyCode);
        if (kb != null) {
            return KeyBindingHelper.registerKeyBinding(kb);
        }
        BrineTixCommon.LOGGER.warn("[Music] Skipping keybind '{}' \u2014 creation failed.", translationKey);
        return null;
    }

    /**
     * Registers the keybinds and polls them every client tick.
     * Must be called during client initialization.
     */
    public static void register(LocalMusicPlayer player) {
        registerKeybinds();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // While field_1724 is null, the handler returns before any binding is polled.
            if (client.field_1724 == null) return;

            if (KEY_PAUSE_RESUME != null) {
                // Runs once for each true result from method_1436, so several results in one tick
                // each act separately.
                while (KEY_PAUSE_RESUME.method_1436()) {
                    // With nothing playing or paused, the press is ignored and no message is sent.
                    if (!player.isPlaying() && !player.isPaused()) continue;
                    boolean nowPaused = !player.isPaused();
                    player.setPaused(nowPaused);
                    sendMsg(client, nowPaused ? PREFIX + "\u00a7ePaused." : PREFIX + "\u00a7aResumed.");
                }
            }
            if (KEY_STOP != null) {
                while (KEY_STOP.method_1436()) {
                    // Stop and its message run even when nothing is playing.
                    player.stop();
                    sendMsg(client, PREFIX + "\u00a7cPlayback stopped.");
                }
            }
            if (KEY_SKIP != null) {
                while (KEY_SKIP.method_1436()) {
                    if (player.isPlaying()) {
                        player.skip();
                        sendMsg(client, PREFIX + "\u00a77Skipped.");
                    } else {
                        sendMsg(client, PREFIX + "\u00a77Nothing is playing.");
                    }
                }
            }
            if (KEY_VOLUME_UP != null) {
                while (KEY_VOLUME_UP.method_1436()) {
                    // Steps are 10 points, e.g. 45 becomes 55. VolumeUtil.clamp bounds the result
                    // before it is applied and shown.
                    int vol = VolumeUtil.clamp(player.getVolume() + 10);
                    player.setVolume(vol);
                    sendMsg(client, PREFIX + "\u00a77Volume: \u00a7e" + vol + "%");
                }
            }
            if (KEY_VOLUME_DOWN != null) {
                while (KEY_VOLUME_DOWN.method_1436()) {
                    int vol = VolumeUtil.clamp(player.getVolume() - 10);
                    player.setVolume(vol);
                    sendMsg(client, PREFIX + "\u00a77Volume: \u00a7e" + vol + "%");
                }
            }
        });
    }

    private static void sendMsg(class_310 client, String msg) {
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(msg), false);
        }
    }
}
