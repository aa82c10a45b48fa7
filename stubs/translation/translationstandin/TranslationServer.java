/*
 * Stand-in for the public translation API that TranslationKeyboard calls, which can't be had here.
 * It answers GET /api/v1.5/tr.json/translate?key=...&text=...&lang=... word by word from the
 * German-English word list stubs/translation/words-de-en.txt, both ways (de-en and en-de), keeping
 * each word that it doesn't know; any other pair gets HTTP 501 and a JSON error. Only the tests and
 * this command use it; from the project's root:
 *     java stubs/translation/translationstandin/TranslationServer.java 8080
 */
package translationstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslationServer {

    public static final String PATH = "/api/v1.5/tr.json/translate";
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    private final Map<String, Map<String, String>> wordsByPair = new HashMap<>();
    private final HttpServer server;

    /** Serves on 127.0.0.1 at the given port (0: any free one) until stop(). */
    public TranslationServer(int port) throws IOException {
        Map<String, String> deEn = new HashMap<>();
        Map<String, String> enDe = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/translation/words-de-en.txt"))) {
            String[] words = line.trim().split("\\s+");
            deEn.put(words[0].toLowerCase(Locale.ROOT), words[1]);
            enDe.putIfAbsent(words[1].toLowerCase(Locale.ROOT), words[0]);
        }
        wordsByPair.put("de-en", deEn);
        wordsByPair.put("en-de", enDe);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::translate);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void translate(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String parameter : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] nameAndValue = parameter.split("=", 2);
            query.put(nameAndValue[0], URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", StandardCharsets.UTF_8));
        }
        // Only lang and text shape the answer. The key parameter is parsed but never checked,
        // unlike the public API, which refuses requests whose key it does not accept.
        String pair = query.getOrDefault("lang", "");
        Map<String, String> words = wordsByPair.get(pair);
        if (words == null) {
            answer(exchange, 501, "{\"code\":501,\"message\":\"The translation direction " + json(pair) + " is not supported\"}");
            return;
        }
        Matcher word = WORD.matcher(query.getOrDefault("text", ""));
        StringBuffer translation = new StringBuffer();
        while (word.find()) {
            String found = words.get(word.group().toLowerCase(Locale.ROOT));
            if (found == null) {
                found = word.group();
            } else if (Character.isUpperCase(word.group().charAt(0))) {
                found = found.substring(0, 1).toUpperCase(Locale.ROOT) + found.substring(1);
            }
            word.appendReplacement(translation, Matcher.quoteReplacement(found));
        }
        word.appendTail(translation);
        answer(exchange, 200, "{\"code\":200,\"lang\":\"" + json(pair) + "\",\"text\":[\"" + json(translation.toString()) + "\"]}");
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TranslationServer server = new TranslationServer(Integer.parseInt(args[0]));
        System.out.println("Translation stand-in on http://127.0.0.1:" + server.port() + PATH);
    }
}
