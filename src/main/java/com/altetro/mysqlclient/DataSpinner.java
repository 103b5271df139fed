/*
 * Holds an integer id paired with display text. toString returns the text, so widgets that render
 * items through toString show the text while getValue returns the id.
 */
package com.altetro.mysqlclient;

class DataSpinner {

    int Id;
    String Text;

    public DataSpinner(int identificador, String texto) {
        Id = identificador;
        Text = texto;
    }

    public String getText() {
        return Text;
    }

    public void setText(String texto) {
        this.Text = texto;
    }

    public int getValue() {
        return Id;
    }

    public void setValue(int identificador) {
        this.Id = identificador;
    }

    @Override
    public String toString() {
        return getText();
    }
}
