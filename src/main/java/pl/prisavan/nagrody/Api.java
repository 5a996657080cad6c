/*
 * Sends one form-encoded POST to the API base plus an action name, authenticated with a bearer
 * key, and reduces the outcome to an int. A non-200 reply returns its status code, 200 is kept
 * only when the body is exactly "ok", any other 200 body gives 502, and an exception gives 0 with
 * its text stored in the shared error field.
 */
package pl.prisavan.nagrody;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Zapytania POST do API przez HttpURLConnection. */
final class Api {

    /** Adres API można nadpisać właściwością systemową prisavan.api. */
    private static final String BASE = System.getProperty("prisavan.api", "https://toplista.example/api/v1/plugin/");
    /**
     * Written only when send fails, so a caller reading it after a 0 result sees that failure
     * unless another thread has replaced it meanwhile.
     */
    static volatile String error = "";

    private Api() { }

    /** Zwraca kod HTTP (200 tylko przy treści "ok", inaczej 502), a przy błędzie połączenia 0 (error = opis). */
    static int send(String action, String key, String nick) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BASE + action).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx status is returned as the result.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + key);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("User-Agent", "PrisaVan-Plugin/1.1");

            // A null nick sends an empty body, as the start call does; otherwise the body is
            // "nick=" plus the URL-encoded nick.
            byte[] body = (nick == null ? "" : "nick=" + URLEncoder.encode(nick, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8);
            // Content-Length is set to the exact byte count, so writing a different number of
            // bytes throws.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int code = conn.getResponseCode();
            if (code != 200) return code;             // treść niepotrzebna
            InputStream in = conn.getInputStream();
            // At most 8 bytes are read: "ok" gives n = 2 and 200, while "okay" gives n = 4 and
            // 502.
            byte[] buf = new byte[8];
            int n = 0, r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
            in.close();
            return n == 2 && buf[0] == 'o' && buf[1] == 'k' ? 200 : 502; // odpowiedź inna niż "ok"
        } catch (Exception e) {
            // Timeouts, refused connections and bad URLs all end here as 0 instead of propagating.
            error = e.toString();
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
