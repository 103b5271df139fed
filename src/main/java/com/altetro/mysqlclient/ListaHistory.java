/*
 * One history entry: an id and the query text. toString returns the query.
 */
package com.altetro.mysqlclient;

class ListaHistory {

    String Query;
    int Id;

    public ListaHistory(int Id, String Query) {
        this.Query = Query;
        this.Id = Id;
    }

    public String getQuery() {
        return Query;
    }

    public int getId() {
        return Id;
    }

    @Override
    public String toString() {
        return getQuery();
    }
}
