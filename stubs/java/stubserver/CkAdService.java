/*
 * Stand-in for the CK house ad server (not rebuilt): get-ad (/ck/a/2/0/0) answers the first
 * resources of a small catalogue for the signId and amount asked, the ad pages (/ck/res/ID.html)
 * are plain pages, and the event upload (/ck/a/e1) stores each batch and answers 2000.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CkAdService {
    static final String HOST = "http://biz1.adserver.example";
    /** signId -> its resources: id, kind, link */
    static final Map<String, String[][]> CATALOGUE = new HashMap<String, String[][]>();
    static {
        CATALOGUE.put("ckhd-sign-01", new String[][]{
                {"r101", "html", HOST + "/ck/land/r101"},
                {"r102", "image", ""},
                {"r103", "html", HOST + "/ck/land/r103"}});
    }
    /** Every event uploaded so far, in order. */
    public static final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());

    public static void register(StubServer server) {
        server.handle("/ck/a/2/0/0", CkAdService::getAd);
        server.handle("/ck/a/e1", CkAdService::uploadEvents);
        server.handle("/ck/res/", ex -> StubServer.send(ex, 200, "text/html;charset=utf-8",
                ("<html><body>ad " + ex.getRequestURI().getPath().substring(8) + "</body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    private static void getAd(HttpExchange ex) throws IOException {
        String signId;
        int amount;
        try {
            JsonObject asked = JsonParser.parseString(StubServer.body(ex)).getAsJsonObject().getAsJsonObject("resource");
            signId = asked.get("a").getAsString();
            amount = asked.get("j").getAsInt();
        } catch (RuntimeException e) {
            answer(ex, result(2001, "bad request"));
            return;
        }
        String[][] catalogue = CATALOGUE.get(signId);
        if (catalogue == null) {
            answer(ex, result(2004, "no ad for signId " + signId));
            return;
        }
        JsonObject out = result(2000, "success");
        JsonArray resources = new JsonArray();
        for (int i = 0; i < Math.min(amount, catalogue.length); i++) {
            JsonObject resource = new JsonObject();
            resource.addProperty("b", catalogue[i][0]);
            resource.addProperty("f", HOST + "/ck/res/" + catalogue[i][0] + ".html");
            resource.addProperty("g", catalogue[i][2]);
            resource.addProperty("h", catalogue[i][1]);
            resources.add(resource);
        }
        out.add("resource", resources);
        answer(ex, out);
    }

    private static void uploadEvents(HttpExchange ex) throws IOException {
        JsonArray batch;
        try {
            batch = JsonParser.parseString(StubServer.body(ex)).getAsJsonArray();
        } catch (RuntimeException e) {
            answer(ex, result(2001, "bad request"));
            return;
        }
        for (JsonElement event : batch) events.add(event.getAsJsonObject());
        answer(ex, result(2000, "success"));
    }

    private static JsonObject result(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("a", code);
        result.addProperty("b", message);
        JsonObject out = new JsonObject();
        out.add("result", result);
        return out;
    }

    private static void answer(HttpExchange ex, JsonObject out) throws IOException {
        StubServer.send(ex, 200, "application/json;charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
