package stub.backend;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.RoutingHandler;
import stub.Http;
import stub.Images;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The app backend's web pages, shown in the app's web views (part of the app-backend stand-in, see
 * {@link Backend}): the feeds, a user's page, the people lists, a post, the notifications ("own"). Every link a
 * page holds uses the app's bridge scheme: muzybridge://open (url, name), message (id, title), save_image (url),
 * open_app_store (app_name), open_url (url), load_url (url: follow, unfollow and like load their answer in the
 * same view), scroll_to_top; each page ends by navigating to muzybridge://ready.
 */
final class Pages {
    static final String SITE = "https://photoapp.example";

    private Pages() {
    }

    static void register(RoutingHandler r, Backend b) {
        r.get("/mobile_app/recent", ex -> feed(b, ex, false))
                .get("/mobile_app/popular", ex -> feed(b, ex, true))
                .get("/mobile_app/own", ex -> own(b, ex))
                .get("/mobile_app/blog/{who}", ex -> blog(b, ex, null))
                .get("/mobile_app/following/{who}", ex -> people(b, ex, true))
                .get("/mobile_app/followers/{who}", ex -> people(b, ex, false))
                .get("/mobile_app/item/{item}", ex -> item(b, ex, false))
                .get("/mobile_app/like/{item}", ex -> item(b, ex, true))
                .get("/mobile_app/follow/{who}", ex -> blog(b, ex, true))
                .get("/mobile_app/unfollow/{who}", ex -> blog(b, ex, false))
                .get("/mobile_app/help", ex -> Http.html(ex, 200, "<html><body><h1>Help</h1><p>Post photos, add people, send messages.</p></body></html>"));
    }

    /** muzybridge://open for a page of this site. */
    static String open(String path, String name) {
        return "muzybridge://open?url=" + Http.enc(SITE + path) + "&name=" + Http.enc(name);
    }

    private static String loadUrl(String path) {
        return "muzybridge://load_url?url=" + Http.enc(SITE + path);
    }

    private static String link(String cls, String href, String text) {
        return "<a class=\"" + cls + "\" href=\"" + Http.esc(href) + "\">" + Http.esc(text) + "</a>";
    }

    private static void page(HttpServerExchange ex, String title, String body) {
        Http.html(ex, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + Http.esc(title) + "</title><style>body{font-family:sans-serif;margin:8px}.item{border-bottom:1px solid #ddd;padding:8px 0}"
                + ".photo{max-width:100%}.avatar{width:40px;height:40px}</style></head><body><h1>" + Http.esc(title) + "</h1>" + body
                + "<p class=\"footer\">" + link("top", "muzybridge://scroll_to_top", "Back to top") + " · "
                + link("help", "muzybridge://open_url?url=" + Http.enc(SITE + "/mobile_app/help"), "Help") + "</p>"
                + "<script>window.location.href = \"muzybridge://ready\";</script></body></html>");
    }

    private static Backend.User requirePage(Backend b, HttpServerExchange ex) {
        Backend.User me = b.current(ex);
        if (me == null) Http.html(ex, 401, "<html><body><p>Please sign in.</p></body></html>");
        return me;
    }

    private static Backend.User who(Backend b, HttpServerExchange ex, Backend.User me) {
        String who = ex.getQueryParameters().get("who").getFirst();
        return who.equals("me") ? me : who.matches("\\d+") ? b.users.get(Integer.parseInt(who)) : b.byName(who);
    }

    private static String itemHtml(Backend b, Backend.Post p, Backend.User me) {
        Backend.User u = b.users.get(p.user);
        String img = Images.url(Backend.IMAGE_HOST, p.image);
        StringBuilder s = new StringBuilder("<div class=\"item\" id=\"item-" + p.id + "\"><p class=\"by\">"
                + link("user", open("/mobile_app/blog/" + u.id, u.username), u.username) + " · " + Instant.ofEpochMilli(p.created) + "</p>"
                + "<a href=\"" + Http.esc(open("/mobile_app/item/" + p.id, u.username)) + "\"><img class=\"photo\" src=\"" + img + "\" alt=\"\"></a>"
                + "<p class=\"description\">" + Http.esc(p.description) + "</p>");
        if (p.body != null) s.append("<p class=\"body\">").append(Http.esc(p.body)).append("</p>");
        if (p.appName != null && p.appName.startsWith("external:")) {
            String pkg = p.appName.substring("external:".length());
            s.append("<p class=\"via\">via ").append(link("app", "muzybridge://open_app_store?app_name=" + Http.enc(pkg), pkg)).append("</p>");
        } else if (p.appName != null) {
            s.append("<p class=\"via\">via ").append(Http.esc(p.appName)).append("</p>");
        }
        s.append("<p class=\"actions\">");
        if (me != null && me.id != u.id) {
            s.append(link("like", loadUrl("/mobile_app/like/" + p.id), p.likes.contains(me.id) ? "Unlike" : "Like")).append(" ");
        }
        s.append(p.likes.size()).append(" likes ").append(link("save", "muzybridge://save_image?url=" + Http.enc(img), "Save"));
        if (me != null && me.id != u.id) {
            s.append(" ").append(link("message", "muzybridge://message?id=" + u.id + "&title=" + Http.enc(u.username), "Message"));
        }
        return s.append("</p></div>").toString();
    }

    /** GET /mobile_app/recent and /popular (most liked first): every post. */
    static void feed(Backend b, HttpServerExchange ex, boolean popular) {
        synchronized (b) {
            Backend.User me = b.current(ex);
            List<Backend.Post> list = new ArrayList<>(b.posts);
            list.sort(Comparator.comparingLong((Backend.Post p) -> -p.created));
            if (popular) list.sort(Comparator.comparingInt((Backend.Post p) -> -p.likes.size()));
            StringBuilder s = new StringBuilder();
            for (Backend.Post p : list) s.append(itemHtml(b, p, me));
            if (list.isEmpty()) s.append("<p class=\"empty\">Nothing posted yet.</p>");
            page(ex, popular ? "Popular" : "Recent", s.toString());
        }
    }

    /** GET /mobile_app/own: the user's notifications, newest first; seeing them marks them read (own?count=1 counts the unread, as JSON). */
    static void own(Backend b, HttpServerExchange ex) {
        synchronized (b) {
            if ("1".equals(Http.query("?" + ex.getQueryString()).get("count"))) {
                Backend.User me = b.require(ex);
                if (me == null) return;
                int n = 0;
                for (Backend.Note note : b.notes) if (note.user == me.id && !note.read) n++;
                Http.json(ex, Http.obj("count", n));
                return;
            }
            Backend.User me = requirePage(b, ex);
            if (me == null) return;
            StringBuilder s = new StringBuilder();
            for (int i = b.notes.size() - 1; i >= 0; i--) {
                Backend.Note n = b.notes.get(i);
                if (n.user != me.id) continue;
                s.append("<p class=\"note").append(n.read ? "" : " unread").append("\">").append(link("note", open(n.path, n.text), n.text)).append("</p>");
                n.read = true;
            }
            if (s.length() == 0) s.append("<p class=\"empty\">No notifications.</p>");
            page(ex, "For me", s.toString());
        }
    }

    /** GET /mobile_app/blog/{who}; follow/{who} (follow = true) and unfollow/{who} (false) change the follow first. */
    static void blog(Backend b, HttpServerExchange ex, Boolean follow) {
        synchronized (b) {
            Backend.User me = requirePage(b, ex);
            if (me == null) return;
            Backend.User u = who(b, ex, me);
            if (u == null) {
                Http.html(ex, 404, "<html><body><p>No such person.</p></body></html>");
                return;
            }
            if (follow != null && u != me) {
                if (follow && !b.follows(me.id, u.id)) {
                    b.follows.add(List.of(me.id, u.id));
                    b.note(u.id, me.username + " added you", "/mobile_app/blog/" + me.id);
                    b.push(u, "adds", Http.obj("notification_type", "internal_path", "internal_path", "/mobile_app/blog/" + me.id,
                            "title", me.username + " added you"));
                } else if (!follow) {
                    b.follows.remove(List.of(me.id, u.id));
                }
            }
            int following = 0, followers = 0;
            for (List<Integer> f : b.follows) {
                if (f.get(0) == u.id) following++;
                if (f.get(1) == u.id) followers++;
            }
            StringBuilder s = new StringBuilder("<div class=\"profile\"><img class=\"avatar\" src=\"" + b.photoUrl(u) + "\" alt=\"\">");
            if (u.headline != null) s.append("<p class=\"headline\">").append(Http.esc(u.headline)).append("</p>");
            if (u.about != null) s.append("<p class=\"about\">").append(Http.esc(u.about)).append("</p>");
            s.append("<p>").append(link("following", open("/mobile_app/following/" + u.id, "Added by " + u.username), following + " added"))
                    .append(" · ").append(link("followers", open("/mobile_app/followers/" + u.id, "Added " + u.username), followers + " added me"))
                    .append("</p>");
            if (u != me) {
                s.append("<p>").append(b.follows(me.id, u.id) ? link("unfollow", loadUrl("/mobile_app/unfollow/" + u.id), "Remove")
                        : link("follow", loadUrl("/mobile_app/follow/" + u.id), "Add"));
                s.append(" ").append(link("message", "muzybridge://message?id=" + u.id + "&title=" + Http.enc(u.username), "Message")).append("</p>");
            }
            s.append("</div>");
            for (int i = b.posts.size() - 1; i >= 0; i--) if (b.posts.get(i).user == u.id) s.append(itemHtml(b, b.posts.get(i), me));
            page(ex, u.username, s.toString());
        }
    }

    /** GET /mobile_app/following/{who} (the people who added) and /followers/{who} (the people who added who). */
    static void people(Backend b, HttpServerExchange ex, boolean following) {
        synchronized (b) {
            Backend.User me = requirePage(b, ex);
            if (me == null) return;
            Backend.User u = who(b, ex, me);
            if (u == null) {
                Http.html(ex, 404, "<html><body><p>No such person.</p></body></html>");
                return;
            }
            StringBuilder s = new StringBuilder();
            for (Backend.User other : b.users.values()) {
                if (following ? b.follows(u.id, other.id) : b.follows(other.id, u.id)) {
                    s.append("<p class=\"person\"><img class=\"avatar\" src=\"").append(b.photoUrl(other)).append("\" alt=\"\"> ")
                            .append(link("user", open("/mobile_app/blog/" + other.id, other.username), other.username)).append("</p>");
                }
            }
            if (s.length() == 0) s.append("<p class=\"empty\">Nobody yet.</p>");
            page(ex, following ? "Added by " + u.username : "Added " + u.username, s.toString());
        }
    }

    /** GET /mobile_app/item/{item}; like/{item} (like = true) turns the user's like on or off first. */
    static void item(Backend b, HttpServerExchange ex, boolean like) {
        synchronized (b) {
            Backend.User me = requirePage(b, ex);
            if (me == null) return;
            String id = ex.getQueryParameters().get("item").getFirst();
            Backend.Post p = id.matches("\\d+") ? b.post(Integer.parseInt(id)) : null;
            if (p == null) {
                Http.html(ex, 404, "<html><body><p>This post is gone.</p></body></html>");
                return;
            }
            if (like && p.user != me.id && !p.likes.remove(me.id)) {
                p.likes.add(me.id);
                Backend.User owner = b.users.get(p.user);
                b.note(owner.id, me.username + " likes your photo", "/mobile_app/item/" + p.id);
                b.push(owner, "likes", Http.obj("notification_type", "open_for_me", "title", me.username + " likes your photo"));
            }
            page(ex, b.users.get(p.user).username, itemHtml(b, p, me));
        }
    }
}
