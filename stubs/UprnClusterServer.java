/*
 * Stand-in for the UPRN cluster server, which can't be reached from here. Not part of the plug-in.
 *
 * Reads a CSV of UPRN points (uprn,latitude,longitude; a first line starting "uprn" is a header),
 * groups the UPRNs that share a position into clusters, and answers GET /uprn/cluster/<key>.data
 * with one line "lon|lat|uprn,uprn,..." for each cluster in that grid square (1/25 degree,
 * key = x * 1000000 + y, as the plug-in computes it). A square with none gets an empty answer.
 *
 * Run: java stubs/UprnClusterServer.java stubs/uprns.csv 8765   (listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UprnClusterServer {
    private static final Pattern PATH = Pattern.compile("/uprn/cluster/(-?\\d+)\\.data");

    public static void main(String[] args) throws Exception {
        // square key -> position "lon|lat" -> UPRNs at it, in file order
        Map<Long, Map<String, StringBuilder>> squares = new TreeMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split(",");
            if (fields.length < 3 || fields[0].equalsIgnoreCase("uprn")) {
                continue;
            }
            double lat = Double.parseDouble(fields[1]);
            double lon = Double.parseDouble(fields[2]);
            long key = (long) Math.floor((lon + 9) * 25) * 1000000 + (long) Math.floor((lat - 49) * 25);
            StringBuilder uprns = squares.computeIfAbsent(key, k -> new LinkedHashMap<>())
                    .computeIfAbsent(lon + "|" + lat, p -> new StringBuilder());
            uprns.append(uprns.length() == 0 ? "" : ",").append(fields[0]);
        }

        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/uprn/cluster/", exchange -> {
            Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
            StringBuilder body = new StringBuilder();
            int status = 404;
            if (m.matches()) {
                status = 200;
                squares.getOrDefault(Long.parseLong(m.group(1)), Map.of())
                        .forEach((position, uprns) -> body.append(position).append('|').append(uprns).append('\n'));
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("UPRN cluster stub on http://127.0.0.1:" + port + "/uprn/cluster/<square>.data");
    }
}
