// Stand-in for the host platform's QFilter, written from its callers.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A filter on an entity's properties. Property paths are dotted ("org.id", "entryentity.createorg");
 * the ORM turns them into columns and joins (see Resolver) and the filter into SQL with ? params.
 * and/or change this filter and return it.
 */
public class QFilter {

    private static final ObjectMapper JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    private static final Set<String> OPERATORS = Set.of("=", "!=", "<>", "<", ">", "<=", ">=", "like", "in", "not in");

    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "like", "is", "null", "true", "false");

    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*|\\?|[^'A-Za-z_?]+");

    /** Turns property paths into columns, adding the joins they need, for the SQL of one query. */
    public interface Resolver {

        String column(String path);

        /** The condition that ties property of the queried entity to joinProperty ("entity.prop"). */
        String join(String property, String joinProperty);

        void joinSql(String sql);
    }

    private String kind = "cmp";
    private String property;
    private String cp;
    private Object value;
    private boolean valueIsField;
    private QFilter joinFilter;
    private List<Nest> nests = new ArrayList<>();

    private static final class Nest {
        private String op;
        private QFilter filter;
    }

    private QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** With valueIsField, value names another property to compare with. */
    public QFilter(String property, String cp, Object value, boolean valueIsField) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.valueIsField = valueIsField;
    }

    private static QFilter make(String kind, String property, String cp, Object value) {
        QFilter f = new QFilter(property, cp, value);
        f.kind = kind;
        return f;
    }

    public QFilter and(QFilter other) {
        return nest("and", other);
    }

    public QFilter and(String property, String cp, Object value) {
        return nest("and", new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        return nest("or", other);
    }

    private QFilter nest(String op, QFilter other) {
        Nest n = new Nest();
        n.op = op;
        n.filter = other;
        nests.add(n);
        return this;
    }

    public static QFilter join(String property, String joinProperty) {
        return join(property, joinProperty, null);
    }

    /** Joins the entity named by the first step of joinEntityProperty, where its property equals property. */
    public static QFilter join(String property, String joinEntityProperty, QFilter joinFilter) {
        QFilter f = make("join", property, "=", joinEntityProperty);
        f.joinFilter = joinFilter;
        return f;
    }

    /** property cp (sqlExpression) */
    public static QFilter sqlExpress(String property, String cp, String sqlExpression) {
        return make("sql", property, cp, sqlExpression);
    }

    /** Adds joinSql after the FROM of the query; the main table is aliased by the entity name. */
    public static QFilter joinSQL(String entityName, String joinSql) {
        return make("joinsql", entityName, "=", joinSql);
    }

    /** An expression whose dotted words are property paths and whose ? take the params. */
    public static QFilter of(String expression, Object... params) {
        return make("expr", expression, "=", Arrays.asList(params));
    }

    public String toSerializedString() {
        try {
            return JSON.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String s) {
        try {
            return JSON.readValue(s, QFilter.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The SQL condition; its ? values are appended to params. */
    public String toSql(Resolver r, List<Object> params) {
        String sql = self(r, params);
        for (Nest n : nests) {
            sql = "(" + sql + " " + n.op + " " + n.filter.toSql(r, params) + ")";
        }
        return sql;
    }

    private String self(Resolver r, List<Object> params) {
        switch (kind) {
            case "joinsql":
                r.joinSql((String) value);
                return "1 = 1";
            case "join":
                String on = r.join(property, (String) value);
                return joinFilter == null ? on : "(" + on + " and " + joinFilter.toSql(r, params) + ")";
            case "expr":
                return "(" + expression(r, params) + ")";
            case "sql":
                return operand(r, property) + " " + operator() + " (" + value + ")";
            default:
                break;
        }
        String left = operand(r, property);
        String op = operator();
        if (valueIsField) {
            return left + " " + op + " " + r.column((String) value);
        }
        if (op.endsWith("in")) {
            List<Object> values = toList(value);
            if (values.isEmpty()) {
                return "in".equals(op) ? "1 = 0" : "1 = 1";
            }
            StringJoiner marks = new StringJoiner(", ", left + " " + op + " (", ")");
            for (Object v : values) {
                params.add(v);
                marks.add("?");
            }
            return marks.toString();
        }
        if (value == null) {
            return left + ("=".equals(op) ? " is null" : " is not null");
        }
        params.add(value);
        return left + " " + op + " ?";
    }

    /** A property path, or a literal such as "1" that is no path. */
    private static String operand(Resolver r, String property) {
        char c = property.trim().charAt(0);
        return Character.isLetter(c) || c == '_' ? r.column(property) : property;
    }

    private String operator() {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (!OPERATORS.contains(op)) {
            throw new IllegalArgumentException("Unknown operator " + cp);
        }
        return "!=".equals(op) ? "<>" : op;
    }

    private String expression(Resolver r, List<Object> params) {
        List<Object> args = toList(value);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        Matcher m = TOKEN.matcher(property);
        while (m.find()) {
            String t = m.group();
            if ("?".equals(t)) {
                params.add(args.get(next++));
                sb.append(t);
            } else if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
                sb.append(KEYWORDS.contains(t.toLowerCase()) ? t : r.column(t));
            } else {
                sb.append(t);
            }
        }
        return sb.toString();
    }

    private static List<Object> toList(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }
}
