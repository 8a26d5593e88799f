/*
 * Stand-in for the Mobvista ad service's images: /mv/img/icon/NAME.png and /mv/img/image/NAME.png
 * answer a solid PNG (a square icon or a wide image) whose colour comes from NAME.
 */
package stubserver;

import java.awt.Color;
import java.nio.charset.StandardCharsets;

public class MobvistaService {
    public static void register(StubServer server) {
        server.handle("/mv/img/", ex -> {
            String[] parts = ex.getRequestURI().getPath().substring("/mv/img/".length()).split("/");
            int width = parts.length != 2 ? 0 : "icon".equals(parts[0]) ? 96 : "image".equals(parts[0]) ? 320 : 0;
            // Any NAME ending in .png gets an image here, whether or not the real service holds
            // one by that name.
            if (width == 0 || !parts[1].endsWith(".png")) {
                StubServer.send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int rgb = Color.HSBtoRGB((parts[1].hashCode() & 0xff) / 255f, 0.6f, 0.8f);
            StubServer.sendPng(ex, width, width == 96 ? 96 : 168, rgb);
        });
    }
}
