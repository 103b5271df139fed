/*
 * Builds the parts of an SQL query as strings: select, from, left join, a where condition with '?'
 * placeholders and their bound params, order, limit and offset, plus a list of relation names. The
 * add...Condition methods each wrap their piece in a fresh DbCriteria and fold it in through
 * mergeWith, which also combines whole criteria. Bare identifiers in condition and order get the
 * table alias either during a merge or when getCondition() and getOrder() are read, and setAlias
 * rewrites prefixes already written. Builder methods return this for chaining. Merge timing goes
 * into static counters shared by all instances.
 */
package pl.briletia.androyiid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbCriteria {

    /**
     * Table alias used by the aliasing helpers; setAlias falls back to "t" rather than storing a
     * null or empty alias.
     */
    private String alias = "t";
    private String condition = "";
    private String select = "";
    private String order = "";
    private String from = "";
    private String leftJoin = "";
    /**
     * Bound values for the '?' placeholders in condition, kept in placeholder order; mergeWith
     * only carries them over together with a non-empty condition.
     */
    private List<String> params = new ArrayList<String>();
    private List<String> with = new ArrayList<String>();
    /**
     * A limit and offset of 0 both mean unset; see hasLimitAndOffset.
     */
    private int limit;
    private int offset;

    /**
     * Static, so timing is summed across all instances until resetExecutionTimers, and only
     * collected while this flag is true.
     */
    public static boolean logExecutionTime = false;
    public static long TIME_MERGING_CRITERIA = 0;

    public static void resetExecutionTimers() {
        TIME_MERGING_CRITERIA = 0;
    }

    public static void printLogExecutionTimes() {
        ELogger.log("Merging criteria: " + TIME_MERGING_CRITERIA + " ms", "DbCriteria Execution Time", "warn");
    }

    public DbCriteria() {

    }

    public DbCriteria addCondition(String condition) {
        return addCondition(condition, null, "AND");
    }

    public DbCriteria addCondition(String condition, String[] params) {
        return addCondition(condition, params, "AND");
    }

    /**
     * Adds a comparison of the column with the value; a leading "<>", "<=", ">=", ">" or "<"
     * in the value is used as the operator, otherwise "=" is used.
     */
    public DbCriteria addCondition(String columnName, String value) {
        String op = "=";
        // A value of one character keeps "=", so ">" alone is compared as a literal. Two-character
        // operators are tested first so that ">=5" yields ">=" and "5" rather than ">" and "=5";
        // "<>" likewise wins over "<".
        if (1 < value.length()) {
            if (value.substring(0, 2).equals("<>")) {
                op = "<>";
                value = value.substring(2);
            } else if (value.substring(0, 2).equals("<=")) {
                op = "<=";
                value = value.substring(2);
            } else if (value.substring(0, 2).equals(">=")) {
                op = ">=";
                value = value.substring(2);
            } else if (value.substring(0, 1).equals(">")) {
                op = ">";
                value = value.substring(1);
            } else if (value.substring(0, 1).equals("<")) {
                op = "<";
                value = value.substring(1);
            }
        }
        // Example: column "age" and value "<=30" give condition "age <= ?" with param "30", joined
        // by AND and stored without aliasing.
        return addCondition(columnName + " " + op + " ?", new String[]{value}, "AND");
    }

    /**
     * Builds a one-part criteria and merges it with aliasing skipped, so the condition is stored
     * as written. A null condition leaves the part empty, and mergeWith then drops its params as
     * well.
     */
    public DbCriteria addCondition(String condition, String[] params, String operator) {
        DbCriteria criteria = new DbCriteria();
        if(null != condition) criteria.condition = condition;
        if(null!= params) criteria.params.addAll(Arrays.asList(params));

        return mergeWith(criteria, operator);
    }

    public DbCriteria addLikeCondition(String columnName, String value) {
        return addLikeCondition(columnName, value, "AND");
    }

    public DbCriteria addLikeCondition(String columnName, String value, String operator) {
        DbCriteria criteria = new DbCriteria();

        // An empty column name or value adds nothing; the empty criteria merges without changing
        // this one. Example: value "ann" binds "%ann%", so it matches anywhere in the column.
        if (!columnName.isEmpty() && !value.isEmpty()) {
            // The fresh criteria has no condition yet, so this only sets "col LIKE ?" on it; the
            // operator takes effect in the outer merge.
            criteria.addCondition(columnName + " LIKE ?", new String[]{"%" + value + "%"}, operator);
        }

        return mergeWith(criteria, operator);
    }

    public DbCriteria addInCondition(String columnName, String[] columnValues) {
        return addInCondition(columnName, columnValues, "AND");
    }

    public DbCriteria addInCondition(String columnName, List<String> columnValues) {
        return addInCondition(columnName, columnValues, "AND");
    }

    public DbCriteria addInCondition(String columnName, String[] columnValues, String operator) {
        DbCriteria criteria = new DbCriteria();

        if (!columnName.isEmpty()) {
            // One '?' per value, joined with ',' by ArrayHelpers.implode; three values give three
            // placeholders and three params in the same order.
            String[] bindings = new String[columnValues.length];
            for (int i = 0; i < bindings.length; i++) {
                bindings[i] = "?";
            }

            criteria.condition = columnName + " IN ("
                    + ArrayHelpers.implode(Arrays.asList(bindings), ",") + ")";

            criteria.params.addAll(Arrays.asList(columnValues));
        }

        // Joined with the given operator, prefixing bare column names with the alias.
        return mergeWith(criteria, operator, false);
    }

    public DbCriteria addInCondition(String columnName, List<String> columnValues, String operator) {
        DbCriteria criteria = new DbCriteria();

        // Unlike the array overload, an empty list adds nothing here.
        if (!columnName.isEmpty() && 0 < columnValues.size()) {
            String[] bindings = new String[columnValues.size()];
            for (int i = 0; i < bindings.length; i++) {
                bindings[i] = "?";
            }

            criteria.condition = columnName + " IN ("
                    + ArrayHelpers.implode(Arrays.asList(bindings), ",") + ")";

            criteria.params.addAll(columnValues);
        }

        return mergeWith(criteria, operator, false);
    }

    public DbCriteria addNotInCondition(String columnName, String[] columnValues) {
        return addNotInCondition(columnName, Arrays.asList(columnValues), "AND");
    }

    public DbCriteria addNotInCondition(String columnName, List<String> columnValues) {
        return addNotInCondition(columnName, columnValues, "AND");
    }

    /**
     * Same as the list form of addInCondition but with NOT IN; the array overload converts to a
     * list first, so an empty array adds nothing either.
     */
    public DbCriteria addNotInCondition(String columnName, List<String> columnValues, String operator) {
        DbCriteria criteria = new DbCriteria();

        if (!columnName.isEmpty() && 0 < columnValues.size()) {
            String[] bindings = new String[columnValues.size()];
            for (int i = 0; i < bindings.length; i++) {
                bindings[i] = "?";
            }

            criteria.condition = columnName + " NOT IN ("
                    + ArrayHelpers.implode(Arrays.asList(bindings), ",") + ")";

            criteria.params.addAll(columnValues);
        }

        return mergeWith(criteria, operator, false);
    }

    public DbCriteria addLeftJoin(String leftJoinStatement) {
        // No join keyword is added here; mergeWith inserts " LEFT JOIN " only between the joins of
        // two criteria.
        leftJoin += " " + leftJoinStatement;
        return this;
    }

    /**
     * Set Query Selec statement
     * Example:
     * setSelect("t.columnName1, t.columnName2, fc.columnName3")
     *
     * @param comaSeparatedColumnNames
     * @return
     */
    public DbCriteria setSelect(String comaSeparatedColumnNames) {
        select = comaSeparatedColumnNames;
        return this;
    }

    /**
     * Set Query From statement
     * Example:
     * setFrom("`AnnouncementSection` `fc`")
     *
     * @param comaSeparatedTables
     * @return
     */
    public DbCriteria setFrom(String comaSeparatedTables) {
        from = comaSeparatedTables;
        return this;
    }

    public DbCriteria setOrder(String order) {
        this.order = order;
        return this;
    }

    /**
     * Either value being non-zero marks both as set; mergeWith then copies both over the target's
     * values.
     */
    public DbCriteria setLimit(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;

        return this;
    }

    /**
     * Adds a relation to the DbCriteria
     *
     * @param relationName
     * @return
     */
    public DbCriteria addWith(String relationName) {
        with.add(relationName);
        return this;
    }

    public boolean hasCondition() {
        return !condition.isEmpty();
    }

    public boolean hasSelect() {
        return !select.isEmpty();
    }

    public boolean hasLeftJoin() {
        return !leftJoin.isEmpty();
    }

    public boolean hasFrom() {
        return !from.isEmpty();
    }

    public boolean hasOrder() {
        return !order.isEmpty();
    }

    public boolean hasParams() {
        return 0 < params.size();
    }

    public boolean hasWith() {
        return 0 < with.size();
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public boolean hasLimitAndOffset() {
        return 0 != limit || 0 != offset;
    }

    /**
     * Defaults differ between overloads: this one aliases both conditions and joins with AND,
     * while mergeWith(criteria, operator) skips aliasing.
     */
    public DbCriteria mergeWith(DbCriteria criteria) {
        return mergeWith(criteria, "AND", false);
    }

    public DbCriteria mergeWith(DbCriteria criteria, boolean skipColumnAliasing) {
        return mergeWith(criteria, "AND", skipColumnAliasing);
    }

    public DbCriteria mergeWith(DbCriteria criteria, String operator) {
        return mergeWith(criteria, operator, true);
    }

    /**
     * Folds criteria into this one and returns this; criteria itself is only read. Conditions nest
     * in parentheses, from and order drop repeated entries, select and left join are appended, and
     * the other's limit and offset replace these when set.
     */
    public DbCriteria mergeWith(DbCriteria criteria, String operator, boolean skipColumnAliasing) {
        long mergeStart = System.currentTimeMillis();

        // When this criteria has no condition yet, it takes the other's condition and a copy of
        // the other's params, so later additions land in this list only.
        if (criteria.hasCondition()) {
            if (!hasCondition()) {
                // With aliasing, getCondition() uses the other criteria's own alias and returns
                // text with a leading space.
                condition = skipColumnAliasing ? criteria.condition : criteria.getCondition();
                params = new ArrayList<String>(criteria.params);
            } else {
                // Example: "a = ?" merged with "b = ?" by OR, aliasing skipped, gives "(a = ?) OR
                // (b = ?)" with params [x, y]; with aliasing and alias "t" it gives "(`t`.`a` = ?)
                // OR ( `t`.`b` = ?)", since only the left side is trimmed.
                condition = "(" + (skipColumnAliasing ? condition.trim() : getCondition().trim()) + ") "
                        + operator + " "
                        + "(" + (skipColumnAliasing ? criteria.condition : criteria.getCondition()) + ")";

                for (int i = 0; i < criteria.params.size(); i++) {
                    params.add(criteria.params.get(i));
                }
            }
        }

        if (criteria.hasWith()) {
            if (!hasWith()) {
                // As with params, this takes a copy of the other criteria's list.
                with = new ArrayList<String>(criteria.with);
            } else {
                for (String relationName : criteria.getWith() ) {
                    if(!getWith().contains(relationName)) addWith(relationName);
                }
            }
        }

        if (criteria.hasFrom()) {
            if (!hasFrom()) {
                from = criteria.from;
            } else {
                // Entries are compared after trimming, as exact strings. Example: "A a, B b"
                // merged with "B b,C c" keeps "A a", "B b", "C c" in that order, joined with ','.
                // Repeats already inside this list stay.
                String[] from1 = from.split(",");
                String[] from2 = criteria.from.split(",");

                for (int i = 0; i < from1.length; i++) {
                    from1[i] = from1[i].trim();
                }

                List<String> fromList = new ArrayList<>();
                fromList.addAll(Arrays.asList(from1));

                for (int i = 0; i < from2.length; i++) {
                    String s = from2[i].trim();

                    if (!fromList.contains(s)) {
                        fromList.add(s);
                    }
                }

                from = ArrayHelpers.implode(fromList, ",");
            }
        }

        if (criteria.hasOrder()) {
            if (!hasOrder()) {
                order = criteria.order;
            } else {
                // Same de-duplication as for from, applied to whole terms, so "name ASC" and "name
                // DESC" are both kept.
                String[] order1 = order.split(",");
                String[] order2 = criteria.order.split(",");

                for (int i = 0; i < order1.length; i++) {
                    order1[i] = order1[i].trim();
                }

                List<String> orderList = new ArrayList<>();
                orderList.addAll(Arrays.asList(order1));

                for (int i = 0; i < order2.length; i++) {
                    String o = order2[i].trim();

                    if (!orderList.contains(o)) {
                        orderList.add(o);
                    }
                }

                order = ArrayHelpers.implode(orderList, ",");
            }
        }

        if (criteria.hasSelect()) {
            if (!hasSelect()) {
                select = criteria.select;
            } else {
                // Select lists are joined with ", " and repeated columns are not removed.
                select += ", " + criteria.select;
            }
        }

        if (criteria.hasLeftJoin()) {
            if (!hasLeftJoin()) {
                leftJoin = criteria.leftJoin;
            } else {
                // A first join is copied as is; later ones go after an added " LEFT JOIN ".
                leftJoin += " LEFT JOIN " + criteria.leftJoin;
            }
        }

        // keep the newer limit and offset
        if (criteria.hasLimitAndOffset()) {
            limit = criteria.limit;
            offset = criteria.offset;
        }

        // Wall-clock milliseconds are added only while logging is on; the start time is read
        // either way.
        if (DbCriteria.logExecutionTime) DbCriteria.TIME_MERGING_CRITERIA += System.currentTimeMillis() - mergeStart;

        return this;
    }

    /**
     * Copies into a new String[], so changes to the returned array leave the criteria as it is.
     */
    public String[] getParamsAsArray() {
        String[] params = new String[this.params.size()];

        for (int i = 0; i < this.params.size(); i++) {
            params[i] = this.params.get(i);
        }

        return params;
    }

    @Override
    public String toString() {
        // Leaves out from, left join, with, limit and offset.
        return "{select: " + select + "} {condition: " + condition + "} {order: " + order + "} {params: " + params.toString() + "}";
    }

    public String getAliasedColumnName(String columnName) {
        // Example: alias "t" and column "name" give "`t`.`name`".
        return getAliasPrefix() + "`" + columnName + "`";
    }

    private String getAliasPrefix() {
        return alias != null && !alias.isEmpty() ? "`" + alias + "`." : "";
    }

    public void setAlias(String alias) {
        // Only condition, select and order are rewritten; from and leftJoin keep their text.
        // Example: changing "t" to "p" turns "`t`.`a` = ?" into "`p`.`a` = ?". Bare names are not
        // touched here; they take the new alias when read through getCondition() or getOrder().
        if (!this.alias.equals(alias)) {
            // Matches both "t." and the "`t`." that the criteria themselves write.
            String prefix = "(`?)" + this.alias + "\\1\\.";
            if (alias == null || alias.isEmpty()) {
                condition = condition.replaceAll(prefix, "$1t$1.");
                select = select.replaceAll(prefix, "$1t$1.");
                order = order.replaceAll(prefix, "$1t$1.");

                this.alias = "t";
            } else {
                String to = "$1" + alias + "$1.";
                condition = condition.replaceAll(prefix, to);
                select = select.replaceAll(prefix, to);
                order = order.replaceAll(prefix, to);

                this.alias = alias;
            }
        }
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Prefixes every bare identifier in the statement (except SQL keywords) with the table alias.
     */
    private String aliasColumnsInStatement(String condition) {
        // The leading space lets the first identifier match, since the pattern needs whitespace
        // before each name. The character class allows only letters and underscores, and a name
        // must be followed by whitespace, so a name at the very end, next to a bracket or comma,
        // or containing a digit is left alone; '?' and back-quoted names never match. The result
        // keeps the leading space.
        String s = " " + condition;

        Pattern pattern = Pattern.compile("\\s{1}([[A-Za-z0-9_]&&[^0-9]]+)(?=\\s)");
        Matcher matcher = pattern.matcher(s);

        // Example: "a = ? AND b = ?" becomes " `t`.`a` = ? AND `t`.`b` = ?"; after the first
        // replacement s is 6 chars longer, so b, found at 11 in the original, is replaced from 17.
        while (matcher.find()) {
            String matchedColumnName = matcher.group(1);
            // s has grown by the replacements made so far, so the match lies that much further on.
            int start = matcher.start(1) + s.length() - condition.length() - 1;

            if (!matchedColumnName.equalsIgnoreCase("AND")
                    && !matchedColumnName.equalsIgnoreCase("OR")
                    && !matchedColumnName.equalsIgnoreCase("IN")
                    && !matchedColumnName.equalsIgnoreCase("LIKE")
                    && !matchedColumnName.equalsIgnoreCase("NOT")
                    && !matchedColumnName.equalsIgnoreCase("IS")
                    && !matchedColumnName.equalsIgnoreCase("NULL")
                    && !matchedColumnName.equalsIgnoreCase("BETWEEN")
                    ) {
                // replaceFirst reads the name as a regex, which matches it literally since it
                // holds only letters and underscores.
                s = s.substring(0, start)
                        + s.substring(start).replaceFirst(matchedColumnName, getAliasedColumnName(matchedColumnName));
            }
        }

        return s;
    }

    public String getCondition() {
        return getCondition(false);
    }

    public String getCondition(boolean skipColumnAliasing) {
        // The stored condition is never changed here; aliasing is applied on each read with the
        // current alias.
        return skipColumnAliasing ? condition : aliasColumnsInStatement(condition);
    }

    public Object[] getParamsArray() {
        return params.toArray();
    }

    public String getSelect() {
        return select;
    }

    public String[] getSelectFieldsArray() {
        return ArrayHelpers.explode(",", select);
    }

    public String getOrder() {
        // Order is aliased on every read, while select and from are returned as stored.
        return aliasColumnsInStatement(order);
    }

    public String getFrom() {
        return from;
    }

    public String getLeftJoin() {
        return leftJoin;
    }

    public List<String> getWith() {
        // Returns the live list; addWith and mergeWith change it in place.
        return with;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setParams(List<String> params) {
        // Keeps the given list itself, so later conditions are added to the caller's list.
        this.params = params;
    }
}
