// Stand-in for the host platform: resource strings; the stand-in holds one language and returns the text as given.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        return text;
    }
}
