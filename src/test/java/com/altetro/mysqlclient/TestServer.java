package com.altetro.mysqlclient;

import android.os.Looper;

import com.altetro.mysqlclient.models.ConexionesModel;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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

    /** The app's worker threads that are waiting in their looper. */
    public static Set<Thread> hilos() {
        Set<Thread> hilos = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> hilo : Thread.getAllStackTraces().entrySet()) {
            boolean looper = false, app = false;
            for (StackTraceElement paso : hilo.getValue()) {
                looper |= paso.getClassName().equals("android.os.Looper") && paso.getMethodName().equals("loop");
                app |= paso.getClassName().startsWith("com.altetro.mysqlclient.");
            }
            if (looper && app) {
                hilos.add(hilo.getKey());
            }
        }
        return hilos;
    }

    /** Waits (20 s at most) until the worker threads started after antes have all ended. */
    public static void terminan(Set<Thread> antes) throws Exception {
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Set<Thread> nuevos = hilos();
            nuevos.removeAll(antes);
            if (nuevos.isEmpty()) {
                return;
            }
            if (System.currentTimeMillis() > fin) {
                fail("threads still in their looper: " + nuevos);
            }
            Thread.sleep(20);
        }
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
