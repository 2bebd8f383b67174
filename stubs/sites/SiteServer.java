// Stand-in for the community sites the app reads and for its report server, none of which can be
// reached from here. One small server on 127.0.0.1, HTTP on port 80 and HTTPS on port 443, picks the
// site by the Host header and the page by path and query, and renders the posts of posts.tsv in the
// markup that the app's list parsers read. A page past the posts answers 404. Reports sent to
// reports.example/allinonereport.jsp are appended to run/reports.log. The HTTPS certificate is made
// by keytool at each start (every hostname of the hosts file as a SAN); run/trust.p12 holds it for
// the app's JVM. Run from the project's top folder: java stubs/sites/SiteServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
    static final int PAGE = 25;
    static final String PASSWORD = "standin";
    /**
     * Every site's pages are cut from this one list, so unlike the real sites, every tab shows the
     * same posts, numbered by their order in posts.tsv.
     */
    static final List<String[]> posts = new ArrayList<>();
    static Path run;

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/sites");
        run = dir.resolve("run");
        Files.createDirectories(run);
        for (String line : Files.readAllLines(dir.resolve("posts.tsv"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) posts.add(line.split("\t"));
        }
        List<String> hosts = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("hosts"))) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            hosts.addAll(Arrays.asList(words).subList(1, words.length));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(certificate(hosts)));
        for (HttpServer server : Arrays.asList(http, https)) {
            server.createContext("/", SiteServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("stand-in sites on 127.0.0.1:80 and 127.0.0.1:443");
    }

    /**
     * The certificate is self-signed and made anew at each start, so unlike the real sites'
     * certificates it is trusted only where run/trust.p12 is loaded.
     */
    static SSLContext certificate(List<String> hosts) throws Exception {
        Path key = run.resolve("server.p12"), cer = run.resolve("server.cer"), trust = run.resolve("trust.p12");
        for (Path p : Arrays.asList(key, cer, trust)) Files.deleteIfExists(p);
        String san = "SAN=" + hosts.stream().map(h -> "dns:" + h).collect(Collectors.joining(","));
        keytool("-genkeypair", "-alias", "sites", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in sites", "-ext", san, "-keystore", key.toString(), "-storetype", "PKCS12");
        keytool("-exportcert", "-alias", "sites", "-keystore", key.toString(), "-file", cer.toString());
        keytool("-importcert", "-noprompt", "-alias", "sites", "-file", cer.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(key)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        command.addAll(Arrays.asList("-storepass", PASSWORD));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + command);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            // a name given twice keeps its last value
            query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        String body;
        try {
            body = page(host, path, query);
        } catch (RuntimeException e) {
            body = null;
        }
        byte[] out = (body == null ? "no such page" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The page for this host, path and query, or null where there is none. */
    static String page(String host, String path, Map<String, String> q) throws IOException {
        switch (host) {
            case "reports.example":
                if (!path.equals("/allinonereport.jsp")) return null;
                String line = "url=" + q.get("url") + "\tmsg=" + q.get("msg") + "\n";
                synchronized (SiteServer.class) {
                    Files.write(run.resolve("reports.log"), line.getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                return "OK";
            case "m.ppomppu.co.kr":
                if (!path.equals("/new/hot_bbs.php")) return null;
                return html(numbered(q.get("page")), "<div class=\"bbs\"><ul class=\"bbsList\">",
                        "<li><a class=\"noeffect\" href=\"bbs_view.php?id=hot&amp;no={no}\"><div class=\"thumb_sec\">"
                                + "<strong>{title}</strong><span class=\"ct\">{author}</span><span class=\"b\">{time}</span>"
                                + "<span class=\"rp\">{replies}</span></div></a><span class=\"hi\">|{views}/{replies}</span></li>",
                        "</ul></div>");
            case "www.slrclub.com": {
                // the paging links: the tenth is the newest page's number
                if (!path.equals("/l/hot_article/")) return null;
                StringBuilder links = new StringBuilder("<div id=\"slrct\"><table id=\"bbs_foot\"><tr><td class=\"paging\">");
                for (int n = slrNewest() - 9; n <= slrNewest(); n++) {
                    links.append("<a href=\"/l/hot_article/").append(n).append("\">").append(n).append("</a> ");
                }
                return "<html><body>" + links + "</td></tr></table></div></body></html>";
            }
            case "m.slrclub.com": {
                // newest page without a number; older pages count down from the newest's number
                if (!path.startsWith("/l/hot_article/")) return null;
                String n = path.substring("/l/hot_article/".length());
                List<String[]> rows = n.isEmpty() ? page(1) : page(slrNewest() - Integer.parseInt(n) + 1);
                return html(rows, "<ul class=\"list\">",
                        "<li><div class=\"article\"><div class=\"subject\"><a href=\"/v/hot_article/{no}\">{title}</a></div>"
                                + "<div class=\"article-info\">{author} {time}</div></div><div class=\"cmt2\">{replies}</div></li>",
                        "</ul>");
            }
            case "m.inven.co.kr":
                if (!path.equals("/board/powerbbs.php")) return null;
                return html(numbered(q.get("p")), "<ul>",
                        "<li class=\"articleSubject\"><a class=\"subject\" href=\"http://m.inven.co.kr/board/powerbbs.php?come_idx=2097&amp;l={no}\">"
                                + "<span class=\"title\">{title}</span></a><a class=\"cmtWrapForList\">{replies}</a>"
                                + "<em class=\"writer\">{author}</em><span class=\"postdate\">{time}</span><span class=\"hit\">조회 {views}</span></li>",
                        "</ul>");
            case "theqoo.net":
                if (!path.equals("/index.php")) return null;
                return html(numbered(q.get("page")), "<div class=\"in_content\"><table><tbody>"
                                + filler(14, "<tr class=\"notice\"><td class=\"title\"><a href=\"/notice/{i}\">공지 {i}</a></td></tr>"),
                        "<tr><td class=\"no\">{no}</td><td class=\"title\"><a href=\"/square/{no}\">{title}</a>"
                                + "<a class=\"replyNum\" href=\"/square/{no}#comment\">{replies}</a></td>"
                                + "<td class=\"time\">{time}</td><td class=\"m_no\">{views}</td></tr>",
                        "</tbody></table></div>");
            case "www.etobang.co.kr":
                if (!path.equals("/plugin/mobile/board.php")) return null;
                return html(numbered(q.get("page")), "<ul class=\"board_list\">"
                                + filler(2, "<li class=\"subject\"><a href=\"board.php?bo_table=notice&amp;wr_id={i}\"><div>공지 {i}</div></a></li>"),
                        "<li class=\"subject\"><a href=\"board.php?bo_table=hit&amp;wr_id={no}\"><div>{title}<span class=\"comment\">{replies}</span></div>"
                                + "<span class=\"name\">{author}</span><span class=\"datetime\">{time}</span><span class=\"hit\">{views}</span></a></li>",
                        "</ul>");
            case "mlbpark.donga.com": {
                // p is the first row's number, 30 rows a page
                if (!path.equals("/mp/b.php")) return null;
                int from = q.containsKey("p") ? Integer.parseInt(q.get("p")) - 1 : 0;
                return html(slice(from, 30), "<div class=\"contents\"><table class=\"tbl_type01\"><tbody>"
                                + filler(8, "<tr><td class=\"t_left\"><div class=\"tit\"><a class=\"txt\" href=\"/mp/notice/{i}\">공지 {i}</a></div></td></tr>"),
                        "<tr><td>{no}</td><td class=\"t_left\"><a class=\"list_word\">불펜</a><div class=\"tit\">"
                                + "<a class=\"txt\" href=\"http://mlbpark.donga.com/mp/b.php?m=view&amp;b=bullpen&amp;id={no}\">{title}</a>"
                                + "<a class=\"replycnt\"><span class=\"replycnt\">[{replies}]</span></a></div><span class=\"nick\">{author}</span></td>"
                                + "<td><span class=\"date\">{time}</span></td><td class=\"t_right\"><span class=\"viewV\">{views}</span></td></tr>",
                        "</tbody></table></div>");
            }
            case "m.ruliweb.com":
                if (!path.equals("/best/humor")) return null;
                return html(numbered(q.get("page")), "<div class=\"board_main\"><table class=\"board_list_table\"><tbody>",
                        "<tr class=\"table_body\"><td class=\"subject\"><div class=\"title\">"
                                + "<a class=\"subject_link\" href=\"http://m.ruliweb.com/best/board/humor/read/{no}\">{title}</a>"
                                + "<span class=\"num_reply\"><span class=\"num\">{replies}</span></span></div><div class=\"info\">"
                                + "<a class=\"board_name\">유머</a><span class=\"writer\">{author}</span><span class=\"time\">| {time}</span>"
                                + "<span class=\"hit\">조회 {views}</span></div></td></tr>",
                        "</tbody></table></div>");
            case "www.dogdrip.net":
                if (!path.equals("/index.php")) return null;
                return html(numbered(q.get("page")), "<table><tbody>",
                        "<tr><td class=\"title\"><a href=\"http://www.dogdrip.net/dogdrip/{no}\"><span class=\"title-link\">{title}</span>"
                                + "<span class=\"text-primary\">{replies}</span></a></td><td class=\"author\">{author}</td>"
                                + "<td class=\"time\">{time}</td><td class=\"voteNum\">{views}</td></tr>",
                        "</tbody></table>");
            case "www.instiz.net":
                if (!path.equals("/pt") && !path.equals("/bbs/list.php")) return null;
                return html(numbered(q.get("page")), "<table class=\"mainboard\"><tbody>"
                                + filler(18, "<tr><td class=\"listno\">공지</td><td class=\"listsubject\"><a href=\"./pt/notice{i}\">공지 {i}</a></td></tr>"),
                        "<tr><td class=\"listno\">{no}</td><td class=\"listsubject\"><span id=\"subject\"><a href=\"./pt/{no}\">{title}</a></span>"
                                + "<a class=\"cmt2\" href=\"./pt/{no}#comment\">{replies}</a></td><td class=\"listnm\"><a>{author}</a></td>"
                                + "<td class=\"listno\">{time}</td><td class=\"listno\">{views}</td></tr>",
                        "</tbody></table>");
            case "m.ygosu.com":
                if (!path.equals("/board/real_article/")) return null;
                return html(numbered(q.get("page")), "<ul class=\"li2\" id=\"article_list\">"
                                + filler(3, "<li><a href=\"/board/notice/{i}\">공지 {i}</a></li>"),
                        "<li><a href=\"/board/real_article/{no}\"><span class=\"category\">[자유]</span>{title}<span class=\"badge\">{replies}</span></a>"
                                + "<p>{author}<span>|</span>{time}<span>|</span>{views}</p></li>",
                        "</ul>");
            case "pann.nate.com": {
                // one page a day: today's posts first, then each day before
                if (!path.startsWith("/today/view/")) return null;
                LocalDate day = LocalDate.parse(path.substring("/today/view/".length()), DateTimeFormatter.BASIC_ISO_DATE);
                long daysBack = ChronoUnit.DAYS.between(day, LocalDate.now());
                return html(daysBack < 0 ? null : page((int) daysBack + 1), "<div class=\"bridge_talk\"><ul class=\"talk-list\">",
                        "<li><a href=\"/talk/{no}\" title=\"{title}\">{title}</a><a class=\"name\">{author}</a>"
                                + "<span class=\"reple-num\">({replies})</span></li>",
                        "</ul></div>");
            }
            case "m.bobaedream.co.kr":
                if (!path.startsWith("/board/new_writing/best/")) return null;
                return html(numbered(path.substring("/board/new_writing/best/".length())), "<div class=\"content\"><ul class=\"rank\">",
                        "<li><a href=\"/board/bbs_view/best/{no}\"><div class=\"txt\"><span class=\"cont\">{title}</span></div>"
                                + "<div class=\"txt2\"><span class=\"block\">{author}</span><span class=\"block\">{time}</span>"
                                + "<span class=\"block\">조회 {views}</span></div></a><div class=\"txt5\"><span class=\"num\">{replies}</span></div></li>",
                        "</ul></div>");
            case "www.fmkorea.com":
                if (!path.equals("/index.php")) return null;
                return html(numbered(q.get("page")), "<div class=\"fm_best_widget\"><ul>"
                                + filler(1, "<li><div class=\"li\"><a href=\"/event/{i}\">이벤트 {i}</a></div></li>"),
                        "<li><div class=\"li\"><a href=\"/best/{no}\"><h3 class=\"title\">{title}</h3></a><span class=\"author\">/ {author}</span>"
                                + "<span class=\"regdate\">{time}</span><span class=\"count\">{views}</span></div></li>",
                        "</ul></div>");
            case "m.humoruniv.com":
                // pg counts from 0
                if (!path.equals("/board/list.html")) return null;
                return html(page(Integer.parseInt(q.get("pg")) + 1), "<div id=\"list_body\"><ul>",
                        "<li><a href=\"read.html?table=pds&amp;number={no}\"><span class=\"link_hover\">{title}</span>"
                                + "<span class=\"hu_nick_txt\">{author}</span><span class=\"extra\">조회 {views}</span>"
                                + "<span class=\"extra\">{time}</span><span class=\"comment_num\">[{replies}]</span></a></li>",
                        "</ul></div>");
            case "gall.dcinside.com":
                if (!path.equals("/board/lists/")) return null;
                return html(numbered(q.get("page")), "<table><tbody>"
                                + filler(3, "<tr class=\"ub-content\"><td class=\"gall_tit\"><a href=\"/board/view/?id=notice&amp;no={i}\">공지 {i}</a></td>"
                                        + "<td class=\"gall_writer\"><span class=\"nickname\"></span></td></tr>"),
                        "<tr class=\"ub-content\"><td class=\"gall_tit\"><a href=\"/board/view/?id=hit&amp;no={no}\">{title}</a>"
                                + "<a class=\"reply_numbox\"><span class=\"reply_num\">[{replies}]</span></a></td>"
                                + "<td class=\"gall_writer\"><span class=\"nickname\">{author}</span></td>"
                                + "<td class=\"gall_date\">{time}</td><td class=\"gall_count\">{views}</td></tr>",
                        "</tbody></table>");
            case "www.gasengi.com":
                if (!path.equals("/m/bbs/board.php")) return null;
                return html(numbered(q.get("page")), "<form><ul>"
                                + filler(2, "<li><a class=\"subject\" href=\"../../m/bbs/board.php?bo_table=notice&amp;wr_id={i}\">공지 {i}</a></li>"),
                        "<li><a class=\"subject\" href=\"../../m/bbs/board.php?bo_table=sports&amp;wr_id={no}\"><span class=\"num\">{no}</span>{title}</a>"
                                + "<span class=\"member\">{author}</span><span class=\"wr_date\">{time}</span><span class=\"cmt\">{replies}</span></li>",
                        "</ul></form>");
            case "www.clien.net":
                // po counts from 0
                if (!path.equals("/service/group/community")) return null;
                return html(page(Integer.parseInt(q.get("po")) + 1), filler(2, "<div class=\"list_item notice\">공지 {i}</div>"),
                        "<div class=\"list_item\"><div class=\"list_title\"><a class=\"list_subject\" href=\"/service/board/park/{no}\">"
                                + "<span class=\"category\">모두의공원</span><span class=\"subject_fixed\">{title}</span></a>"
                                + "<div class=\"list_reply\"><span class=\"rSymph05\">{replies}</span></div></div>"
                                + "<div class=\"list_author\"><span class=\"nickname\">{author}</span></div><div class=\"list_hit\">{views}</div>"
                                + "<div class=\"list_time\"><span class=\"time\">{time}</span></div></div>",
                        "");
            case "m.todayhumor.co.kr":
                if (!path.equals("/list.php")) return null;
                return html(numbered(q.get("page")), filler(9, "<a href=\"/menu/{i}\">메뉴 {i}</a>"),
                        "<a href=\"view.php?table=bestofbest&amp;no={no}\"><h2 class=\"listSubject\">{title}</h2>"
                                + "<span class=\"list_writer\">{author}</span><span class=\"listDate\">{time}</span>"
                                + "<span class=\"list_viewCount\">{views}</span><span class=\"memo_count\">[{replies}]</span></a>",
                        "");
            case "www.chuing.net": {
                // rows alternate between the classes list0 and list1; the title sits in a table of its own
                if (!path.equals("/zboard/zboard.php")) return null;
                List<String[]> rows = numbered(q.get("page"));
                if (rows == null) return null;
                StringBuilder table = new StringBuilder("<table class=\"info_bg\"><tbody>");
                for (int i = 0; i < rows.size(); i++) {
                    table.append(fill("<tr class=\"list" + (i % 2) + "\"><td class=\"eng list_vspace\">{no}</td><td class=\"han list_vspace\">정보</td>"
                            + "<td class=\"list_vspace\"><table><tr><td><a href=\"view.php?id=infochu&amp;no={no}\"><span class=\"list_title\">{title}</span></a>"
                            + " <span class=\"list_comment\">[{replies}]</span></td></tr></table></td>"
                            + "<td><div><nobr><span class=\"list_name\">{author}</span></nobr></div></td><td class=\"eng list_vspace\">{time}</td>"
                            + "<td class=\"eng list_vspace\">0</td><td class=\"eng list_vspace\">{views}</td></tr>", rows.get(i)));
                }
                return "<html><body>" + table + "</tbody></table></body></html>";
            }
            default:
                return null;
        }
    }

    /** The SLR number of the newest page; the paging shows it and the nine before it. */
    static int slrNewest() {
        return Math.max(10, (posts.size() + PAGE - 1) / PAGE);
    }

    /** Page n (from 1) of the posts, or null where it holds none. */
    static List<String[]> numbered(String n) {
        return page(Integer.parseInt(n));
    }

    static List<String[]> page(int n) {
        return slice((n - 1) * PAGE, PAGE);
    }

    /** Up to count posts from index from, each as number, title, author, time, views, replies. */
    static List<String[]> slice(int from, int count) {
        if (from < 0 || from >= posts.size()) return null;
        List<String[]> rows = new ArrayList<>();
        for (int i = from; i < Math.min(posts.size(), from + count); i++) {
            String[] post = posts.get(i);
            rows.add(new String[]{String.valueOf(i + 1), post[0], post[1], post[2], post[3], post[4]});
        }
        return rows;
    }

    static String html(List<String[]> rows, String head, String row, String tail) {
        if (rows == null) return null;
        StringBuilder body = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>").append(head);
        for (String[] post : rows) body.append(fill(row, post));
        return body.append(tail).append("</body></html>").toString();
    }

    static String fill(String row, String[] post) {
        String[] keys = {"{no}", "{title}", "{author}", "{time}", "{views}", "{replies}"};
        for (int i = 0; i < keys.length; i++) row = row.replace(keys[i], escape(post[i]));
        return row;
    }

    static String filler(int count, String row) {
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i <= count; i++) rows.append(row.replace("{i}", String.valueOf(i)));
        return rows.toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
