/*
 * Base class of the Robolectric tests: before each test it empties the release cache and the
 * library map, and after each it stops the servers made by answer. The helpers point the "server"
 * setting, which AnimeApi reads on every call, at ApiServer, at a closed port or at a server with
 * one fixed answer, and await pumps the main looper so background results arrive.
 */
package com.brabedor.droid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.brabedor.droid.data.LibraryStore;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

/**
 * Base of the tests: the app runs under Robolectric as the manifest declares it. Gives the API
 * stand-in in-process, servers of fixed answers, and a wait that lets background work deliver.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Started on the first useStub and kept in this static field; stopServers does not stop it.
     */
    static HttpServer stub;
    /**
     * Servers made by answer(), stopped after each test.
     */
    final List<HttpServer> servers = new ArrayList<>();

    /** A fresh process starts with an empty release cache and library. */
    @Before
    public void freshProcess() throws Exception {
        App.clearCache();
        // Reached by reflection; the cast needs entries to be a static Map.
        Field entries = LibraryStore.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((Map<?, ?>) entries.get(null)).clear();
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) server.stop(0);
    }

    /** Points the server setting at the API stand-in (started once) and returns its base URL. */
    protected static String useStub() throws IOException {
        // Port 0 lets the system pick a free port, read back below for the URL.
        if (stub == null) stub = ApiServer.start(0, Paths.get("stubs/releases.tsv"));
        return setServer("http://127.0.0.1:" + stub.getAddress().getPort() + "/api/v1");
    }

    protected static String setServer(String base) {
        // commit writes at once, so the next API call already sees the new base.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString("server", base).commit();
        return base;
    }

    /** Points the server setting at a port where nothing listens. */
    protected static void useDeadServer() throws IOException {
        // Binding to port 0 and closing at once yields a port nothing listens on, so requests fail
        // to connect and fetch reports api_offline.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        setServer("http://127.0.0.1:" + socket.getLocalPort() + "/api/v1");
    }

    /** Points the server setting at a server that answers every request with this code and body. */
    protected HttpServer answer(final int code, final String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            // An empty body sends length 0, which HttpServer treats as chunked; closing the
            // exchange ends it.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        setServer("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1");
        return server;
    }

    /** Runs the main looper until the condition holds: background work delivers through it. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds with an AssertionError.
        long until = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            Thread.sleep(10);
            // Sleeping lets worker threads progress; idle() then runs what they queued on the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
