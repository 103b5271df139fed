package pl.briletia.androyiid.base.query;

/**
 * the interface behind the objects which represents query params of builder or base query functions
 * implements {@link Sqlable#toSql()} wich returns sql representation of query.
 */
public interface Sqlable {
    /**
     * converts an object to new sql query
     * @return SQL query
     */
    public String toSql();
}
