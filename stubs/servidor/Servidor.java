// Stand-in for the app's server, which is not part of this project: serves only what
// BloqueioService calls (POST /v1/serie, POST /v1/sistema/falar, Bearer token), keeping the
// series in memory. Run: java stubs/servidor/Servidor.java PORT TOKEN (listens on 127.0.0.1).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Servidor {
    record Serie(long exercicioId, double carga, int reps) {
        String json() {
            return String.format(Locale.ROOT, "{\"exercicio_id\":%d,\"carga\":%s,\"reps\":%d}",
                exercicioId, carga, reps);
        }
    }

    static final List<Serie> series = new ArrayList<>();
    static String token;

    public static void main(String[] args) throws IOException {
        token = args[1];
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        s.createContext("/v1/serie", t -> atender(t, Servidor::serie));
        s.createContext("/v1/sistema/falar", t -> atender(t, Servidor::falar));
        s.start();
        System.out.println("Servidor em http://127.0.0.1:" + s.getAddress().getPort());
    }

    interface Rota { int responder(String corpo, StringBuilder resposta); }

    static void atender(HttpExchange t, Rota rota) throws IOException {
        StringBuilder resposta = new StringBuilder();
        int code;
        if (!("Bearer " + token).equals(t.getRequestHeaders().getFirst("Authorization"))) code = 401;
        else if (!t.getRequestMethod().equals("POST")) code = 405;
        else code = rota.responder(new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), resposta);
        if (resposta.length() == 0) resposta.append("{\"erro\":").append(code).append('}');
        byte[] b = resposta.toString().getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().set("Content-Type", "application/json");
        t.sendResponseHeaders(code, b.length);
        t.getResponseBody().write(b);
        t.close();
    }

    static synchronized int serie(String corpo, StringBuilder resposta) {
        String id = campo(corpo, "exercicio_id"), carga = campo(corpo, "carga"), reps = campo(corpo, "reps");
        if (id == null || carga == null || reps == null) return 400;
        Serie s;
        try {
            s = new Serie(Long.parseLong(id), Double.parseDouble(carga), Integer.parseInt(reps));
        } catch (NumberFormatException e) { return 400; }
        series.add(s);
        System.out.println("série " + series.size() + ": " + s.json());
        resposta.append(s.json());
        return 201;
    }

    static synchronized int falar(String corpo, StringBuilder resposta) {
        String texto = campo(corpo, "texto");
        if (texto == null) return 400;
        System.out.println("falar: " + texto);
        String r = "Ouvi \"" + texto + "\". " + (series.isEmpty() ? "Nenhuma série salva ainda."
            : series.size() + " série(s) salva(s); a última: " + series.get(series.size() - 1).reps()
                + " repetições com " + series.get(series.size() - 1).carga() + " kg.");
        resposta.append("{\"resposta\":\"").append(r.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append("\"}");
        return 200;
    }

    /** One field of a flat JSON object: a number, or a string with its escapes undone. */
    static String campo(String json, String nome) {
        Matcher m = Pattern.compile("\"" + nome + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.eE+-]+))").matcher(json);
        if (!m.find()) return null;
        if (m.group(2) != null) return m.group(2);
        Matcher e = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder out = new StringBuilder();
        while (e.find()) {
            String c = e.group(1);
            e.appendReplacement(out, Matcher.quoteReplacement(c.length() > 1
                ? String.valueOf((char) Integer.parseInt(c.substring(1), 16))
                : switch (c) { case "n" -> "\n"; case "t" -> "\t"; case "r" -> "\r"; default -> c; }));
        }
        e.appendTail(out);
        return out.toString();
    }
}
