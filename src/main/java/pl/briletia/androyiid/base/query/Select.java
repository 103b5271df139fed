package pl.briletia.androyiid.base.query;

/**
 * Base of a SELECT query; the subclass renders the column list in toSql().
 */
public abstract class Select implements Sqlable {
    protected boolean mDistinct = false;
    protected boolean mAll = false;

    /**
     * A selected column and the alias it is returned under.
     */
    public static class Column {
        public String name;
        public String alias;
    }
}
