/*
 * Renders one JOIN clause for YiiFrom, either for a model table with an optional alias and ON or
 * USING condition, or from raw join text.
 */
package pl.briletia.androyiid;

import android.text.TextUtils;

import pl.briletia.androyiid.base.Cache;
import pl.briletia.androyiid.base.Model;
import pl.briletia.androyiid.base.query.From;
import pl.briletia.androyiid.base.query.Join;

public class YiiJoin extends Join {

    /**
     * When set, replaces the table name, alias and condition entirely.
     */
    protected String mRawJoinSql;

    YiiJoin(From from, Class<? extends Model> type, JoinType joinType) {
        super(from, type, joinType);
    }

    YiiJoin(From from, String rawJoinSql, JoinType joinType) {
        super(from, null, joinType);

        this.mRawJoinSql = rawJoinSql;
    }

    public String toSql() {
        String sql = "";

        // The output ends with a space so consecutive joins can be concatenated directly.
        if (mJoinType != null) {
            sql += mJoinType.toString() + " ";
        }

        sql += "JOIN ";

        if (mRawJoinSql != null) {
            sql += mRawJoinSql + " ";
        }
        else {
            sql += "`" + Cache.getTableName(mType) + "` ";

            if (mAlias != null) {
                sql += "AS '" + mAlias + "' ";
            }

            // ON takes precedence over USING when both are set.
            if (mOn != null) {
                sql += "ON " + mOn + " ";
            }
            else if (mUsing != null) {
                sql += "USING (" + TextUtils.join(", ", mUsing) + ") ";
            }
        }

        return sql;
    }

}
