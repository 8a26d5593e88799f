/*
 * Stand-in for the Jalvaren ad server (ads.adsdk.example) and its redirect collector
 * (collect.adsdk.example). Not the real service: it answers image ad requests with JSON and video
 * ad requests with VAST, both built from the request's slot and count and a small catalogue of
 * apps; it serves the ads' images and video files (200 with Content-Length, 206 for a Range),
 * answers tracking calls, redirects clicks to the app's page and takes the redirect log's PUT.
 * StubServer records every request, so tests and the start read what reached it from there.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class JalvarenService {
    static final String BASE = "http://ads.adsdk.example";

    /** The catalogue: name, package, description of each app the ads advertise. */
    static final String[][] APPS = {
            {"Star Garden", "com.example.stargarden", "Grow a garden of stars."},
            {"Pocket Rally", "com.example.pocketrally", "Race tiny cars round the table."},
            {"Word Harbor", "com.example.wordharbor", "Find the words hidden in the harbour."},
    };

    /** Size of each video file; file i holds VIDEO_SIZE + i bytes. */
    static final int VIDEO_SIZE = 96 * 1024;

    public static void register(StubServer server) {
        server.handle("/sdk/ad/image", JalvarenService::image);
        server.handle("/sdk/ad/video", JalvarenService::video);
        server.handle("/sdk/ad/redirect", JalvarenService::redirectLog);
        server.handle("/jv/img/", JalvarenService::picture);
        server.handle("/jv/media/", JalvarenService::media);
        server.handle("/jv/track", ex -> StubServer.send(ex, 200, "text/plain", new byte[0]));
        server.handle("/jv/click", JalvarenService::click);
        server.handle("/jv/page", JalvarenService::page);
    }

    /** GET /sdk/ad/image?siteid&slotid&count...: count image ads for the slot. */
    static void image(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        int slot = slot(q);
        if (slot <= 0 || q.get("siteid") == null) {
            json(ex, 400, "{\"error\":\"siteid and a positive slotid are required\"}");
            return;
        }
        StringBuilder ads = new StringBuilder();
        for (int i = 0; i < count(q); i++) {
            int app = i % APPS.length;
            String ad = slot + "-" + i;
            if (i > 0) ads.append(',');
            ads.append("{\"tid\":\"t").append(ad).append("\",\"width\":640,\"height\":360,\"slotid\":").append(slot)
                    .append(",\"pkgName\":\"").append(APPS[app][1]).append("\",\"price\":0.1,\"name\":\"").append(APPS[app][0])
                    .append("\",\"platform\":\"android\",\"click_url\":\"").append(BASE).append("/jv/click?ad=").append(ad)
                    .append("&pkg=").append(APPS[app][1]).append("\",\"image_url\":\"").append(BASE).append("/jv/img/").append(app)
                    .append(".png\",\"tracking_url\":\"").append(BASE).append("/jv/track?e=impression&ad=").append(ad)
                    .append("\",\"actionType\":1,\"description\":\"").append(APPS[app][2]).append("\",\"icon_url\":\"")
                    .append(BASE).append("/jv/img/icon").append(app).append(".png\"}");
        }
        json(ex, 200, "{\"ads\":{\"id\":\"r" + slot + "-" + System.nanoTime() + "\",\"ad\":[" + ads + "]}}");
    }

    /** GET /sdk/ad/video?siteid&slotid&count...: a VAST answer with count ads for the slot. */
    static void video(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        int slot = slot(q);
        if (slot <= 0 || q.get("siteid") == null) {
            StubServer.send(ex, 400, "text/xml", "<VAST version=\"3.0\"><Error>bad request</Error></VAST>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder vast = new StringBuilder("<VAST version=\"3.0\">");
        for (int i = 0; i < count(q); i++) {
            int app = i % APPS.length;
            String ad = "v" + slot + "-" + i;
            String track = BASE + "/jv/track?ad=" + ad + "&amp;e=";
            String click = BASE + "/jv/click?ad=" + ad + "&amp;pkg=" + APPS[app][1];
            vast.append("<Ad id=\"").append(ad).append("\" sequence=\"").append(i + 1).append("\"><InLine>")
                    .append("<AdSystem version=\"1\">stand-in</AdSystem><AdTitle>").append(APPS[app][0]).append("</AdTitle>")
                    .append("<Description>").append(APPS[app][2]).append("</Description>")
                    .append("<Impression id=\"i").append(i).append("\"><![CDATA[").append(BASE).append("/jv/track?ad=").append(ad)
                    .append("&e=impression]]></Impression><Creatives><Creative id=\"c").append(i).append("\" sequence=\"1\" adID=\"")
                    .append(ad).append("\"><Linear skipoffset=\"00:00:05\"><Duration>00:00:15</Duration><TrackingEvents>");
            for (String event : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
                vast.append("<Tracking event=\"").append(event).append("\">").append(track).append(event).append("</Tracking>");
            }
            vast.append("</TrackingEvents><VideoClicks><ClickThrough id=\"ct\">").append(click).append("</ClickThrough>")
                    .append("<ClickTracking id=\"ck\">").append(track).append("click</ClickTracking></VideoClicks>")
                    .append("<MediaFiles><MediaFile id=\"m").append(app).append("\" delivery=\"progressive\" type=\"video/mp4\" width=\"1280\" height=\"720\">")
                    .append(BASE).append("/jv/media/").append(app).append(".mp4</MediaFile></MediaFiles><Icons>")
                    .append(icon("appicon", "start", BASE + "/jv/img/icon" + app + ".png", click, track))
                    .append(icon("endcard", "complete", BASE + "/jv/img/" + app + ".png", click, track))
                    .append("</Icons></Linear></Creative></Creatives><Extensions><Extension><AppScore>4.").append(app)
                    .append("</AppScore><EndCard>true</EndCard><TransactionId>tx").append(ad)
                    .append("</TransactionId></Extension></Extensions></InLine></Ad>");
        }
        StubServer.send(ex, 200, "text/xml; charset=utf-8", vast.append("</VAST>").toString().getBytes(StandardCharsets.UTF_8));
    }

    static String icon(String program, String offset, String image, String click, String track) {
        return "<Icon program=\"" + program + "\" offset=\"" + offset + "\" width=\"64\" height=\"64\" xPosition=\"0\" yPosition=\"0\">"
                + "<StaticResource creativeType=\"image/png\">" + image + "</StaticResource>"
                + "<IconClickThrough>" + click + "</IconClickThrough>"
                + "<IconClickTracking id=\"ic\">" + track + program + "click</IconClickTracking>"
                + "<IconViewTracking>" + track + program + "view</IconViewTracking></Icon>";
    }

    /** PUT /sdk/ad/redirect: the redirect log, {"redirect":[{"urls":[...],"tid":...}]}. */
    static void redirectLog(HttpExchange ex) throws IOException {
        if (!"PUT".equals(ex.getRequestMethod())) {
            json(ex, 405, "{\"error\":\"PUT only\"}");
        } else if (!StubServer.body(ex).trim().startsWith("{\"redirect\":[")) {
            json(ex, 400, "{\"error\":\"no redirect log\"}");
        } else {
            json(ex, 200, "{\"code\":0}");
        }
    }

    /** GET /jv/img/N.png (ad image) or /jv/img/iconN.png (icon): a PNG of one colour per app. */
    static void picture(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/jv/img/(icon)?(\\d+)\\.png").matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            StubServer.send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean icon = m.group(1) != null;
        int rgb = Color.HSBtoRGB((Integer.parseInt(m.group(2)) % 12) / 12f, icon ? 0.5f : 0.8f, 0.9f);
        StubServer.sendPng(ex, icon ? 64 : 640, icon ? 64 : 360, rgb);
    }

    /** GET /jv/media/N.mp4: the video file; a "Range: bytes=a-b" gets 206 with that slice. */
    static void media(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/jv/media/(\\d+)\\.mp4").matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            StubServer.send(ex, 404, "text/plain", "no such video".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] file = videoFile(Integer.parseInt(m.group(1)));
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        // A Range this pattern does not match, such as a suffix range like bytes=-500 or a list of
        // ranges, gets the whole file with 200 rather than the slice HTTP defines for it.
        if (r == null || !r.matches()) {
            StubServer.send(ex, 200, "video/mp4", file);
            return;
        }
        int start = Integer.parseInt(r.group(1));
        int end = r.group(2).isEmpty() ? file.length - 1 : Math.min(Integer.parseInt(r.group(2)), file.length - 1);
        if (start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            StubServer.send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] part = new byte[end - start + 1];
        System.arraycopy(file, start, part, 0, part.length);
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        StubServer.send(ex, 206, "video/mp4", part);
    }

    /** The bytes of video file n: a fixed pattern, so a download can be checked byte by byte. */
    public static byte[] videoFile(int n) {
        byte[] data = new byte[VIDEO_SIZE + n];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + i / 251 + n);
        return data;
    }

    /** GET /jv/click?ad&pkg...: a 302 to the advertised app's page. */
    static void click(HttpExchange ex) throws IOException {
        String pkg = query(ex).get("pkg");
        if (pkg == null) {
            StubServer.send(ex, 404, "text/plain", "unknown ad".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Location", BASE + "/jv/page?id=" + pkg);
        StubServer.send(ex, 302, "text/plain", new byte[0]);
    }

    /** GET /jv/page?id=PKG: the advertised app's page. */
    static void page(HttpExchange ex) throws IOException {
        String pkg = query(ex).get("id");
        for (String[] app : APPS) {
            if (app[1].equals(pkg)) {
                StubServer.send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + app[0] + "</h1><p>" + app[2]
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        StubServer.send(ex, 404, "text/plain", "no such app".getBytes(StandardCharsets.UTF_8));
    }

    static int slot(Map<String, String> q) {
        try {
            return Integer.parseInt(q.get("slotid"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int count(Map<String, String> q) {
        try {
            return Math.min(20, Math.max(1, Integer.parseInt(q.get("count"))));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> out = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    static void json(HttpExchange ex, int code, String text) throws IOException {
        StubServer.send(ex, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
