// Stand-in for the host platform's resource manager: returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Key and project are ignored here and the given text is used as is, while the platform looks
     * the text up by them for the user's language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (!text.contains("{0}")) {
            return String.format(text, args);
        }
        String s = text;
        for (int i = 0; i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
