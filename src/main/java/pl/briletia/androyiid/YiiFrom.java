/*
 * Builds and runs a SQLite query on top of a query base. The base renders its leading clause, then
 * this builder appends FROM with the model's table, an optional extra source, the joins and the
 * remaining clauses. The table alias defaults to the model class's simple name and is pushed into
 * a YiiSelect before rendering, so its columns get the same prefix. Join methods create YiiJoin
 * objects, store them in call order and return them for chaining. The execute methods render SQL
 * with placeholders and pass the arguments separately to YiiSQLiteUtils.
 */
package pl.briletia.androyiid;

import android.database.Cursor;

import java.util.List;

import pl.briletia.androyiid.base.Cache;
import pl.briletia.androyiid.base.Model;
import pl.briletia.androyiid.base.query.From;
import pl.briletia.androyiid.base.query.Join;
import pl.briletia.androyiid.base.query.Select;
import pl.briletia.androyiid.base.query.Sqlable;

public class YiiFrom extends From {

    /**
     * Extra source text appended after the main table with a comma; null means none.
     */
    private String mFrom;

    public YiiFrom(Class<? extends Model> type, Sqlable queryBase) {
        super(type, queryBase);

        // Apply table alias by default
        this.mAlias = type.getSimpleName();
    }

    /**
     * A join with a null type renders as a plain JOIN.
     */
    public YiiJoin join(Class<? extends Model> type) {
        YiiJoin join = new YiiJoin(this, type, null);
        mJoins.add(join);

        return join;
    }


    /**
     * The raw text is written as is after LEFT JOIN, with no table name, alias or ON clause added.
     */
    public YiiJoin leftJoin(String join) {
        YiiJoin leftJoin = new YiiJoin(this, join, Join.JoinType.LEFT);
        mJoins.add(leftJoin);

        return leftJoin;
    }

    public YiiJoin leftJoin(Class<? extends Model> type) {
        YiiJoin leftJoin = new YiiJoin(this, type, Join.JoinType.LEFT);
        mJoins.add(leftJoin);

        return leftJoin;
    }

    public YiiJoin outerJoin(Class<? extends Model> type) {
        YiiJoin outerJoin = new YiiJoin(this, type, Join.JoinType.OUTER);
        this.mJoins.add(outerJoin);

        return outerJoin;
    }

    public YiiJoin innerJoin(Class<? extends Model> type) {
        YiiJoin innerJoin = new YiiJoin(this, type, Join.JoinType.INNER);
        this.mJoins.add(innerJoin);

        return innerJoin;
    }

    public YiiJoin crossJoin(Class<? extends Model> type) {
        YiiJoin crossJoin = new YiiJoin(this, type, Join.JoinType.CROSS);
        this.mJoins.add(crossJoin);

        return crossJoin;
    }


    /**
     * Replaces any earlier value; the text goes in unquoted, so from("Tag t") puts ", Tag t" right
     * after the main table and its alias.
     */
    public From from(String from) {
        this.mFrom = from;
        return this;
    }

    @Override
    public String toSql() {
        String sql = "";

        // Apply table alias by default
        if (mQueryBase instanceof YiiSelect && mAlias != null) {
            ((YiiSelect) mQueryBase).setColumnsAlias(mAlias);
        }
        // YiiSelect ends its text with a space, so FROM can be appended without a separator.
        sql += mQueryBase.toSql();

        sql += "FROM `" + Cache.getTableName(mType) + "` ";

        if (mAlias != null) {
            sql += "AS " + mAlias + " ";
        }

        if (mFrom != null) {
            sql += ", " + mFrom + " ";
        }

        // Joins render in the order they were added, each ending with a space.
        for (Join join : mJoins) {
            sql += join.toSql();
        }

        if (mWhere != null) {
            sql += "WHERE " + mWhere + " ";
        }

        if (mGroupBy != null) {
            sql += "GROUP BY " + mGroupBy + " ";
        }

        if (mHaving != null) {
            sql += "HAVING " + mHaving + " ";
        }

        if (mOrderBy != null) {
            sql += "ORDER BY " + mOrderBy + " ";
        }

        if (mLimit != null) {
            sql += "LIMIT " + mLimit + " ";
        }

        if (mOffset != null) {
            sql += "OFFSET " + mOffset + " ";
        }

        // Every clause adds a trailing space, so trim only drops the last one, e.g. "SELECT ...
        // FROM `t` AS A WHERE x = ?".
        return sql.trim();
    }

    /**
     * Returns an empty string rather than null when no alias is set.
     */
    public String getTableAlias() {
        return (mAlias == null) ? "" : mAlias;
    }

    /**
     * Returned sql contains bind values instead of parameter placeholders.
     *
     * @return SQL statement without bindable parameters.
     */
    public String getSQL() {
        String sql = toSql();
        String[] arguments = getArguments();

        // Placeholders are filled left to right, one argument per "?", and the search goes on after
        // each inserted value, so a "?" inside a value stays. Example: "id = ? AND n = ?" with
        // ["5","x"] gives "id = 5 AND n = x".
        int position = 0;
        // If the arguments run out, the remaining "?" stay; extra arguments are ignored.
        for (int index = 0; index < arguments.length && (position = sql.indexOf('?', position)) >= 0; index++) {
            sql = sql.substring(0, position) + arguments[index] + sql.substring(position + 1);
            position += arguments[index].length();
        }

        return sql;
    }

    public int count() {
        // Arguments are passed separately so they are bound, unlike getSQL, which inlines them.
        return YiiSQLiteUtils.rawQueryCount(toSql(), getArguments());
    }

    public <T extends Model> List<T> execute() {
        // Only a Select base returns rows; any other base is executed for its effect and null is
        // returned.
        if (mQueryBase instanceof Select) {
            return YiiSQLiteUtils.rawQuery(mType, toSql(), getArguments());
        }
        else {
            YiiSQLiteUtils.execSql(toSql(), getArguments());
        }

        return null;
    }

    public Cursor executeAndReturnCursor() {
        if (mQueryBase instanceof Select) {
            return YiiSQLiteUtils.rawQueryCursor(mType, toSql(), getArguments());
        }
        else {
            YiiSQLiteUtils.execSql(toSql(), getArguments());
        }

        return null;
    }

    public <T extends Model> T executeSingle() {
        if (mQueryBase instanceof Select) {
            // A limit of one is set on this builder before rendering.
            limit(1);
            return YiiSQLiteUtils.rawQuerySingle(mType, toSql(), getArguments());
        }
        else {
            YiiSQLiteUtils.execSql(toSql(), getArguments());
        }

        return null;
    }

}
