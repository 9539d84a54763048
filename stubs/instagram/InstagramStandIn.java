/*
 * Stand-in for Instagram's web site, which can't be reached here: a small HTTP server that answers
 * from the accounts in accounts.tsv beside it. Login, user search, story lists (with a session),
 * profile pages with og:image, and plain-colour JPEG pictures of the size that the path names.
 * Run by hand: java stubs/instagram/InstagramStandIn.java [port] [accounts file]
 */
package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstagramStandIn {

    static class User {
        String id, username, password, fullName, colour;
        List<String> follows = new ArrayList<>();
        List<Story> stories = new ArrayList<>();
    }

    static class Story {
        String id, colour;
    }

    private static final Pattern PICTURE = Pattern.compile("/pic/s(\\d+)x(\\d+)/([^/]+)\\.jpg");
    private static final Pattern REEL = Pattern.compile("/api/v1/feed/user/([^/]+)/reel_media/");

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Story> stories = new HashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80,
                Paths.get(args.length > 1 ? args[1] : "stubs/instagram/accounts.tsv"));
        System.out.println("Instagram stand-in listening");
    }

    public static HttpServer start(int port, Path accounts) throws IOException {
        InstagramStandIn site = new InstagramStandIn();
        site.load(accounts);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                site.handle(exchange);
            } catch (RuntimeException e) {
                site.send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private void load(Path accounts) throws IOException {
        for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("user")) {
                User user = new User();
                user.id = f[1];
                user.username = f[2];
                user.password = f[3];
                user.fullName = f[4];
                user.colour = f[5];
                for (String id : f[6].split(",")) {
                    if (!id.isEmpty()) user.follows.add(id);
                }
                users.put(user.id, user);
            } else if (f[0].equals("story")) {
                Story story = new Story();
                story.id = f[1];
                story.colour = f[3];
                users.get(f[2]).stories.add(story);
                stories.put(story.id, story);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> cookies = pairs(exchange.getRequestHeaders().getFirst("Cookie"), ";");
        User me = sessions.get(cookies.getOrDefault("sessionid", ""));
        Matcher picture = PICTURE.matcher(path);
        Matcher reel = REEL.matcher(path);

        if (path.equals("/accounts/login/")) {
            exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token() + "; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "mid=" + token() + "; Path=/");
            sendText(exchange, 200, "text/html", "<html><head><title>Login</title></head><body></body></html>");
        } else if (path.equals("/accounts/login/ajax/") && exchange.getRequestMethod().equals("POST")) {
            String csrf = exchange.getRequestHeaders().getFirst("X-CSRFToken");
            if (csrf == null || !csrf.equals(cookies.get("csrftoken"))) {
                sendText(exchange, 403, "application/json", "{\"message\":\"CSRF token missing or incorrect\",\"status\":\"fail\"}");
                return;
            }
            Map<String, String> form = pairs(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
            User user = byUsername(form.get("username"));
            boolean authenticated = user != null && user.password.equals(form.get("password"));
            if (authenticated) {
                String session = token();
                sessions.put(session, user);
                exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token() + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + user.id + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/; HttpOnly");
            }
            sendText(exchange, 200, "application/json", "{\"authenticated\":" + authenticated + ",\"user\":" + (user != null)
                    + (authenticated ? ",\"userId\":\"" + user.id + "\"" : "") + ",\"status\":\"ok\"}");
        } else if (path.equals("/web/search/topsearch/")) {
            String query = pairs(exchange.getRequestURI().getRawQuery(), "&").getOrDefault("query", "").toLowerCase();
            StringBuilder json = new StringBuilder();
            for (User user : users.values()) {
                if (!query.isEmpty() && (user.username.toLowerCase().contains(query) || user.fullName.toLowerCase().contains(query))) {
                    // Each user carries only pk, username, full_name and profile_pic_url, where
                    // Instagram's search results carry many more fields.
                    json.append(json.length() > 0 ? "," : "").append("{\"user\":").append(userJson(user, base)).append("}");
                }
            }
            sendText(exchange, 200, "application/json", "{\"users\":[" + json + "],\"status\":\"ok\"}");
        } else if ((path.equals("/api/v1/feed/reels_tray/") || reel.matches()) && me == null) {
            sendText(exchange, 403, "application/json", "{\"message\":\"login_required\",\"status\":\"fail\"}");
        } else if (path.equals("/api/v1/feed/reels_tray/")) {
            StringBuilder json = new StringBuilder();
            for (String id : me.follows) {
                User user = users.get(id);
                if (!user.stories.isEmpty()) {
                    json.append(json.length() > 0 ? "," : "").append("{\"id\":\"").append(user.id)
                            .append("\",\"user\":").append(userJson(user, base)).append("}");
                }
            }
            sendText(exchange, 200, "application/json", "{\"tray\":[" + json + "],\"status\":\"ok\"}");
        } else if (reel.matches() && users.containsKey(reel.group(1))) {
            StringBuilder json = new StringBuilder();
            for (Story story : users.get(reel.group(1)).stories) {
                // Each story item has only an id and a display_url, which always points to a
                // 360x640 picture on this same host.
                json.append(json.length() > 0 ? "," : "").append("{\"id\":\"").append(story.id)
                        .append("\",\"display_url\":\"").append(base).append("/pic/s360x640/").append(story.id).append(".jpg\"}");
            }
            sendText(exchange, 200, "application/json", "{\"items\":[" + json + "],\"status\":\"ok\"}");
        } else if (picture.matches() && colourOf(picture.group(3)) != null
                && Integer.parseInt(picture.group(1)) <= 2048 && Integer.parseInt(picture.group(2)) <= 2048) {
            // Draws a single-colour JPEG of the size in the path, where Instagram serves the
            // actual photo from its separate CDN hosts.
            BufferedImage image = new BufferedImage(Integer.parseInt(picture.group(1)), Integer.parseInt(picture.group(2)), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(Color.decode(colourOf(picture.group(3))));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            send(exchange, 200, "image/jpeg", jpeg.toByteArray());
        } else if (path.matches("/[^/]+/?") && byUsername(path.replace("/", "")) != null) {
            User user = byUsername(path.replace("/", ""));
            // A bare page whose only content is a title and an og:image tag pointing to a 150x150
            // picture on this host; Instagram's profile pages are far larger and point og:image at
            // its CDN.
            sendText(exchange, 200, "text/html", "<html><head><title>" + user.fullName + " (@" + user.username + ")</title>"
                    + "<meta property=\"og:image\" content=\"" + base + "/pic/s150x150/" + user.username + ".jpg\" />"
                    + "</head><body></body></html>");
        } else {
            sendText(exchange, 404, "text/html", "<html><body>Page Not Found</body></html>");
        }
    }

    private String userJson(User user, String base) {
        return "{\"pk\":\"" + user.id + "\",\"username\":\"" + user.username + "\",\"full_name\":\"" + user.fullName
                + "\",\"profile_pic_url\":\"" + base + "/pic/s150x150/" + user.username + ".jpg\"}";
    }

    private User byUsername(String username) {
        for (User user : users.values()) {
            if (user.username.equals(username)) return user;
        }
        return null;
    }

    /** A story's colour by its id, else a user's by username; null for neither. */
    private String colourOf(String name) {
        if (stories.containsKey(name)) return stories.get(name).colour;
        User user = byUsername(name);
        return user == null ? null : user.colour;
    }

    private static Map<String, String> pairs(String text, String separator) throws IOException {
        Map<String, String> pairs = new HashMap<>();
        if (text != null) {
            for (String pair : text.split(separator)) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2) pairs.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return pairs;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void sendText(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
