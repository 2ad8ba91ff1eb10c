// Stand-in for the host platform's FieldPropUtils, written from its callers.
package kd.bos.bd.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class FieldPropUtils {

    /** A select list of the given fields: blanks and repeats dropped, joined by commas. */
    public static String getSelectField(String[] fields) {
        Set<String> names = Arrays.stream(fields).filter(Objects::nonNull).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
        return String.join(",", names);
    }
}
