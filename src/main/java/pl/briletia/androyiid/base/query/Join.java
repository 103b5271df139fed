package pl.briletia.androyiid.base.query;

import pl.briletia.androyiid.base.Model;

/**
 * Base of a JOIN of a query; the subclass renders it in toSql().
 */
public abstract class Join implements Sqlable {
    public static enum JoinType {
        LEFT, OUTER, INNER, CROSS
    }

    protected From mFrom;
    protected Class<? extends Model> mType;
    protected String mAlias;
    protected String mOn;
    protected String[] mUsing;
    /**
     * Null gives a plain JOIN.
     */
    protected JoinType mJoinType;

    protected Join(From from, Class<? extends Model> type, JoinType joinType) {
        mFrom = from;
        mType = type;
        mJoinType = joinType;
    }

    public Join as(String alias) {
        mAlias = alias;
        return this;
    }

    /**
     * @return the query the join belongs to, to go on with its clauses
     */
    public From on(String on) {
        mOn = on;
        return mFrom;
    }
}
