/*
 * Campus stand-in server: stands in for the university's campus server, its static content and
 * its sign-in service, none of which can be had here. It serves https://localhost:8443 (port
 * overridable) and computes every answer from the request and the plain text files in
 * stubs/data/ (formats in stubs/data/README.md). Sessions, tokens and message changes live in
 * memory until reset().
 *
 * Run alone: java standin.CampusStandIn [port]. System properties: standin.keystore (default
 * target/standin.p12, PKCS12, password changeit, SAN dns:localhost,ip:127.0.0.1), standin.data
 * (default stubs/data).
 *
 * Paths served:
 *   GET       /serverlist.json                        classic servers with their apikeys
 *   GET|POST  /campusnet, /campusnet-test             classic frame (paths from servers.txt):
 *             PRGNAME=STARTPAGE_DISPATCH, LOGINCHECK, ACTIONMOBILE with ARGUMENTS=-A<encrypted>
 *             for GETPERSONTYPE, GETAPPOINTMENTS, GETEXAMS, GETMESSAGES, SETMESSAGESTATUS,
 *             DELETEMESSAGE, REPLYMESSAGE, SENDMESSAGECOURSE, GETMATERIAL, GETEVENTDOWNLOAD,
 *             GETEVENTS, GETEVENTINFO
 *   GET       /identity/.well-known/openid-configuration
 *   GET       /identity/.well-known/jwks
 *   GET       /identity/connect/authorize
 *   POST      /identity/connect/token
 *   GET       /identity/connect/endsession
 *   GET       /odata/admin/v4/UserContext
 *   GET       /odata/admin/v4/GlobalSettings?$filter=...
 *   GET       /odata/document/v4/GeneratedDocument?$filter=...&$top=...
 *   GET       /odata/document/v3/GeneratedDocument(<ID>L)/DocumentLink
 *   GET|HEAD  /canteen/canteens.xml, /canteen/additives.xml, /canteen/dishes_<id>.xml,
 *             /canteen/photo_<id>.png, /canteen/menu_1.html,
 *             /news/feeds.xml, /news/campus.xml (RSS), /news/library.xml (Atom),
 *             /news/sports.xml (RSS, not in feeds.xml), /misc/misc_de.xml
 *             (any file below stubs/data/canteen, news, misc)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class CampusStandIn {
  private static final Pattern DAY = Pattern.compile("\\{day:([-+]?\\d+)\\}");

  final Path dataDir = Paths.get(System.getProperty("standin.data", "stubs/data")).toAbsolutePath().normalize();
  final String base;
  private final HttpsServer server;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final Classic classic = new Classic(this);
  final SignIn signIn = new SignIn(this);
  private Map<String, List<Map<String, String>>> tables;

  private CampusStandIn(int port) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("standin.keystore", "target/standin.p12")))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.setExecutor(pool);
    base = "https://localhost:" + server.getAddress().getPort();
    reset();
    server.start();
  }

  /** Starts the server on the given port (0 picks a free one). */
  public static CampusStandIn start(int port) throws Exception {
    return new CampusStandIn(port);
  }

  public void stop() {
    server.stop(0);
    pool.shutdownNow();
  }

  /** Reloads all data files and drops sessions, tokens and message changes. */
  public synchronized void reset() throws IOException {
    Map<String, List<Map<String, String>>> loaded = new HashMap<>();
    try (Stream<Path> files = Files.list(dataDir)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        String name = file.getFileName().toString();
        if (name.endsWith(".txt")) {
          loaded.put(name.substring(0, name.length() - 4), readTable(file));
        }
      }
    }
    tables = loaded;
    classic.clear();
    signIn.clear();
  }

  /** Every classic session times out: the next data request gets the timeout page. */
  public synchronized void expireSessions() {
    classic.expireSessions();
  }

  /** Every access token issued so far stops working; refresh tokens stay valid. */
  public synchronized void expireAccessTokens() {
    signIn.expireAccessTokens();
  }

  public static void main(String[] args) throws Exception {
    CampusStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
    System.out.println("Campus stand-in serving " + standIn.base);
  }

  private void handle(HttpExchange ex) {
    try {
      synchronized (this) {
        dispatch(ex, ex.getRequestURI().getPath());
      }
    } catch (Exception e) {
      e.printStackTrace();
      try {
        send(ex, 500, "text/plain", e.toString());
      } catch (IOException ignored) {
        // headers were already sent
      }
    } finally {
      ex.close();
    }
  }

  private void dispatch(HttpExchange ex, String path) throws Exception {
    if (path.equals("/serverlist.json")) {
      StringBuilder json = new StringBuilder();
      for (Map<String, String> row : table("servers")) {
        json.append(json.length() == 0 ? "" : ",").append("{\"name\":").append(quote(row.get("name")))
          .append(",\"url\":").append(quote(base + row.get("path"))).append(",\"apikey\":").append(quote(row.get("apikey"))).append('}');
      }
      send(ex, 200, "application/json", "{\"list\":[" + json + "]}");
      return;
    }
    for (Map<String, String> row : table("servers")) {
      if (path.equals(row.get("path"))) {
        classic.handle(ex, path, row.get("apikey"));
        return;
      }
    }
    if (path.startsWith("/identity/")) {
      signIn.identity(ex, path);
    } else if (path.startsWith("/odata/")) {
      signIn.odata(ex, path);
    } else if (path.startsWith("/canteen/") || path.startsWith("/news/") || path.startsWith("/misc/")) {
      staticFile(ex, path);
    } else {
      send(ex, 404, "text/plain", "not found: " + path);
    }
  }

  private void staticFile(HttpExchange ex, String path) throws IOException {
    Path file = dataDir.resolve(path.substring(1)).normalize();
    String method = ex.getRequestMethod();
    if (!file.startsWith(dataDir.resolve(path.substring(1, path.indexOf('/', 1)))) || !Files.isRegularFile(file) || !(method.equals("GET") || method.equals("HEAD"))) {
      send(ex, 404, "text/plain", "not found: " + path);
      return;
    }
    String name = file.getFileName().toString();
    if (name.endsWith(".png")) {
      send(ex, 200, "image/png", Files.readAllBytes(file));
    } else {
      String type = name.endsWith(".html") ? "text/html; charset=utf-8" : "application/xml; charset=utf-8";
      send(ex, 200, type, expand(Files.readString(file)));
    }
  }

  /** Replaces {base} by this server's URL and {day:N} by today plus N days as yyyy-MM-dd. */
  String expand(String text) {
    Matcher m = DAY.matcher(text.replace("{base}", base));
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      m.appendReplacement(out, day(m.group(1), "yyyy-MM-dd"));
    }
    return m.appendTail(out).toString();
  }

  /** One table per data file: '#' lines are comments, the first line names the columns. */
  private List<Map<String, String>> readTable(Path file) throws IOException {
    List<Map<String, String>> rows = new ArrayList<>();
    String[] columns = null;
    for (String line : Files.readAllLines(file)) {
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      String[] cells = line.split("\\|", -1);
      if (columns == null) {
        columns = cells;
        continue;
      }
      Map<String, String> row = new LinkedHashMap<>();
      for (int i = 0; i < columns.length; i++) {
        row.put(columns[i], i < cells.length ? expand(cells[i].trim().replace("\\n", "\n")) : "");
      }
      rows.add(row);
    }
    return rows;
  }

  List<Map<String, String>> table(String name) {
    return tables.getOrDefault(name, List.of());
  }

  List<Map<String, String>> rows(String table, String column, String value) {
    List<Map<String, String>> result = new ArrayList<>();
    for (Map<String, String> row : table(table)) {
      if (row.get(column).equals(value)) {
        result.add(row);
      }
    }
    return result;
  }

  Map<String, String> row(String table, String column, String value) {
    List<Map<String, String>> found = rows(table, column, value);
    return found.isEmpty() ? null : found.get(0);
  }

  static boolean flag(Map<String, String> user, String flag) {
    return List.of(user.get("flags").split("[ ,]+")).contains(flag);
  }

  static String day(String offset, String pattern) {
    return LocalDate.now().plusDays(Long.parseLong(offset.replace("+", ""))).format(DateTimeFormatter.ofPattern(pattern));
  }

  static Map<String, String> params(String raw) {
    Map<String, String> params = new HashMap<>();
    if (raw != null && !raw.isEmpty()) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
      }
    }
    return params;
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, UTF_8);
    } catch (IllegalArgumentException e) {
      return s;
    }
  }

  /** Query parameters, joined by the form fields of a POST body. */
  static Map<String, String> request(HttpExchange ex) throws IOException {
    Map<String, String> params = params(ex.getRequestURI().getRawQuery());
    if (ex.getRequestMethod().equals("POST")) {
      params.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
    }
    return params;
  }

  static void send(HttpExchange ex, int code, String type, String body) throws IOException {
    send(ex, code, type, body.getBytes(UTF_8));
  }

  static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    boolean head = ex.getRequestMethod().equals("HEAD");
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
    if (!head) {
      ex.getResponseBody().write(body);
    }
  }

  static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
  }

  static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
