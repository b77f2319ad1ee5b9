/* Stand-in for the host platform's resource manager: every text is its default text. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String defaultText, String resourceId, String systemType) {
        return defaultText;
    }
}
