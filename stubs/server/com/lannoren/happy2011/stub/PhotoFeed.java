/*
 * index.txt is read again on every request, and photo URLs are built from the request's Host
 * header. A photo is served only when its name has no slash and appears in the index, and other
 * paths give 404. A Flickr request with neither tags nor id matches nothing.
 */
package com.lannoren.happy2011.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Picasa and Flickr photo feeds, served under /photofeed from the photo files in one folder
 * and its index.txt (lines "file user keyword,keyword"):
 * <ul>
 * <li>/photofeed/picasa/all?q=KEYWORD and /photofeed/picasa/user/USER</li>
 * <li>/photofeed/flickr?tags=KEYWORD and /photofeed/flickr?id=USER</li>
 * </ul>
 * Picasa's feed is Atom and Flickr's RSS 2.0 (as with format=rss2); each photo is an entry or item holding a
 * media:content element with its absolute URL (/photofeed/photos/FILE). An unknown keyword or user gives an empty
 * feed.
 */
public final class PhotoFeed implements HttpHandler {
    public static final String PATH = "/photofeed";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    private final File dir;

    public PhotoFeed(File dir) {
        this.dir = dir;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(PATH.length());
            String query = ex.getRequestURI().getRawQuery();
            if (path.startsWith("/photos/")) {
                String name = path.substring("/photos/".length());
                File file = new File(dir, name);
                if (name.contains("/") || find(name) == null) {
                    StandInServer.send(ex, 404, "text/plain", new byte[0]);
                } else {
                    StandInServer.send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
                }
                return;
            }
            String keyword = null, user = null;
            if (path.equals("/picasa/all")) {
                keyword = StandInServer.query(query).get("q");
            } else if (path.startsWith("/picasa/user/")) {
                user = URLDecoder.decode(path.substring("/picasa/user/".length()), "UTF-8");
            } else if (path.equals("/flickr")) {
                keyword = StandInServer.query(query).get("tags");
                user = StandInServer.query(query).get("id");
            } else {
                StandInServer.send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            boolean picasa = path.startsWith("/picasa");
            StringBuilder feed = new StringBuilder(picasa
                    ? "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"" + MEDIA + "\">\n"
                    : "<rss version=\"2.0\" xmlns:media=\"" + MEDIA + "\"><channel>\n");
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + PATH + "/photos/";
            for (String[] photo : index()) {
                boolean byUser = user != null && photo[1].equalsIgnoreCase(user);
                boolean byKeyword = keyword != null
                        && Arrays.asList(photo[2].toLowerCase().split(",")).contains(keyword.toLowerCase());
                if (byUser || byKeyword) {
                    String content = "<media:content url=\"" + (base + photo[0]).replace("&", "&amp;").replace("\"", "&quot;")
                            + "\" medium=\"image\"/>";
                    // Each entry carries only media:content, unlike the real Picasa and Flickr
                    // feeds, which also give titles, links and other metadata.
                    feed.append(picasa ? "<entry><media:group>" + content + "</media:group></entry>\n"
                            : "<item>" + content + "</item>\n");
                }
            }
            feed.append(picasa ? "</feed>\n" : "</channel></rss>\n");
            StandInServer.send(ex, 200, (picasa ? "application/atom+xml" : "application/rss+xml") + "; charset=utf-8",
                    feed.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // the index lines, each split into file, user and keywords
    private List<String[]> index() throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dir, "index.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 3 && !line.startsWith("#")) {
                list.add(parts);
            }
        }
        return list;
    }

    private String[] find(String name) throws IOException {
        for (String[] photo : index()) {
            if (photo[0].equals(name)) {
                return photo;
            }
        }
        return null;
    }
}
