/*
 * Works out once, when the class loads, whether code runs on Android by probing for the libcore
 * memory class and for Robolectric, and caches both results in static finals.
 */
package unnamed;

public abstract class AndroidRuntimeCheck {

    public static final boolean isAndroidRuntime() {
        return memoryClass != null && isRobolectric == false;
    }

    public static final Class<?> memoryClass;
    public static final boolean isRobolectric;
    static {
        Class<?> clazz;
        try {
            clazz = Class.forName("libcore.io.Memory");
        } catch (Throwable ignore) {
            clazz = null;
        }
        memoryClass = clazz;
        try {
            clazz = Class.forName("org.robolectric.Robolectric");
        } catch (Throwable ignore) {
            clazz = null;
        }
        isRobolectric = clazz != null;
    }

}
