// Stand-in for the host platform's ResManager, written from its callers.
package kd.bos.dataentity.resource;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Message lookup without resource files: loadKDString gives its default text, getKDString the
 * resource id with the arguments appended.
 */
public class ResManager {

    public static String loadKDString(String defaultText, String resourceId, String systemType, Object... args) {
        return args.length == 0 ? defaultText : String.format(defaultText, args);
    }

    public static String getKDString(String resourceId, String systemType, Object... args) {
        if (args.length == 0) {
            return resourceId;
        }
        return resourceId + " " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" "));
    }
}
