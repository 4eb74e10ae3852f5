/*
 * Matches seeded images whose keyword shares a substring with any query word, and never reads the
 * v argument that the real service required.
 */
package stub.images;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.undertow.server.HttpServerExchange;
import stub.Http;
import stub.Images;
import stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the web image search at ajax.googleapis.com: GET /ajax/services/search/images with v, rsz
 * (results a page), start (zero-based offset) and q; answers responseData.results (tbUrl, url, ...) and
 * responseData.cursor.pages, and serves the listed images at /images/{n}. The indexed images come from the seed.
 */
public class ImageSearch {
    private static final String HOST = "ajax.googleapis.com";

    private static final class Hit {
        final String title, keyword;
        final int image;

        Hit(String title, String keyword, int image) {
            this.title = title;
            this.keyword = keyword;
            this.image = image;
        }
    }

    private final List<Hit> index = new ArrayList<>();

    public static void register(StubServer server) {
        ImageSearch search = new ImageSearch();
        server.routes(HOST)
                .get("/images/{img}", Images::serve)
                .get("/ajax/services/search/images", search::search);
    }

    ImageSearch() {
        for (JsonElement e : Http.seed().getAsJsonArray("image_search")) {
            JsonObject s = e.getAsJsonObject();
            int color = Images.color(s.get("color").getAsString(), 0);
            for (int i = 0; i < s.get("count").getAsInt(); i++) {
                index.add(new Hit(s.get("title").getAsString() + " " + (i + 1), s.get("query").getAsString(), Images.makePng(color, i)));
            }
        }
    }

    void search(HttpServerExchange exchange) throws Exception {
        Http.Params p = Http.params(exchange);
        String q = p.get("q", "").trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            Http.json(exchange, Http.obj("responseData", null, "responseDetails", "invalid argument", "responseStatus", 400));
            return;
        }
        int rsz = Math.max(1, Math.min(8, Integer.parseInt(p.get("rsz", "4"))));
        int start = Integer.parseInt(p.get("start", "0"));
        List<Hit> hits = new ArrayList<>();
        for (Hit h : index) {
            for (String word : q.split("\\s+")) {
                if (h.keyword.contains(word) || word.contains(h.keyword)) {
                    hits.add(h);
                    break;
                }
            }
        }
        JsonArray results = new JsonArray();
        for (int i = start; i < Math.min(hits.size(), start + rsz); i++) {
            Hit h = hits.get(i);
            String url = Images.url(HOST, h.image);
            // Every result reports 96 by 72 sizes and uses the same URL for image and thumbnail,
            // whatever the image, where the real service reported each image's own sizes and a
            // separate thumbnail.
            results.add(Http.obj("GsearchResultClass", "GimageSearch", "width", "96", "height", "72", "tbWidth", "96", "tbHeight", "72",
                    "title", h.title, "titleNoFormatting", h.title, "contentNoFormatting", h.title,
                    "unescapedUrl", url, "url", url, "tbUrl", url, "visibleUrl", HOST, "originalContextUrl", url));
        }
        JsonArray pages = new JsonArray();
        for (int s = 0; s < hits.size(); s += rsz) pages.add(Http.obj("start", String.valueOf(s), "label", s / rsz + 1));
        JsonObject cursor = Http.obj("pages", pages, "estimatedResultCount", String.valueOf(hits.size()),
                "currentPageIndex", start / rsz);
        Http.json(exchange, Http.obj("responseData", Http.obj("results", results, "cursor", cursor),
                "responseDetails", null, "responseStatus", 200));
    }
}
