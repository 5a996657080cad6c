/*
 * Stand-in for the toplista.example plugin API, on localhost: PluginApi PORT KEY Nick...
 * Each nick given has liked the server once; odbierz uses that like up.
 */
package example.toplista;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

public final class PluginApi {

    public static void main(String[] args) throws IOException {
        Set<String> likes = ConcurrentHashMap.newKeySet();
        likes.addAll(Arrays.asList(args).subList(2, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/plugin/", x -> {
            String path = x.getRequestURI().getPath(), body = new BufferedReader(new InputStreamReader(x.getRequestBody(), "UTF-8")).readLine();
            String nick = body == null || !body.startsWith("nick=") ? "" : URLDecoder.decode(body.substring(5), "UTF-8");
            int code = !("Bearer " + args[1]).equals(x.getRequestHeaders().getFirst("Authorization")) ? 401
                    : !x.getRequestMethod().equals("POST") ? 405
                    : path.endsWith("/start") ? 200
                    : !path.endsWith("/odbierz") ? 404
                    : likes.remove(nick) ? 200 : 204;
            System.out.println(x.getRequestMethod() + " " + path + " " + nick + " -> " + code);
            x.sendResponseHeaders(code, code == 200 ? 2 : -1);
            if (code == 200) x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        server.start();
        System.out.println("API na http://localhost:" + args[0] + "/api/v1/plugin/");
    }
}
