/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.altetro.mysqlclient;

public class Helpers {
}
