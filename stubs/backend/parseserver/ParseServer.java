/*
 * Serves Parse-style REST calls from memory: start loads the bundled questions once, then handle
 * routes each request under /1/ by method and path to saving a file, saving an object, getting an
 * object or the getQuestionDetails function, all sharing the two concurrent maps.
 */
package parseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's Parse backend, which can't be had here: a small in-memory server of the
 * Parse REST calls the app makes, on 127.0.0.1:1337 under /1/ (the manifest's com.parse.server).
 * It starts with the questions of questions.json beside it; more come through POST
 * /1/classes/Question.
 */
public class ParseServer {

  public static final int PORT = 1337;
  private static final String BASE = "http://127.0.0.1:" + PORT + "/1/";

  private static ParseServer running;

  private final Map<String, Map<String, JSONObject>> classes = new ConcurrentHashMap<>();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();

  /** Starts the server once for this process and returns it. */
  public static synchronized ParseServer start() throws IOException, JSONException {
    if (running == null) {
      ParseServer server = new ParseServer();
      server.loadQuestions();
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
      http.createContext("/1/", server::handle);
      http.start();
      running = server;
    }
    return running;
  }

  /** The objects kept under a class name, by objectId. */
  public Map<String, JSONObject> objects(String className) {
    return classes.computeIfAbsent(className, name -> new ConcurrentHashMap<>());
  }

  /** The bytes of a kept file, by the name in its URL. */
  public byte[] file(String name) {
    return files.get(name);
  }

  private void loadQuestions() throws IOException, JSONException {
    try (InputStream in = ParseServer.class.getResourceAsStream("questions.json")) {
      JSONArray questions = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
      for (int i = 0; i < questions.length(); i++) {
        JSONObject question = questions.getJSONObject(i);
        objects("Question").put(question.getString("objectId"), question);
      }
    }
  }

  /**
   * Request headers are never read, so calls succeed without the application id that a real Parse
   * Server requires.
   */
  private void handle(HttpExchange exchange) throws IOException {
    try {
      String[] path = exchange.getRequestURI().getPath().substring("/1/".length()).split("/");
      String method = exchange.getRequestMethod();
      byte[] body = readAll(exchange.getRequestBody());
      if (method.equals("POST") && path.length == 2 && path[0].equals("files")) {
        saveFile(exchange, path[1], body);
      } else if (method.equals("POST") && path.length == 2 && path[0].equals("classes")) {
        saveObject(exchange, path[1], new JSONObject(new String(body, StandardCharsets.UTF_8)));
      } else if (method.equals("GET") && path.length == 3 && path[0].equals("classes")) {
        JSONObject object = objects(path[1]).get(path[2]);
        if (object == null) {
          error(exchange, 404, 101, "object not found for get");
        } else {
          send(exchange, 200, object);
        }
      } else if (method.equals("POST") && path.length == 2 && path[0].equals("functions")
          && path[1].equals("getQuestionDetails")) {
        String id = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("questionId");
        JSONObject question = objects("Question").get(id);
        if (question == null) {
          error(exchange, 400, 141, "No question with id " + id);
        } else {
          JSONObject result = new JSONObject();
          for (String key : new String[] {"questionText", "senderName", "recipientName"}) {
            result.put(key, question.opt(key));
          }
          send(exchange, 200, new JSONObject().put("result", result));
        }
      } else {
        error(exchange, 404, 119, "No route for " + method + " " + exchange.getRequestURI());
      }
    } catch (JSONException e) {
      error(exchange, 400, 107, "Invalid JSON: " + e.getMessage());
    }
  }

  private void saveFile(HttpExchange exchange, String name, byte[] body) throws IOException, JSONException {
    String keptName = UUID.randomUUID().toString().replace("-", "") + "-" + name;
    files.put(keptName, body);
    String url = BASE + "files/" + keptName;
    exchange.getResponseHeaders().add("Location", url);
    send(exchange, 201, new JSONObject().put("name", keptName).put("url", url));
  }

  private void saveObject(HttpExchange exchange, String className, JSONObject object) throws IOException, JSONException {
    // The first ten characters of a UUID string include its hyphen at index 8, unlike Parse's
    // alphanumeric objectIds.
    String objectId = UUID.randomUUID().toString().substring(0, 10);
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    String createdAt = format.format(new Date());
    // Only objectId and createdAt are added, so a later GET returns no updatedAt, unlike Parse,
    // which returns both.
    objects(className).put(objectId, object.put("objectId", objectId).put("createdAt", createdAt));
    exchange.getResponseHeaders().add("Location", BASE + "classes/" + className + "/" + objectId);
    send(exchange, 201, new JSONObject().put("objectId", objectId).put("createdAt", createdAt));
  }

  private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
    try {
      send(exchange, status, new JSONObject().put("code", code).put("error", message));
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      bytes.write(buffer, 0, n);
    }
    return bytes.toByteArray();
  }
}
