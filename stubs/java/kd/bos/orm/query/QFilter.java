// Stand-in for the host platform: a filter on an entity's properties, turned into SQL on its table.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;

public class QFilter {

    /** Each condition is {property, compare operator, value}; they are OR'ed. */
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
    }

    public QFilter or(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    /**
     * @param params receives the values to bind, in the order of their placeholders
     */
    public String toSql(EntityType type, List<Object> params) {
        StringJoiner sql = new StringJoiner(" OR ", "(", ")");
        for (Object[] condition : conditions) {
            sql.add(toSql(type, (String) condition[0], (String) condition[1], condition[2], params));
        }
        return sql.toString();
    }

    /**
     * A plain field is its column and a reference "x" or "x.id" is x's column; "x.y" becomes
     * "x IN (SELECT FID FROM x's table WHERE y ...)".
     */
    private static String toSql(EntityType type, String property, String cp, Object value, List<Object> params) {
        int dot = property.indexOf('.');
        String name = dot < 0 ? property : property.substring(0, dot);
        String rest = dot < 0 ? "id" : property.substring(dot + 1);
        String column = type.getColumn(name);
        if (!"id".equals(rest)) {
            EntityType refType = EntityMetadataCache.getDataEntityType(
                    ((BasedataProp) type.getFields().get(name)).getBaseEntityId());
            return column + " IN (SELECT FID FROM " + refType.getAlias() + " WHERE "
                    + toSql(refType, rest, cp, value, params) + ")";
        }
        if (QCP.equals.equals(cp)) {
            params.add(value);
            return column + " = ?";
        }
        List<Object> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : Arrays.asList((Object[]) value);
        if (values.isEmpty()) {
            return QCP.in.equals(cp) ? "1 = 0" : "1 = 1";
        }
        params.addAll(values);
        return column + (QCP.in.equals(cp) ? " IN (" : " NOT IN (")
                + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }
}
