/*
 * Keeps one process-wide session in static fields and talks to Instagram's web endpoints over
 * HttpURLConnection. login and extractSetCookieFb fill that session from a cookie string through
 * useCookies. After that, every request built by open carries the Cookie and X-CSRFToken headers,
 * and read returns the body or throws on any status other than 200. The list calls parse the JSON
 * answers into DataObject rows or URL strings. Because the state is static, the last session
 * stored is the one every screen uses.
 */
package com.beltefen.forinstagrall;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The logged-in session and the calls to Instagram's web site. Every call is blocking, so it runs
 * off the main thread, and sends the stored cookies and csrf token.
 */
public class InstaProcess {

    /**
     * The same base address that InstaDp uses.
     */
    static final String BASE_URL = "http://www.instagram.com/";

    /**
     * The last four are derived from cookies by useCookies; setCookies alone leaves them as they
     * were.
     */
    private static String cookies, csrf, mid, ds_user_id, sessionid;

    public static void setCookies(String cookies) {
        InstaProcess.cookies = cookies;
    }

    public static String getCookies() {
        return cookies;
    }

    /**
     * mid is the site's machine id cookie, sent back with the login request.
     */
    public static void setCsrf(String csrf, String mid) {
        InstaProcess.csrf = csrf;
        InstaProcess.mid = mid;
    }

    public static String getCsrf() {
        return csrf;
    }

    public static void setDs_user_id(String ds_user_id) {
        InstaProcess.ds_user_id = ds_user_id;
    }

    public static String getDs_user_id() {
        return ds_user_id;
    }

    public static void setSessionId(String sessionid) {
        InstaProcess.sessionid = sessionid;
    }

    public static String getSessionid() {
        return sessionid;
    }

    /**
     * Returns "true" when logged in (the session is then set), "false" for a wrong password and
     * "1.0" when there is no such user.
     */
    public static String login(String username, String password) throws IOException, JSONException {
        // Clearing the cookie string means the login page request goes out without an older
        // session's Cookie header.
        setCookies(null);
        // The login page hands out the csrftoken and mid cookies that the login request needs.
        HttpURLConnection page = open("accounts/login/");
        // The body is read only to complete the request; read also throws unless the page answered
        // 200.
        read(page);
        // After this, csrf holds the fresh csrftoken, which open sends as X-CSRFToken on the ajax
        // post below.
        useCookies(receivedCookies(page));

        HttpURLConnection conn = open("accounts/login/ajax/");
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        // This is a form-encoded body. URLEncoder turns characters such as '&' or a space into %26
        // and +, so they cannot split the fields.
        out.write(("username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        out.close();
        // A non-200 answer throws IOException from read and never reaches the JSON checks.
        JSONObject answer = new JSONObject(read(conn));
        if (answer.optBoolean("authenticated")) {
            // Takes the sessionid and ds_user_id cookies from this response's Set-Cookie headers.
            // It appends mid from the login page's cookies. useCookies then rebuilds every field
            // from the combined string.
            useCookies(receivedCookies(conn) + "; mid=" + mid);
            return "true";
        }
        // Example: {"authenticated":false,"user":true} gives "false", and {"authenticated":false}
        // with no user field gives "1.0".
        return answer.optBoolean("user") ? "false" : "1.0";
    }

    /**
     * Takes the session out of the WebView's cookie string and stores it as LoginActivity does.
     */
    public static void extractSetCookieFb(String cookies, Context context) {
        useCookies(cookies);
        // A cookie missing from the string gives null here, which putString treats as removing the
        // key, so it later reads back as "".
        Helper.setStringPreference(context, getCookies(), "cooki");
        Helper.setStringPreference(context, getCsrf(), "csrf");
        Helper.setStringPreference(context, getDs_user_id(), "userid");
        Helper.setStringPreference(context, getSessionid(), "sessionid");
    }

    public static ArrayList<DataObject> searchUser(String query) throws IOException, JSONException {
        // The query is URL-encoded, so "King Kong" is sent as "King+Kong".
        String answer = read(open("web/search/topsearch/?query=" + URLEncoder.encode(query, "UTF-8")));
        return users(new JSONObject(answer).getJSONArray("users"));
    }

    /**
     * The users whose stories the logged-in account sees.
     */
    public static ArrayList<DataObject> getStoryUsers() throws IOException, JSONException {
        return users(new JSONObject(read(open("api/v1/feed/reels_tray/"))).getJSONArray("tray"));
    }

    /**
     * The picture URLs of one user's stories.
     */
    public static ArrayList<String> getStories(String userid) throws IOException, JSONException {
        // getString throws JSONException when any item lacks display_url, so one such item fails
        // the whole call.
        JSONArray items = new JSONObject(read(open("api/v1/feed/user/" + userid + "/reel_media/"))).getJSONArray("items");
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            urls.add(items.getJSONObject(i).getString("display_url"));
        }
        return urls;
    }

    /**
     * The value of one cookie in a "name=value; name=value" string, null when it is not there.
     */
    static String cookieValue(String cookies, String name) {
        // Example: for "csrftoken=abc; mid=m1", the name "mid" matches after trim and returns
        // "m1". The split limit of 2 keeps any '=' inside a value. The first match wins when a
        // name repeats. The cookies string must not be null, which is why FBhelper checks for null
        // first.
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    /**
     * All five fields come from the same string; any cookie the string lacks sets its field to
     * null.
     */
    private static void useCookies(String cookies) {
        setCookies(cookies);
        setCsrf(cookieValue(cookies, "csrftoken"), cookieValue(cookies, "mid"));
        setDs_user_id(cookieValue(cookies, "ds_user_id"));
        setSessionId(cookieValue(cookies, "sessionid"));
    }

    /**
     * Both topsearch's users array and reels_tray's tray array go through here, so each entry must
     * wrap its fields in a "user" object, or getJSONObject throws.
     */
    private static ArrayList<DataObject> users(JSONArray list) throws JSONException {
        ArrayList<DataObject> users = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i).getJSONObject("user");
            users.add(new DataObject(user.getString("username"), user.getString("pk"), user.getString("profile_pic_url")));
        }
        return users;
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        // Before login, both headers are left off. They are checked separately because a session
        // can have cookies but no csrftoken.
        if (cookies != null) {
            conn.setRequestProperty("Cookie", cookies);
        }
        if (csrf != null) {
            conn.setRequestProperty("X-CSRFToken", csrf);
        }
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + " from " + conn.getURL());
        }
        // The \A delimiter makes next() return the whole stream as one token; an empty body has no
        // token, which is why "" is returned.
        Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * The name=value parts of the response's Set-Cookie headers, joined as a Cookie header.
     */
    private static String receivedCookies(HttpURLConnection conn) {
        StringBuilder joined = new StringBuilder();
        // Index 0 is the status line, whose key is null, so the loop starts at 1 and stops at the
        // first missing key.
        for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
            if (conn.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                // Keeps only the name=value part before the first ';' and drops the attributes.
                // Example: "sessionid=s1; Path=/; HttpOnly" contributes "sessionid=s1".
                joined.append(joined.length() > 0 ? "; " : "").append(conn.getHeaderField(i).split(";", 2)[0]);
            }
        }
        return joined.toString();
    }
}
