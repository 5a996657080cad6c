/*
 * Runs the plugin end to end on the stub Bukkit server, against a local HTTP server that records
 * each request and answers with a settable code and body. The @BeforeAll step starts that HTTP
 * server on a free port, sets the system property prisavan.api to its URL, and sends all
 * System.out into a shared buffer that await polls. Before each test the code goes back to 200,
 * the body to "ok", and the recorded calls and the output are cleared. Tests then start a Server
 * over a temp folder, type lines into it, and wait for text in the output. All of this state is
 * static and shared, so each test relies on that reset running first.
 */
package pl.prisavan.nagrody;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class PrisaVanTest {

    /**
     * Written into config.yml in place of the empty '' value; tests expect it back as "Bearer "
     * plus the key.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef";
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * One entry per request: the URI, the Authorization header and the first body line, joined by
     * spaces. The HTTP server's thread adds entries while tests read them.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Volatile because tests change the response while the HTTP server's thread reads it.
     */
    static volatile int code;
    static volatile String body;
    static HttpServer api;

    @TempDir
    File dir;

    @BeforeAll
    static void api() throws IOException {
        startApi(0);
        // Port 0 lets the system pick a free port, so the URL is built only after binding.
        System.setProperty("prisavan.api", "http://127.0.0.1:" + api.getAddress().getPort() + "/");
        System.setOut(new PrintStream(out, true));
    }

    static void startApi(int port) throws IOException {
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api.createContext("/", x -> {
            // readLine gives null for an empty body, which is why the /start entry ends in "
            // null".
            calls.add(x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Authorization") + " " + new BufferedReader(new InputStreamReader(x.getRequestBody())).readLine());
            // A length of -1 sends no body, which is how an empty response such as the 204 test is
            // sent.
            x.sendResponseHeaders(code, body.isEmpty() ? -1 : body.length());
            x.getResponseBody().write(body.getBytes());
            x.close();
        });
        api.start();
    }

    @BeforeEach
    void reset() {
        code = 200;
        body = "ok";
        calls.clear();
        out.reset();
    }

    // The data folder's config.yml, made from the default one when missing
    void edit(String from, String to) throws IOException {
        Path cfg = dir.toPath().resolve("PrisaVan/config.yml");
        // The default is copied only when the file is missing, so edits within one test build on
        // each other.
        if (!Files.exists(cfg)) Files.copy(Paths.get("src/main/resources/config.yml"), Files.createDirectories(cfg.getParent()).resolve("config.yml"));
        // Plain text replace of every occurrence, not a YAML edit.
        Files.write(cfg, new String(Files.readAllBytes(cfg), UTF_8).replace(from, to).getBytes(UTF_8));
    }

    // Starts the server with klucz = KEY unless another key is set
    Server start() throws Exception {
        // After the first call no '' is left, so a key set earlier, such as zly in claimRefusals,
        // stays in place.
        edit("''", KEY);
        Server server = new Server();
        server.start(dir);
        return server;
    }

    static void await(String text) throws InterruptedException {
        // Polls up to 100 times with 50 ms waits, about 5 s, then fails and shows the whole
        // output.
        for (int i = 0; i < 100 && !out.toString().contains(text); i++) Thread.sleep(50);
        assertTrue(out.toString().contains(text), () -> text + " not in:\n" + out);
    }

    @Test
    void enableWritesConfigRegistersCommandAndStarts() throws Exception {
        // A bare start writes config.yml with the default values; start() then sets the key and
        // starts a second server.
        new Server().start(dir);
        assertTrue(new File(dir, "PrisaVan/config.yml").exists());
        start().type("/gift");
        await("Te komende wpisuje gracz w grze.");
        await("Polaczono z toplista.example");
        assertEquals("/start Bearer " + KEY + " null", calls.get(0));
    }

    @Test
    void claimRunsRewards() throws Exception {
        start().type("Steve: /gift");
        await("[Steve] \u00a7aDziekujemy");
        await("/give Steve diamond 1");
        assertTrue(calls.contains("/odbierz Bearer " + KEY + " nick=Steve"));
    }

    @Test
    void reloadRegistersNewName() throws Exception {
        Server server = start();
        edit("gift", "nagroda");
        server.type("/prisavan reload");
        server.type("/nagroda");
        await("PrisaVan: config przeladowany.\nTe komende wpisuje gracz w grze.");
    }

    @Test
    void quitClearsCooldown() throws Exception {
        Server server = start();
        server.type("Steve: /gift");
        await("Dziekujemy");
        out.reset();
        server.type("Steve: quit");
        server.type("Steve: /gift");
        await("Dziekujemy");
    }

    @Test
    void apiSendAcceptsOnlyOk() throws Exception {
        // The trailing newline means the body is not exactly ok, so send must give 502.
        body = "ok\n";
        assertEquals(502, Api.send("start", KEY, null));
        // With the server stopped the connection is refused: send gives 0 and keeps the exception
        // text in Api.error.
        api.stop(0);
        try {
            assertEquals(0, Api.send("start", KEY, null));
            assertTrue(Api.error.contains("ConnectException"));
        } finally {
            // Restarts on the same port, so the URL set in api() stays valid for the tests that
            // follow.
            startApi(api.getAddress().getPort());
        }
    }

    @Test
    void claimRefusals() throws Exception {
        Server server = start();
        server.type("Steve: /gift");
        server.type("Steve: /gift");
        server.type("ab: /gift");
        await("[Steve] \u00a7cPoczekaj");
        await("[ab] \u00a7cNie znaleziono");
        await("Dziekujemy");
        // Only Steve's first claim reaches /odbierz; the repeat and the nick ab are refused
        // without a request.
        assertEquals(1, calls.stream().filter(c -> c.startsWith("/odbierz")).count());
        edit(KEY, "zly");
        start().type("Bob: /gift");
        await("[Bob] \u00a7cNie udalo");
    }

    @Test
    void giveAnswersEachCode() throws Exception {
        Server server = start();
        // Waits for the /start exchange, so the code and body changed below apply only to the
        // claims.
        await("Polaczono");
        body = "";
        code = 204;
        server.type("Ann: /gift");
        await("[Ann] \u00a7cNie znaleziono");
        code = 429;
        server.type("Bob: /gift");
        await("[Bob] \u00a7cPoczekaj");
        code = 401;
        server.type("Cid: /gift");
        await("[Cid] \u00a7cNie udalo");
        // A 401 also logs an invalid-key line, and none of the three answers may print a reward
        // command.
        await("Nieprawidlowy klucz");
        assertFalse(out.toString().contains("/give"));
    }
}
