/*
 * One row of the connections list: database id, display name and connection string. toString
 * returns the name. Inicio builds one for each saved connection.
 */
package com.altetro.mysqlclient;

class ListaConexiones {

    String Nombre;
    String Cadena;
    int Id;

    public ListaConexiones(int Id, String Nombre, String Cadena) {
        this.Id = Id;
        this.Nombre = Nombre;
        this.Cadena = Cadena;
    }

    public String getNombre() {
        return Nombre;
    }

    public String getCadena() {
        return Cadena;
    }

    public int getId() {
        return Id;
    }

    @Override
    public String toString() {
        return getNombre();
    }
}
