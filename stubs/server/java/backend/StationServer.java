// Stands in for the station backend: station JSON, radio info, push token registration, and the playlists, streams, images and pages its JSON names.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Loopback-only HTTP server. Every GET file (station JSON, page, image, playlist, stream) is built
 * once in the constructor from the given port and kept by path; unknown paths answer 404.
 */
public class StationServer {

    private final int port;
    private final String guid;
    private final String base;
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> media = new LinkedHashSet<>();
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public StationServer(int port, String guid) {
        this.port = port;
        this.guid = guid;
        this.base = "http://localhost:" + port + "/";

        page("schedule.html", "<h1>Schedule</h1><p>Breakfast 6-10, Daytime 10-4, Drive 4-7.</p>");
        page("ad.html", "<a href=\"" + base + "advert.html\">Visit our sponsor</a>");
        page("advert.html", "<h1>Our sponsor</h1><p>Thanks for visiting.</p>");
        page("select.html", "<h1>Choose your station</h1>"
                + "<button onclick='Android.callAPI(JSON.stringify({call:\"change_station\",json_url:\"" + base + "station.json\",remember_station:true}))'>Loopback FM</button>"
                + "<button onclick='Android.callAPI(JSON.stringify({call:\"change_station\",json_url:\"" + base + "station2.json\",remember_station:true}))'>Loopback Gold</button>");
        String recording = audio("audio/recording.mp3");

        String preroll = ",'pre-roll':{'type':'image','phone-image-url':'" + image("preroll-phone", 360, 640, 0x1565C0)
                + "','tablet-image-url':'" + image("preroll-tablet", 800, 1280, 0x1565C0)
                + "','background-colour':'#0D47A1','click-url':'" + base + "advert.html','show-skip':true";

        file("/station.json", "application/json", station(1, "Loopback FM", "#C62828", "m3u", recording, ",'custom-ads':false"));
        file("/station2.json", "application/json", station(2, "Loopback Gold", "#2E7D32", "pls", recording, ",'custom-ads':false"));
        file("/preroll.json", "application/json", station(1, "Loopback FM", "#C62828", "m3u", recording, ",'custom-ads':false" + preroll + "}"));
        file("/preroll-audio.json", "application/json", station(1, "Loopback FM", "#C62828", "m3u", recording,
                ",'custom-ads':false" + preroll + ",'audio-url':'" + audio("audio/preroll.mp3") + "'}"));
        file("/custom.json", "application/json", station(1, "Loopback FM", "#C62828", "m3u", recording, ",'custom-ads':true,'custom-ads-properties':{}"));
        file("/preroll-noskip.json", "application/json", station(1, "Loopback FM", "#C62828", "m3u", recording, ",'custom-ads':false" + preroll.replace("'show-skip':true", "'show-skip':false") + "}"));
        file("/noad.json", "application/json", station(1, "Loopback FM", "#C62828", "m3u", recording, ",'custom-ads':false").replace("\"bottom-ad\":{\"enabled\":true", "\"bottom-ad\":{\"enabled\":false"));
    }

    // Station JSON in the shape StationRepository.loadStationJSON reads; single quotes stand for double quotes.
    private String station(int id, String name, String colour, String playlist, String recording, String extra) {
        String low = audio("stream/" + id + "-48.mp3");
        String high = audio("stream/" + id + "-128.mp3");
        String list = base + "stream/" + id + "-128." + playlist;
        if (playlist.equals("m3u")) {
            file("/stream/" + id + "-128.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + name + "\n" + high + "\n");
        } else {
            file("/stream/" + id + "-128.pls", "audio/x-scpls", "[playlist]\nFile1=" + high + "\nTitle1=" + name + "\nLength1=-1\nNumberOfEntries=1\nVersion=2\n");
        }
        String home = page("home" + id + ".html", "<h1>" + name + "</h1><p>Now playing on " + name + ".</p>"
                + "<button onclick='Android.callAPI(JSON.stringify({call:\"on_demand\",stream_url:\"" + recording + "\"}))'>Listen again</button>");
        return ("{'station':{'id':" + id + ",'name':'" + name + "','description':'" + name + ", the sound of the loopback'"
                + ",'top-bar':{'background':'" + colour + "','text':'#FFFFFF'}"
                + ",'od-bar':{'progress':'#FFC107'}"
                + ",'bottom-ad':{'enabled':true,'url':'" + base + "ad.html'}"
                + (id == 2 ? ",'station-select-url':'" + base + "select.html'" : "")
                + ",'google-analytics':{'client':{'id':'UA-0000" + id + "-1','dispatch-period':30},'development':{'id':'UA-0000" + id + "-2','dispatch-period':30}}"
                + ",'remember-station':false"
                + ",'logos':[{'class':'top','scale':'1.0','url':'" + image("logo" + id + "-1.0", 150, 50, Integer.parseInt(colour.substring(1), 16)) + "'}"
                + ",{'class':'top','scale':'2.0','url':'" + image("logo" + id + "-2.0", 300, 100, Integer.parseInt(colour.substring(1), 16)) + "'}"
                + ",{'class':'top','scale':'3.0','url':'" + image("logo" + id + "-3.0", 450, 150, Integer.parseInt(colour.substring(1), 16)) + "'}"
                + ",{'class':'lockscreen','url':'" + image("lockscreen" + id, 500, 500, Integer.parseInt(colour.substring(1), 16)) + "'}]"
                + ",'stream':[{'bitrate':48,'url':'" + low + "'},{'bitrate':128,'url':'" + list + "'}]"
                + ",'nav':{'background':'#212121','selected-background':'" + colour + "','groups':["
                + "{'title':'Listen','items':["
                + "{'title':'Home','url':'" + home + "','icon':" + icon("home") + "}"
                + ",{'title':'Schedule','url':'" + base + "schedule.html','subtitle':'Shows this week','icon':" + icon("schedule") + "}"
                + ",{'title':'Alarm','url':'alarm','icon':" + icon("alarm") + "}"
                + ",{'title':'Sleep timer','url':'sleep','icon':" + icon("sleep") + "}"
                + ",{'title':'Reminders','url':'reminders','icon':" + icon("reminders") + "}]}"
                + ",{'title':'Contact','items':["
                + "{'title':'Call the studio','url':'tel:01632960000','icon':" + icon("call") + "}"
                + ",{'title':'Text the studio','url':'sms:81234','keyword':'LOOP','subtitle':'Start with LOOP','icon':" + icon("sms") + "}"
                + ",{'title':'Settings','url':'settings','icon':" + icon("settings") + "}]}"
                + (id == 2 ? ",{'title':'More','items':[{'title':'Find us','url':'http://maps.google.com/?q=Loopback','icon':" + icon("map") + "}"
                        + ",{'title':'Tweet the show','url':'tweet','keyword':'Listening to " + name + "','icon':" + icon("tweet") + "}"
                        + ",{'title':'Call the desk','url':'telprompt:01632960001','icon':" + icon("call") + "}"
                        + ",{'title':'Email us','url':'mailto:studio@example.com','icon':" + icon("email") + "}]}" : "") + "]}"
                + extra + "}}").replace('\'', '"');
    }

    private String icon(String name) {
        return "[{'scale':'1.0','url':'" + image("icon-" + name + "-1.0", 24, 24, 0xFFFFFF) + "'}"
                + ",{'scale':'2.0','url':'" + image("icon-" + name + "-2.0", 48, 48, 0xFFFFFF) + "'}"
                + ",{'scale':'3.0','url':'" + image("icon-" + name + "-3.0", 72, 72, 0xFFFFFF) + "'}]";
    }

    // A solid-colour PNG at /images/NAME.png; returns its URL.
    private String image(String name, int width, int height, int rgb) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                picture.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        types.put("/images/" + name + ".png", "image/png");
        files.put("/images/" + name + ".png", png.toByteArray());
        return base + "images/" + name + ".png";
    }

    private String page(String name, String body) {
        file("/" + name, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + body + "</body></html>");
        return base + name;
    }

    // One silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz) at the path; returns its URL.
    private String audio(String path) {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        types.put("/" + path, "audio/mpeg");
        files.put("/" + path, frame);
        media.add(base + path);
        return base + path;
    }

    private void file(String path, String type, String text) {
        types.put(path, type);
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Every stream and audio URL the stations on this port name; playlists are not media, so not among them. */
    public static List<String> mediaUrls(int port) {
        return new ArrayList<>(new StationServer(port, "").media);
    }

    /** Tokens accepted by POST /api/notifications/token, in order. */
    public List<String> registeredTokens() {
        return new ArrayList<>(tokens);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                if (method.equals("GET") && path.startsWith("/api/radio/")) {
                    if (path.substring("/api/radio/".length()).equals(guid)) {
                        send(exchange, 200, "application/json", "{\"notifications\":{\"prompt_title\":\"Stay in the loop\",\"prompt_body\":\"Allow notifications to hear about shows and competitions.\"}}");
                    } else {
                        send(exchange, 404, "application/json", "{\"error\":\"unknown radio\"}");
                    }
                } else if (method.equals("POST") && path.equals("/api/notifications/token")) {
                    Map<String, String> form = form(exchange.getRequestBody());
                    if (!empty(form.get("token")) && !empty(form.get("platform")) && guid.equals(form.get("guid"))) {
                        tokens.add(form.get("token"));
                        send(exchange, 200, "application/json", "true");
                    } else {
                        send(exchange, 400, "application/json", "false");
                    }
                } else if (method.equals("GET") && files.containsKey(path)) {
                    send(exchange, 200, types.get(path), files.get(path));
                } else {
                    send(exchange, 404, "text/plain", "Not found");
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = body.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        new StationServer(Integer.parseInt(args[0]), args[1]).start();
        System.out.println("Station server on http://localhost:" + args[0] + "/station.json");
    }
}
