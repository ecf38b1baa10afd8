// Stand-in for Fabric's meta server, which this machine cannot reach. Run it as
// `java stubs/FabricMeta.java PORT`, then start the installer with
// -Darmageddon.fabric.meta=http://127.0.0.1:PORT/v2/versions/loader/
// It answers the one request the installer makes, the version profile, built from the path.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class FabricMeta {
    public static void main(String[] args) throws Exception {
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            // /v2/versions/loader/<minecraft>/<loader>/profile/json
            String[] parts = exchange.getRequestURI().getPath().split("/");
            boolean profile = parts.length == 8 && String.join("/", parts[1], parts[2], parts[3]).equals("v2/versions/loader")
                && parts[6].equals("profile") && parts[7].equals("json");
            byte[] body = profile
                ? ("{\"id\": \"fabric-loader-" + parts[5] + "-" + parts[4] + "\", \"inheritsFrom\": \"" + parts[4] + "\"}")
                    .getBytes(StandardCharsets.UTF_8)
                : "not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", profile ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(profile ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Fabric meta stand-in on http://127.0.0.1:" + args[0] + "/v2/versions/loader/");
    }
}
