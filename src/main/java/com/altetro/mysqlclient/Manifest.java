/*
 * Declares an empty final class with no members.
 */
package com.altetro.mysqlclient;

public final class Manifest {
}
