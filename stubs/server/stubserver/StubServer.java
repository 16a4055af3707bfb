// Stand-in for the app's servers, run on this machine for the start command and the tests.
// Every host the app calls is mapped to 127.0.0.1 by stubs/hosts; this server answers them all,
// computing each response from the files in the data folder (stubs/server/data) and the request.
// Run it alone with: java stubs/server/stubserver/StubServer.java
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StubServer {
    private static final String FEED_PATH = "/samsung/galaxy_note_10_1/";
    private static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter RSS_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    private static final int BIG_BODY_BYTES = 2_100_000;

    private static final Map<String, Integer> VIEWS = new ConcurrentHashMap<>();
    private static final List<String> CLIENT_QUERIES = new CopyOnWriteArrayList<>();
    private static final List<HttpServer> SERVERS = new ArrayList<>();
    private static ExecutorService pool;

    private StubServer() {
    }

    record App(String pkg, String title) {
    }

    record Article(String id, String title, LocalDateTime date, String source, String author, String thumb,
            int flag, int views, String locale, boolean widget, boolean deal, String description,
            String content, String appsType, List<App> apps) {
        int totalViews() {
            return views + VIEWS.getOrDefault(id, 0);
        }

        String link() {
            return "http://news-site.example/" + source.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
                    + "/" + id + ".html";
        }
    }

    record Reply(int status, String type, byte[] body, String location) {
        static Reply text(int status, String type, String body) {
            return new Reply(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    // ---- life cycle ----

    /** Starts the server on 127.0.0.1 ports 80 and 8086; returns quietly if they are already served. */
    public static synchronized void start() {
        if (!SERVERS.isEmpty()) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        ExecutorService exec = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        List<HttpServer> bound = new ArrayList<>();
        try {
            for (int port : new int[] {80, 8086}) {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
                s.createContext("/", StubServer::handle);
                s.setExecutor(exec);
                bound.add(s);
            }
        } catch (BindException e) { // another copy (other class loader or standalone run) serves these ports
            bound.forEach(s -> s.stop(0));
            exec.shutdown();
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The HTTP dispatcher thread takes its daemon flag from the thread that starts it: a daemon
        // starter keeps the server from holding the JVM open once the tests are done.
        Thread starter = new Thread(() -> bound.forEach(HttpServer::start), "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        SERVERS.addAll(bound);
        pool = exec;
    }

    /** Stops the server and forgets the views and client queries it recorded. */
    public static synchronized void stop() {
        SERVERS.forEach(s -> s.stop(0));
        SERVERS.clear();
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
        VIEWS.clear();
        CLIENT_QUERIES.clear();
    }

    public static void main(String[] a) throws InterruptedException {
        start();
        synchronized (StubServer.class) {
            if (SERVERS.isEmpty()) {
                System.out.println("StubServer: ports 80/8086 already in use, another copy is serving them");
                return;
            }
        }
        System.out.println("StubServer listening on 127.0.0.1:80 and :8086, data " + dataDir().toAbsolutePath());
        Thread.currentThread().join(); // the server threads are daemons: keep the JVM alive
    }

    /** Views recorded through views.php since the start (not counting the views in articles.xml). */
    public static Map<String, Integer> views() {
        return new HashMap<>(VIEWS);
    }

    /** Raw query strings received by client.php, in order. */
    public static List<String> clientQueries() {
        return new ArrayList<>(CLIENT_QUERIES);
    }

    // ---- dispatch ----

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Exception e) {
            reply = Reply.text(500, "text/plain", "stub server error: " + e + "\n");
        }
        if (reply.location() != null) {
            ex.getResponseHeaders().set("Location", reply.location());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        boolean head = "HEAD".equals(ex.getRequestMethod());
        // -1 means no body (Content-length: 0); 0 would mean chunked, which we never send
        ex.sendResponseHeaders(reply.status(), head || reply.body().length == 0 ? -1 : reply.body().length);
        try (var out = ex.getResponseBody()) {
            if (!head) {
                out.write(reply.body());
            }
        }
    }

    private static Reply route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "images.example" : host.replaceFirst(":\\d+$", "");
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (path.equals(FEED_PATH + "config.xml")) {
            return config();
        } else if (path.equals(FEED_PATH + "rss.xml") || path.equals(FEED_PATH + "rss.xml/")) {
            return Reply.text(200, "application/rss+xml", feed(q));
        } else if (path.equals(FEED_PATH + "views.php") && "POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String post = params(body).getOrDefault("post", "").trim();
            if (post.isEmpty()) {
                return Reply.text(400, "text/plain", "missing post\n");
            }
            VIEWS.merge(post, 1, Integer::sum);
            return Reply.text(200, "text/plain", "OK");
        } else if (path.equals("/client.php")) {
            CLIENT_QUERIES.add(String.valueOf(ex.getRequestURI().getRawQuery()));
            return Reply.text(200, "text/plain", "OK");
        } else if (path.equals("/ip/") || path.equals("/n09230945.asp")) {
            return Reply.text(200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress() + "\n");
        } else if (path.startsWith("/big/")) {
            byte[] body = new byte[BIG_BODY_BYTES];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) (i * 31 + (i >> 8));
            }
            return new Reply(200, "image/png", body, null);
        } else if (path.startsWith("/s/140/")) { // image proxy: same colour as the original image
            return png(140, 100, q.getOrDefault("url", path));
        } else if (path.startsWith("/thumbs/")) {
            return png(140, 100, "http://" + host + path);
        } else if (path.startsWith("/deals/")) {
            return png(300, 200, "http://" + host + path);
        } else if (path.equals("/banner.png")) {
            return png(600, 100, path);
        } else if (path.equals("/splash2.png")) {
            return png(480, 800, path);
        } else if (path.startsWith("/api")) {
            return adJson(q);
        } else if (path.equals("/impression")) {
            return Reply.text(200, "text/plain", "OK");
        } else if (path.equals("/click")) {
            String location = "http://play.google.com/store/apps/details?id=com.example.campaign" + campaign(q);
            return new Reply(302, "text/plain; charset=UTF-8", new byte[0], location);
        } else if (path.equals("/store/apps/details")) {
            String id = escape(q.getOrDefault("id", ""));
            return Reply.text(200, "text/html", "<html><head><title>" + id + "</title></head><body><h1>" + id
                    + "</h1><p>App details page (stand-in for the store).</p></body></html>");
        } else if (path.equals("/about/banner.html")) {
            return Reply.text(200, "text/html", "<html><head><title>Galaxy Note 10.1 News</title></head><body>"
                    + "<h1>Galaxy Note 10.1 News</h1><p>The latest news, reviews, apps and deals for your tablet, "
                    + "updated every day.</p></body></html>");
        }
        return Reply.text(404, "text/plain", "not found: " + path + "\n");
    }

    // ---- config and feeds ----

    private static Path dataDir() {
        return Path.of(System.getProperty("stub.data", "stubs/server/data"));
    }

    private static Reply config() throws IOException {
        String text = Files.readString(dataDir().resolve(System.getProperty("stub.config", "config.xml")));
        return Reply.text(200, "text/xml", text.replaceFirst("(?s)^\\s*<!--.*?-->\\s*", ""));
    }

    /** Builds the RSS document for the latest, popular, highlights or deals feed. */
    static String feed(Map<String, String> q) throws Exception {
        List<Article> all = loadArticles();
        all.sort(Comparator.comparing(Article::date).reversed());
        int posts = intParam(q, "posts", 20);
        int page = intParam(q, "page", 1);
        String sortby = q.getOrDefault("sortby", "");
        List<Article> items;
        List<Article> deals = filter(all, Article::deal);
        all.removeAll(deals); // deals are only in the deals feed
        if ("deals".equals(q.get("category"))) { // every deal on one page
            items = page == 1 ? deals : List.of();
        } else if ("popular".equals(sortby)) {
            int days = "monthly".equals(q.get("period")) ? 30 : 7;
            LocalDateTime from = all.isEmpty() ? LocalDateTime.MIN : all.get(0).date().minusDays(days);
            List<Article> recent = filter(all, a -> !a.date().isBefore(from));
            recent.sort(Comparator.comparingInt(Article::totalViews).reversed()
                    .thenComparing(Comparator.comparing(Article::date).reversed()));
            items = page(recent, posts, page);
        } else if ("highlights".equals(sortby)) {
            items = page(filter(all, a -> a.flag() == 2), posts, page);
        } else {
            items = page(all, posts, page);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
                + "<title>Galaxy Note 10.1 News</title><link>http://news.example/</link>"
                + "<description>News, reviews, apps and deals for the Samsung Galaxy Note 10.1</description>"
                + "<language>en</language>\n");
        for (Article a : items) {
            sb.append(item(a)).append('\n');
        }
        return sb.append("</channel></rss>\n").toString();
    }

    private static String item(Article a) {
        String image = a.thumb().equalsIgnoreCase("none") ? "" : "<img src=\"" + a.thumb() + "\"/>";
        StringBuilder sb = new StringBuilder("<item>")
                .append("<title>").append(escape(a.title())).append("</title>")
                .append("<link>").append(a.link()).append("</link>")
                .append("<pubDate>").append(a.date().atOffset(ZoneOffset.UTC).format(RSS_DATE)).append("</pubDate>")
                .append("<description><![CDATA[<a href=\"").append(a.link()).append("\">").append(image)
                .append("</a>").append(a.description()).append("]]></description>")
                .append("<content:encoded><![CDATA[").append(a.content()).append("]]></content:encoded>")
                .append("<post_id>").append(a.id()).append("</post_id>")
                .append("<post_link>http://news.example/p/").append(a.id()).append("</post_link>")
                .append("<thumbnail>").append(a.thumb()).append("</thumbnail>");
        if (!a.locale().isEmpty()) {
            sb.append("<locale>").append(escape(a.locale())).append("</locale>");
        }
        if (a.widget()) {
            sb.append("<widget>1</widget>");
        }
        if (a.flag() != 0) {
            sb.append("<post_flag>").append(a.flag()).append("</post_flag>");
        }
        if (!a.apps().isEmpty()) {
            sb.append("<apps type=\"").append(a.appsType()).append("\">");
            for (App app : a.apps()) {
                sb.append("<app package=\"").append(escape(app.pkg())).append("\">")
                        .append(escape(app.title())).append("</app>");
            }
            sb.append("</apps>");
        }
        if (!a.author().isEmpty()) {
            sb.append("<article_author>").append(escape(a.author())).append("</article_author>");
        }
        return sb.append("<article_source>").append(escape(a.source())).append("</article_source></item>")
                .toString();
    }

    /** Reads data/articles.xml (read on each request, so edits show at once). */
    static List<Article> loadArticles() throws Exception {
        var factory = DocumentBuilderFactory.newInstance();
        factory.setCoalescing(true); // CDATA sections become plain text
        NodeList nodes = factory.newDocumentBuilder().parse(dataDir().resolve("articles.xml").toFile())
                .getElementsByTagName("article");
        List<Article> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            List<App> apps = new ArrayList<>();
            NodeList appNodes = e.getElementsByTagName("app");
            for (int j = 0; j < appNodes.getLength(); j++) {
                Element app = (Element) appNodes.item(j);
                apps.add(new App(app.getAttribute("package"), app.getTextContent().trim()));
            }
            NodeList appsNode = e.getElementsByTagName("apps");
            String appsType = appsNode.getLength() > 0 ? ((Element) appsNode.item(0)).getAttribute("type") : "";
            Article a = new Article(e.getAttribute("id"), child(e, "title"),
                    LocalDateTime.parse(e.getAttribute("date"), DATA_DATE), e.getAttribute("source"),
                    e.getAttribute("author"), e.getAttribute("thumb"), intOr(e.getAttribute("flag"), 0),
                    intOr(e.getAttribute("views"), 0), e.getAttribute("locale"), "1".equals(e.getAttribute("widget")),
                    "1".equals(e.getAttribute("deal")), child(e, "description"), child(e, "content"), appsType, apps);
            for (String text : List.of(a.title(), a.description(), a.content(), a.source(), a.author())) {
                if (text.contains("<item>") || text.contains("]]>") || text.contains("</description>")
                        || text.contains("</content:encoded>")) {
                    throw new IllegalStateException("article " + a.id() + " holds text that breaks the feed");
                }
            }
            list.add(a);
        }
        return list;
    }

    private static String child(Element e, String tag) {
        NodeList n = e.getElementsByTagName(tag);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
    }

    private static List<Article> filter(List<Article> all, Predicate<Article> keep) {
        List<Article> out = new ArrayList<>();
        for (Article a : all) {
            if (keep.test(a)) {
                out.add(a);
            }
        }
        return out;
    }

    /** Page p (1-based) of n items; empty past the end. */
    private static List<Article> page(List<Article> list, int n, int p) {
        long from = (long) (p - 1) * n;
        if (n <= 0 || p < 1 || from >= list.size()) {
            return List.of();
        }
        return list.subList((int) from, (int) Math.min(list.size(), from + n));
    }

    // ---- ads, images, helpers ----

    private static Reply adJson(Map<String, String> q) {
        String base = "http://apps.blutrumpet.com/";
        String c = campaign(q);
        return Reply.text(200, "application/json", "{\"ads\":{\"ad\":[{\"creative\":[{\"tracking\":{"
                + "\"impression\":\"" + base + "impression?c=" + c + "\",\"click\":\"" + base + "click?c=" + c
                + "\"}}]}]}}");
    }

    private static String campaign(Map<String, String> q) {
        String c = q.getOrDefault("campaign", q.getOrDefault("c", "1")).replaceAll("[^A-Za-z0-9_.-]", "");
        return c.isEmpty() ? "1" : c;
    }

    /** A w x h PNG filled with one colour derived from key. */
    private static Reply png(int w, int h, String key) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = (key.hashCode() * 0x9E3779B1) >>> 8 | 0x404040; // spread the hash, avoid near-black
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray(), null);
    }

    /** Decodes a query string or form body; fields with an empty name are dropped. */
    static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!name.isEmpty()) {
                map.putIfAbsent(name, value);
            }
        }
        return map;
    }

    private static int intParam(Map<String, String> q, String name, int dflt) {
        return intOr(q.get(name), dflt);
    }

    private static int intOr(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
