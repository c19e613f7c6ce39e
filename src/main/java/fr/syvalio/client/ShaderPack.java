/*
 * Tells whether a shader pack is on. No shader mod is a compile-time dependency (none is in the
 * Compat list), so the Iris API, which Oculus provides too, is looked up by reflection once, on
 * first use. When the class or its method is missing, or the call fails, the answer is false and
 * VideoCall grabs its frames after the world as usual.
 */
package fr.syvalio.client;

import java.lang.reflect.Method;

/** Whether a shader pack is in use, through the shader mod's API when it is installed. */
final class ShaderPack {

    /** The shader mod's public API class, with getInstance() and isShaderPackInUse(). */
    static final String API = "net.irisshaders.iris.api.v0.IrisApi";

    /** The API instance and its query, resolved on first use; null when there is no shader mod. */
    private static Object api;
    private static Method inUse;
    private static boolean looked;

    private ShaderPack() {}

    /** True only when the shader mod is present and reports a pack in use. */
    static boolean inUse() {
        if (!looked) {
            looked = true;
            try {
                Class<?> type = Class.forName(API);
                api = type.getMethod("getInstance").invoke(null);
                inUse = type.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | LinkageError e) {
                api = null;
                inUse = null;
            }
        }
        if (api == null || inUse == null) return false;
        try {
            return (Boolean) inUse.invoke(api);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
