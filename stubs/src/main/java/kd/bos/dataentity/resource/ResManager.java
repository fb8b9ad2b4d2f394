// Stand-in for the host platform, written from this project's calls.
package kd.bos.dataentity.resource;

public class ResManager {
    /** Returns the text unchanged. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        // Ignores resId, project and args, unlike the platform's lookup.
        return text;
    }
}
