package com.altetro.mysqlclient;

import com.altetro.mysqlclient.models.ConexionesModel;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The MariaDB server the tests use (settings from system properties or environment variables,
 * defaults on this machine), the device folders the app names, and statements the tests run
 * themselves to prepare and clean the server.
 */
public class TestServer {

    public static final String HOST = setting("mysql.host", "MYSQL_HOST", "127.0.0.1");
    public static final String PORT = setting("mysql.port", "MYSQL_PORT", "3306");
    public static final String USER = setting("mysql.user", "MYSQL_USER", "mysqlclient");
    public static final String PASSWORD = setting("mysql.password", "MYSQL_PASSWORD", "mysqlclient");

    private static String setting(String property, String variable, String fallback) {
        String value = System.getProperty(property, System.getenv(variable));
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** Creates the folders a device has and the app writes to. */
    public static void deviceFolders() {
        new File("/data/data/com.altetro.mysqlclient/").mkdirs();
        new File("/sdcard/").mkdirs();
    }

    /** Saves a connection to this server in the app's database, its password encrypted as the app does. */
    public static ConexionesModel guardarConexion(String nombre) throws Exception {
        ConexionesModel conexion = new ConexionesModel();
        conexion.nombre = nombre;
        conexion.servidor = HOST;
        conexion.puerto = PORT;
        conexion.usuario = USER;
        conexion.password = EncodeDecodeAES.encrypt(Inicio.seedkey, PASSWORD);
        conexion.save();
        return conexion;
    }

    /** Runs statements on the server as the tests' user, outside the app. */
    public static void exec(String... sql) throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/", USER, PASSWORD);
        try {
            Statement statement = conn.createStatement();
            for (String s : sql) {
                statement.execute(s);
            }
        } finally {
            conn.close();
        }
    }
}
