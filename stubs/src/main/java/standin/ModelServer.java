// Stand-in for an Ollama chat API server: answers POST /api/chat with "COUNT ID", worked out from the two inputs.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ModelServer {
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 11434), 0);
        server.createContext("/api/chat", exchange -> {
            JSONObject reply = new JSONObject();
            String user = null;
            int status = 401;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                reply.put("error", "unauthorized");
            } else try {
                JSONObject body = (JSONObject) new JSONParser().parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                JSONArray messages = (JSONArray) body.get("messages");
                String system = (String) ((JSONObject) messages.get(0)).get("content");
                user = (String) ((JSONObject) messages.get(1)).get("content");
                Matcher input = Pattern.compile("(\\d+) (\\S+) \\+ (\\d+) (\\S+)").matcher(user);
                if (!input.matches()) throw new IllegalArgumentException("not COUNT ID + COUNT ID");
                String first = input.group(2), second = input.group(4);
                List<String> ids = Arrays.asList(system.split("The list of IDs is:", 2)[1].strip().split("\\s+"));
                List<String> others = ids.stream().filter(id -> !id.equals(first) && !id.equals(second)).toList();
                if (!others.isEmpty()) ids = others;
                // Unlike a real model, the answer is fixed by the input: the count is the mean of
                // both counts, at least 1 ("3 dirt + 2 sand" gives 2), and the ID is picked from
                // the system prompt's list by the two IDs' hash codes, skipping the inputs while
                // other IDs remain.
                int count = Math.max(1, (Integer.parseInt(input.group(1)) + Integer.parseInt(input.group(3))) / 2);
                JSONObject message = new JSONObject();
                message.put("role", "assistant");
                message.put("content", count + " " + ids.get(Math.floorMod(first.hashCode() + second.hashCode(), ids.size())));
                reply.put("model", body.get("model"));
                reply.put("message", message);
                reply.put("done", true);
                status = 200;
            } catch (Exception e) {
                status = 400;
                reply.put("error", String.valueOf(e.getMessage()));
            }
            System.out.println(user + " -> " + status + " " + reply.getOrDefault("message", reply.get("error")));
            byte[] bytes = reply.toJSONString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Model stand-in on http://localhost:" + server.getAddress().getPort() + "/api");
    }
}
