/*
 * Serves an OpenID Connect style sign-in and bearer-protected OData endpoints from in-memory maps.
 * authorize checks the fixed client ID and redirect URI and issues a code bound to the user, the
 * PKCE challenge and the nonce. token redeems that code once against a SHA-256 verifier, or looks
 * up a stored refresh token, and returns a one-hour access token and an unsigned ID token. user()
 * turns an unexpired access token into a users row, which both odata and Classic's login check
 * rely on. endsession drops the access and refresh tokens of the subject named in id_token_hint.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.CampusStandIn.flag;
import static standin.CampusStandIn.quote;
import static standin.CampusStandIn.send;

/** The sign-in service (OpenID discovery, authorize, token, end session) and the OData services. */
final class SignIn {
  private static final String CLIENT = "MobileApp";
  private static final String REDIRECT = "de.dorsatro.campusnet.tuda:/oauth2redirect";
  private static final long LIFETIME_SECONDS = 3600;
  private static final Pattern DOCUMENT_LINK = Pattern.compile("/odata/document/v3/GeneratedDocument\\((\\d+)L\\)/DocumentLink");

  private record Code(String user, String redirect, String challenge, String nonce) {}

  private record Token(String user, long expires) {}

  private final CampusStandIn data;
  private final SecureRandom random = new SecureRandom();
  /**
   * Codes stay valid until they are redeemed or clear() runs, whereas OAuth 2.0 requires an
   * authorization code to expire shortly after it is issued.
   */
  private final Map<String, Code> codes = new HashMap<>();
  private final Map<String, Token> accessTokens = new HashMap<>();
  private final Map<String, String> refreshTokens = new HashMap<>();

  SignIn(CampusStandIn data) {
    this.data = data;
  }

  void clear() {
    codes.clear();
    accessTokens.clear();
    refreshTokens.clear();
  }

  void expireAccessTokens() {
    accessTokens.clear();
  }

  /** The user a valid access token was issued to, or null. */
  Map<String, String> user(String accessToken) {
    Token token = accessToken == null ? null : accessTokens.get(accessToken);
    if (token == null || token.expires < System.currentTimeMillis()) {
      return null;
    }
    return data.row("users", "login", token.user);
  }

  void identity(HttpExchange ex, String path) throws Exception {
    String issuer = data.base + "/identity";
    Map<String, String> q = CampusStandIn.request(ex);
    switch (path) {
      case "/identity/.well-known/openid-configuration":
        send(ex, 200, "application/json", "{\"issuer\":" + quote(issuer)
          + ",\"authorization_endpoint\":" + quote(issuer + "/connect/authorize")
          + ",\"token_endpoint\":" + quote(issuer + "/connect/token")
          + ",\"end_session_endpoint\":" + quote(issuer + "/connect/endsession")
          + ",\"jwks_uri\":" + quote(issuer + "/.well-known/jwks")
          + ",\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"]"
          + ",\"id_token_signing_alg_values_supported\":[\"none\"],\"code_challenge_methods_supported\":[\"S256\"]"
          + ",\"grant_types_supported\":[\"authorization_code\",\"refresh_token\"]}");
        break;
      case "/identity/.well-known/jwks":
        send(ex, 200, "application/json", "{\"keys\":[]}");
        break;
      case "/identity/connect/authorize":
        authorize(ex, q);
        break;
      case "/identity/connect/token":
        token(ex, q, issuer);
        break;
      case "/identity/connect/endsession": {
        String hint = q.getOrDefault("id_token_hint", "");
        Matcher sub = Pattern.compile("\"sub\":\"([^\"]*)\"").matcher(hint.contains(".") ? claims(hint) : "");
        if (sub.find()) {
          accessTokens.values().removeIf(token -> token.user.equals(sub.group(1)));
          refreshTokens.values().removeIf(user -> user.equals(sub.group(1)));
        }
        // This stub follows any post_logout_redirect_uri it is given, whereas OpenID Connect
        // RP-Initiated Logout accepts only a URI registered for the client.
        String back = q.get("post_logout_redirect_uri");
        if (back == null) {
          send(ex, 200, "text/plain", "Signed out.");
        } else {
          redirect(ex, back, q.containsKey("state") ? "state=" + encode(q.get("state")) : "");
        }
        break;
      }
      default:
        send(ex, 404, "text/plain", "not found: " + path);
    }
  }

  /** No password page: a code is issued at once for login_hint or the first user allowed to sign in. */
  private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
    String redirect = q.get("redirect_uri");
    if (!CLIENT.equals(q.get("client_id")) || !REDIRECT.equals(redirect)) {
      send(ex, 400, "text/plain", "Unknown client_id or redirect_uri.");
      return;
    }
    String hint = q.get("login_hint");
    Map<String, String> user = null;
    for (Map<String, String> row : data.table("users")) {
      if (flag(row, "signin") && (hint == null ? user == null : row.get("login").equals(hint))) {
        user = row;
      }
    }
    String answer;
    if (!"code".equals(q.get("response_type")) || !"S256".equals(q.get("code_challenge_method"))) {
      answer = "error=invalid_request";
    } else if (user == null) {
      answer = "error=access_denied";
    } else {
      String code = newToken();
      codes.put(code, new Code(user.get("login"), redirect, q.get("code_challenge"), q.get("nonce")));
      answer = "code=" + code;
    }
    redirect(ex, redirect, answer + (q.containsKey("state") ? "&state=" + encode(q.get("state")) : ""));
  }

  private void token(HttpExchange ex, Map<String, String> q, String issuer) throws Exception {
    String user = null;
    String nonce = null;
    String refreshToken = q.get("refresh_token");
    if ("authorization_code".equals(q.get("grant_type"))) {
      Code code = codes.remove(q.getOrDefault("code", ""));
      String verifier = q.getOrDefault("code_verifier", "");
      String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(UTF_8)));
      if (code != null && code.redirect.equals(q.get("redirect_uri")) && Objects.equals(code.challenge, challenge)) {
        user = code.user;
        nonce = code.nonce;
        refreshToken = newToken();
        refreshTokens.put(refreshToken, user);
      }
    } else if ("refresh_token".equals(q.get("grant_type"))) {
      user = refreshTokens.get(refreshToken == null ? "" : refreshToken);
    } else {
      send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
      return;
    }
    if (user == null || !CLIENT.equals(q.get("client_id"))) {
      send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
      return;
    }
    String accessToken = newToken();
    long now = System.currentTimeMillis() / 1000;
    accessTokens.put(accessToken, new Token(user, (now + LIFETIME_SECONDS) * 1000));
    String claims = "{\"iss\":" + quote(issuer) + ",\"sub\":" + quote(user) + ",\"aud\":" + quote(CLIENT)
      + ",\"exp\":" + (now + LIFETIME_SECONDS) + ",\"iat\":" + now + (nonce == null ? "" : ",\"nonce\":" + quote(nonce)) + "}";
    String idToken = base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims) + ".";
    send(ex, 200, "application/json", "{\"access_token\":" + quote(accessToken) + ",\"token_type\":\"Bearer\",\"expires_in\":"
      + LIFETIME_SECONDS + ",\"refresh_token\":" + quote(refreshToken) + ",\"id_token\":" + quote(idToken) + "}");
  }

  void odata(HttpExchange ex, String path) throws IOException {
    String authorization = ex.getRequestHeaders().getFirst("Authorization");
    Map<String, String> user = authorization != null && authorization.startsWith("Bearer ") ? user(authorization.substring(7)) : null;
    if (user == null) {
      ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
      send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
      return;
    }
    Map<String, String> q = CampusStandIn.params(ex.getRequestURI().getRawQuery());
    String filter = q.getOrDefault("$filter", "");
    List<String> values = new ArrayList<>();
    Matcher link = DOCUMENT_LINK.matcher(path);
    if (path.equals("/odata/admin/v4/UserContext")) {
      values.add("{\"UserId\":" + user.get("actorId") + "}");
    } else if (path.equals("/odata/admin/v4/GlobalSettings")) {
      for (Map<String, String> row : data.rows("settings", "area", match(filter, "GlobalSettingsArea eq '([^']*)'"))) {
        if (row.get("name").equals(match(filter, "Name eq '([^']*)'"))) {
          values.add("{\"GlobalSettingsArea\":" + quote(row.get("area")) + ",\"Name\":" + quote(row.get("name"))
            + ",\"Value\":" + quote(row.get("value")) + "}");
        }
      }
    } else if (path.equals("/odata/document/v4/GeneratedDocument")) {
      List<Map<String, String>> documents = new ArrayList<>();
      for (Map<String, String> row : data.rows("documents", "DocumentTemplateId", match(filter, "DocumentTemplateId eq (\\d+)"))) {
        if (data.row("users", "login", row.get("user")).get("actorId").equals(match(filter, "TargetEntityId eq '([^']*)'"))) {
          documents.add(row);
        }
      }
      documents.sort((a, b) -> b.get("Created").compareTo(a.get("Created")));
      int top = Integer.parseInt(q.getOrDefault("$top", String.valueOf(documents.size())).trim());
      for (Map<String, String> row : documents.subList(0, Math.min(top, documents.size()))) {
        Map<String, String> owner = data.row("users", "login", row.get("user"));
        values.add("{\"ID\":" + row.get("ID") + ",\"DocumentTemplateId\":" + row.get("DocumentTemplateId")
          + ",\"Created\":" + quote(row.get("Created")) + ",\"FileName\":" + quote(row.get("FileName"))
          + ",\"TargetEntityId\":" + quote(owner.get("actorId")) + ",\"TargetEntityName\":" + quote(owner.get("name")) + "}");
      }
    } else if (link.matches() && data.row("documents", "ID", link.group(1)) != null) {
      send(ex, 200, "image/png", Files.readAllBytes(data.dataDir.resolve("images").resolve(data.row("documents", "ID", link.group(1)).get("image"))));
      return;
    } else {
      send(ex, 404, "application/json", "{\"error\":\"not found\"}");
      return;
    }
    send(ex, 200, "application/json", "{\"value\":[" + String.join(",", values) + "]}");
  }

  private static String match(String text, String regex) {
    Matcher m = Pattern.compile(regex).matcher(text);
    return m.find() ? m.group(1) : "";
  }

  private static void redirect(HttpExchange ex, String target, String query) throws IOException {
    ex.getResponseHeaders().set("Location", query.isEmpty() ? target : target + (target.contains("?") ? "&" : "?") + query);
    ex.sendResponseHeaders(302, -1);
  }

  private static String claims(String jwt) {
    return new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), UTF_8);
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, UTF_8);
  }

  private static String base64(String s) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(UTF_8));
  }

  private String newToken() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
