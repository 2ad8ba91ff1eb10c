// Stand-in for the host platform's SqlBuilder, written from its callers.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds a SQL text piece by piece with its parameters. One space is put between two pieces unless
 * the previous piece ends in whitespace or '.', or the next one starts with whitespace.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String piece, Object... values) {
        if (sql.length() > 0 && !piece.isEmpty()) {
            char last = sql.charAt(sql.length() - 1);
            if (!Character.isWhitespace(last) && last != '.' && !Character.isWhitespace(piece.charAt(0))) {
                sql.append(' ');
            }
        }
        sql.append(piece);
        Collections.addAll(params, values);
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        return appendIn(column, Arrays.asList(values));
    }

    public SqlBuilder appendIn(String column, List<?> values) {
        if (values.isEmpty()) {
            return append("1 = 0");
        }
        return append(column + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")",
                values.toArray());
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
