/*
 * Holds one table entry, its name and its type. toString returns the name alone, so a list built
 * from these entries shows names.
 */
package com.altetro.mysqlclient;

class ListaTablas {

    String Nombre;
    String Tipo;

    public ListaTablas(String Nombre, String Tipo) {
        this.Nombre = Nombre;
        this.Tipo = Tipo;
    }

    public String getNombre() {
        return Nombre;
    }

    public String getTipo() {
        return Tipo;
    }

    @Override
    public String toString() {
        return getNombre();
    }
}
