/*
 * A saved query with its id, display name and SQL text. toString returns the name, so lists
 * rendering through toString show the name.
 */
package com.altetro.mysqlclient;

class ListaQueries {

    String Nombre;
    String Query;
    int Id;

    public ListaQueries(int Id, String Nombre, String Query) {
        this.Nombre = Nombre;
        this.Query = Query;
        this.Id = Id;
    }

    public String getNombre() {
        return Nombre;
    }

    public String getQuery() {
        return Query;
    }

    public int getId() {
        return Id;
    }

    @Override
    public String toString() {
        return getNombre();
    }
}
