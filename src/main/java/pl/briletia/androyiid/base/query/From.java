package pl.briletia.androyiid.base.query;

import java.util.ArrayList;
import java.util.List;

import pl.briletia.androyiid.base.Model;

/**
 * Base of the FROM part of a query: the model's table and the clauses that follow it. The
 * subclass renders them in toSql() and runs the query.
 */
public abstract class From implements Sqlable {
    protected Class<? extends Model> mType;
    protected Sqlable mQueryBase;
    protected String mAlias;
    protected List<Join> mJoins = new ArrayList<Join>();
    protected String mWhere;
    protected String mGroupBy;
    protected String mHaving;
    protected String mOrderBy;
    protected Integer mLimit;
    protected Integer mOffset;

    /**
     * Values bound to the "?" placeholders, in order.
     */
    private List<Object> mArguments = new ArrayList<Object>();

    protected From(Class<? extends Model> type, Sqlable queryBase) {
        mType = type;
        mQueryBase = queryBase;
    }

    public From as(String alias) {
        mAlias = alias;
        return this;
    }

    /**
     * The clause is used as given; args bind its placeholders.
     */
    public From where(String clause, Object... args) {
        mWhere = clause;
        for (Object arg : args) {
            mArguments.add(arg);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    public From offset(int offset) {
        mOffset = offset;
        return this;
    }

    /**
     * @return the bound values as strings, never null
     */
    public String[] getArguments() {
        String[] arguments = new String[mArguments.size()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = String.valueOf(mArguments.get(i));
        }
        return arguments;
    }

    /**
     * @return the first row as a model, or null when there is none
     */
    public abstract <T extends Model> T executeSingle();
}
