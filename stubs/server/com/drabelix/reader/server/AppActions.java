package com.drabelix.reader.server;

import static com.drabelix.reader.server.Library.obj;

import com.drabelix.reader.server.Library.Book;
import com.drabelix.reader.server.Library.Post;
import com.drabelix.reader.server.Library.Rank;
import com.drabelix.reader.server.Library.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's own server, https://api.reader.example/app.php (part of the stand-in, see LocalServer):
 * one POST of JSON dispatched on its "action" field. Success is ret "0", except for the four account
 * actions (regkuaiting, loginkuaiting, unionregkuaiting, modifyuserinfo) whose success is ret "1";
 * a failure is ret "-1" with a msg. Lists page by "page" ("1", "2", ...) and answer "nextpage"
 * (empty on the last page). Unknown actions get an error answer.
 * The fields some actions take (the app's request classes follow them):
 * searchbooklist {keyword, searchtype "1" = author, page}; bookcataloglist {bookid};
 * chaptercontent {bookid, chapterid} (or GET each catalog entry's url for the plain text);
 * discusslist {page} = the forum threads, each with its "disscussid"; regkuaiting {username,
 * password, nickname}; loginkuaiting {username, password}; unionregkuaiting {openid, nickname,
 * image, utype}.
 */
final class AppActions {
    private static final Comparator<Post> NEWEST_FIRST = Comparator.comparingLong((Post p) -> p.time).reversed();

    private final Library lib;

    AppActions(Library lib) {
        this.lib = lib;
    }

    Map<String, Object> answer(JsonObject req) {
        String action = field(req, "action");
        switch (action) {
            case "installedinfo": return ok("token", UUID.randomUUID().toString().replace("-", ""));
            case "clientupdate": return ok("vid", lib.version.vid, "description", lib.version.description,
                    "downloadurl", Library.API + "/download/" + lib.version.apk);
            case "updatebooks": return updateBooks(req);
            case "bookdetail": return bookDetail(field(req, "bookid"));
            case "bookcataloglist": return catalog(field(req, "bookid"));
            case "chaptercontent": return chapter(field(req, "bookid"), field(req, "chapterid"));
            case "srcbooklist": return srcBookList(field(req, "id"), field(req, "page"));
            case "estimateillegal": return estimateIllegal(field(req, "bookname"));
            case "searchbooklist": return search(req);
            case "bookreviewlist": return reviews(field(req, "bookid"), field(req, "page"));
            case "addbookreview": return addReview(req);
            case "addbookpraise": return vote(req, "praise", "praisescount");
            case "addbookegg": return vote(req, "egg", "eggscount");
            case "bookmore": return vote(req, "more", "morecount");
            case "discusslist": return threads(field(req, "page"));
            case "discusscontent": return thread(field(req, "disscussid"));
            case "discusscomentslist": return replies(field(req, "disscussid"), field(req, "page"));
            case "adddiscusscontent": return addThread(req);
            case "adddiscusscomment": return addReply(req);
            case "regkuaiting": return signUp(req);
            case "loginkuaiting": return signIn(req);
            case "unionregkuaiting": return unionSignIn(req);
            case "modifyuserinfo": return modifyUser(req);
            case "ktuserinfo": return userInfo(req);
            case "addattention": case "delattention": case "isattention": return attention(req, action);
            case "attentionlist": case "fanslist": return userList(req, "attentionlist".equals(action));
            case "getbooklist": return bookList(req);
            case "addbooklist": case "delbooklist": return editBookList(req, "addbooklist".equals(action));
            case "synchronizebookshelflist": case "updatebookshelflist": return shelf(req, action);
            default: return error("unknown action: " + action);
        }
    }

    // ---- books

    private Map<String, Object> updateBooks(JsonObject req) {
        List<Object> updated = new ArrayList<>();
        for (JsonElement e : array(req, "booksinfo")) {
            JsonObject info = e.getAsJsonObject();
            Book b = ownBook(field(info, "bookid"));
            if (b == null) continue;
            int known = -1;
            for (int i = 0; i < b.chapters.size(); i++) {
                if (String.valueOf(i + 1).equals(field(info, "chapterid"))
                        || (field(info, "chapterid").isEmpty() && b.chapters.get(i).title.equals(field(info, "lastchaptertitle")))) known = i;
            }
            int last = b.chapters.size() - 1;
            if (known < 0 || known >= last) continue;
            updated.add(obj("bookid", b.bookid, "bookname", b.title, "chapterid", String.valueOf(last + 1),
                    "count", String.valueOf(last - known), "lastchaptertitle", b.chapters.get(last).title,
                    "lastupdate", String.valueOf(b.updatetime)));
        }
        return ok("booksinfo", updated);
    }

    private Map<String, Object> bookDetail(String bookid) {
        Book b = ownBook(bookid);
        if (b == null) return error("书籍不存在");
        List<Book> related = lib.books("kuaiting", o -> o != b && (o.category.equals(b.category) || o.author.equals(b.author)));
        if (related.isEmpty()) related = lib.books("kuaiting", o -> o != b);
        related.sort(Library.order("totalviews"));
        List<Object> relatedBooks = new ArrayList<>();
        for (Book o : related.subList(0, Math.min(3, related.size()))) relatedBooks.add(lib.storeBook(o, "kuaiting"));
        int last = b.chapters.size() - 1;
        Map<String, Object> detail = lib.storeBook(b, "kuaiting");
        detail.putAll(ok("praisescount", count(b, "praise"), "eggscount", count(b, "egg"), "morecount", count(b, "more"),
                "lastupdateinfo", obj("updatetime", String.valueOf(b.updatetime), "chapterid", String.valueOf(last + 1),
                        "chaptertitle", b.chapters.get(last).title),
                "relatedbookinfo", relatedBooks));
        return detail;
    }

    private Map<String, Object> catalog(String bookid) {
        Book b = ownBook(bookid);
        if (b == null) return error("书籍不存在");
        return ok("bookid", b.bookid, "bookcataloglistinfo", Library.catalog(b, Library.API, true));
    }

    private Map<String, Object> chapter(String bookid, String chapterid) {
        Book b = ownBook(bookid);
        Library.Chapter c = b == null ? null : chapterOf(b, chapterid);
        if (c == null) return error("章节不存在");
        return ok("bookid", b.bookid, "chapterid", chapterid, "chaptertitle", c.title, "content", c.text);
    }

    /** The chapter with the given id ("1" is the first) of a book, or null. */
    static Library.Chapter chapterOf(Book b, String chapterid) {
        try {
            return b.chapters.get(Integer.parseInt(chapterid) - 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A rank (its id), sorted by the rank's order, a page at a time. */
    private Map<String, Object> srcBookList(String id, String page) {
        Rank rank = null;
        for (Rank r : lib.ranks) if (r.id.equals(id)) rank = r;
        if (rank == null) return error("榜单不存在");
        String finish = rank.finishflag;
        List<Book> list = lib.books("kuaiting", b -> finish == null || finish.equals(b.finishflag));
        list.sort(Library.order(rank.sort));
        return ok("srcbooklistinfo", storeBooks(lib.page(list, page)), "nextpage", lib.nextPage(list, page));
    }

    private Map<String, Object> estimateIllegal(String bookname) {
        for (String word : lib.banned) if (bookname.contains(word)) return error("搜索内容含有不允许的词语");
        return ok();
    }

    /** keyword (or bookname), searchtype "1" = by author only, page. */
    private Map<String, Object> search(JsonObject req) {
        String keyword = field(req, "keyword").isEmpty() ? field(req, "bookname") : field(req, "keyword");
        boolean authorOnly = "1".equals(field(req, "searchtype"));
        List<Book> found = lib.books("kuaiting", b -> Library.matches(b, keyword, authorOnly));
        String page = field(req, "page");
        return ok("searchbooklistinfo", storeBooks(lib.page(found, page)), "nextpage", lib.nextPage(found, page));
    }

    private Map<String, Object> reviews(String bookid, String page) {
        List<Post> list = new ArrayList<>();
        for (Post p : lib.reviews) if (p.bookid.equals(bookid)) list.add(p);
        list.sort(NEWEST_FIRST);
        return ok("bookreviewtotoal", String.valueOf(list.size()), "bookreviewlistinfo", posts(lib.page(list, page)),
                "nextpage", lib.nextPage(list, page));
    }

    private Map<String, Object> addReview(JsonObject req) {
        if (lib.user(field(req, "uid")) == null) return error("请先登录");
        if (ownBook(field(req, "bookid")) == null) return error("书籍不存在");
        if (field(req, "text").trim().isEmpty()) return error("评论内容不能为空");
        lib.reviews.add(newPost(String.valueOf(lib.reviews.size() + 1), field(req, "bookid"), field(req, "uid"), null, field(req, "text")));
        return ok();
    }

    /** A like, an egg or an update request: once per user and book; answers the new count. */
    private Map<String, Object> vote(JsonObject req, String kind, String countKey) {
        Book b = ownBook(field(req, "bookid"));
        if (lib.user(field(req, "uid")) == null) return error("请先登录");
        if (b == null) return error("书籍不存在");
        if (!lib.voters(kind, b.bookid).add(field(req, "uid"))) return error("您已经操作过了");
        return ok(countKey, count(b, kind));
    }

    private String count(Book b, String kind) {
        int base = "praise".equals(kind) ? b.praises : "egg".equals(kind) ? b.eggs : b.mores;
        return String.valueOf(base + lib.voters(kind, b.bookid).size());
    }

    // ---- forum

    /** Threads, newest first; each carries its id as "disscussid". */
    private Map<String, Object> threads(String page) {
        List<Post> list = new ArrayList<>(lib.threads);
        list.sort(NEWEST_FIRST);
        return ok("discusslist", posts(lib.page(list, page)), "nextpage", lib.nextPage(list, page));
    }

    private Map<String, Object> thread(String id) {
        Post t = lib.thread(id);
        return t == null ? error("帖子不存在") : ok("discusscontent", lib.post(t));
    }

    private Map<String, Object> replies(String id, String page) {
        Post t = lib.thread(id);
        if (t == null) return error("帖子不存在");
        return ok("commentslist", posts(lib.page(t.replies, page)), "nextpage", lib.nextPage(t.replies, page));
    }

    private Map<String, Object> addThread(JsonObject req) {
        if (lib.user(field(req, "uid")) == null) return error("请先登录");
        if (field(req, "title").trim().isEmpty() || field(req, "text").trim().isEmpty()) return error("标题和内容不能为空");
        lib.threads.add(newPost(String.valueOf(lib.threads.size() + 1), null, field(req, "uid"), field(req, "title"), field(req, "text")));
        return ok();
    }

    private Map<String, Object> addReply(JsonObject req) {
        Post t = lib.thread(field(req, "disscussid"));
        if (lib.user(field(req, "uid")) == null) return error("请先登录");
        if (t == null) return error("帖子不存在");
        if (field(req, "text").trim().isEmpty()) return error("回复内容不能为空");
        t.replies.add(newPost(null, null, field(req, "uid"), null, field(req, "text")));
        return ok();
    }

    private static Post newPost(String id, String bookid, String uid, String title, String text) {
        Post p = new Post();
        p.id = id;
        p.bookid = bookid;
        p.uid = uid;
        p.title = title;
        p.text = text;
        p.time = System.currentTimeMillis() / 1000;
        return p;
    }

    // ---- accounts (success is ret "1")

    /** username, password, nickname (optional). */
    private Map<String, Object> signUp(JsonObject req) {
        String username = field(req, "username").trim();
        if (username.isEmpty() || field(req, "password").isEmpty()) return error("用户名和密码不能为空");
        if (lib.userByName(username) != null) return error("用户名已存在");
        User u = newUser(username, field(req, "nickname").isEmpty() ? username : field(req, "nickname"));
        u.password = field(req, "password");
        return signedIn(u);
    }

    /** username, password. */
    private Map<String, Object> signIn(JsonObject req) {
        User u = lib.userByName(field(req, "username").trim());
        if (u == null || u.password == null || !u.password.equals(field(req, "password"))) return error("用户名或密码错误");
        return signedIn(u);
    }

    /**
     * Sign-in through another site: openid (or username), nickname, image, utype; the account is made on first use.
     * With a password it is the app's sign-up: the name must be new, and the password is kept.
     */
    private Map<String, Object> unionSignIn(JsonObject req) {
        String openid = field(req, "openid").isEmpty() ? field(req, "username") : field(req, "openid");
        if (openid.isEmpty()) return error("缺少用户标识");
        User u = lib.userByName(openid);
        if (u != null && !field(req, "password").isEmpty()) return error("用户名已存在");
        if (u == null) {
            u = newUser(openid, field(req, "nickname").isEmpty() ? openid : field(req, "nickname"));
            u.utype = field(req, "utype");
            if (!field(req, "image").isEmpty()) u.image = field(req, "image");
            if (!field(req, "password").isEmpty()) u.password = field(req, "password");
        }
        return signedIn(u);
    }

    private Map<String, Object> modifyUser(JsonObject req) {
        User u = lib.user(field(req, "uid"));
        if (u == null) return error("请先登录");
        if (!field(req, "newpassword").isEmpty()) {
            if (u.password != null && !u.password.equals(field(req, "oldpassword"))) return error("原密码错误");
            u.password = field(req, "newpassword");
        }
        if (!field(req, "nickname").isEmpty()) u.nickname = field(req, "nickname");
        if (req.has("personalizedsignature")) u.signature = field(req, "personalizedsignature");
        if (!field(req, "image").isEmpty()) u.image = lib.upload(u, field(req, "image"));
        Map<String, Object> answer = profile(u, null);
        answer.put("ret", "1");
        answer.put("msg", "修改成功");
        return answer;
    }

    private User newUser(String username, String nickname) {
        User u = new User();
        u.uid = String.valueOf(lib.users.size() + 1);
        u.username = username;
        u.nickname = nickname;
        u.signature = "";
        u.level = "1";
        u.experience = "0";
        u.contributions = "0";
        lib.users.add(u);
        return u;
    }

    private Map<String, Object> signedIn(User u) {
        Map<String, Object> answer = profile(u, null);
        answer.put("ret", "1");
        answer.put("msg", "");
        answer.put("token", UUID.randomUUID().toString().replace("-", ""));
        return answer;
    }

    /** uid, and ouid to see another user (isattention then says whether uid follows ouid). */
    private Map<String, Object> userInfo(JsonObject req) {
        String target = field(req, "ouid").isEmpty() ? field(req, "uid") : field(req, "ouid");
        User u = lib.user(target);
        if (u == null) return error("用户不存在");
        Map<String, Object> answer = profile(u, field(req, "uid"));
        answer.putAll(ok());
        return answer;
    }

    private Map<String, Object> profile(User u, String viewer) {
        int attention = 0, fans = 0, reviews = 0;
        for (List<String> f : lib.follows) {
            if (f.get(0).equals(u.uid)) attention++;
            if (f.get(1).equals(u.uid)) fans++;
        }
        for (Post p : lib.reviews) if (p.uid.equals(u.uid)) reviews++;
        String books = String.valueOf(lib.userBookLists.getOrDefault(u.uid, List.of()).size());
        return obj("uid", u.uid, "username", u.username, "nickname", u.nickname, "image", lib.avatar(u),
                "personalizedsignature", u.signature, "level", u.level, "experience", u.experience,
                "contributions", u.contributions, "reviewcount", String.valueOf(reviews), "utype", u.utype,
                "attentioncount", String.valueOf(attention), "fanscount", String.valueOf(fans),
                "bookscount", books, "booklistcount", books,
                "isattention", viewer != null && lib.follows(viewer, u.uid) ? "1" : "0");
    }

    private Map<String, Object> attention(JsonObject req, String action) {
        String uid = field(req, "uid"), ouid = field(req, "ouid");
        if (lib.user(uid) == null) return error("请先登录");
        if (lib.user(ouid) == null || uid.equals(ouid)) return error("用户不存在");
        boolean following = lib.follows(uid, ouid);
        if ("addattention".equals(action)) {
            if (following) return error("已经关注过了");
            lib.follows.add(new ArrayList<>(Arrays.asList(uid, ouid)));
        } else if ("delattention".equals(action)) {
            if (!following) return error("还没有关注");
            lib.follows.removeIf(f -> f.get(0).equals(uid) && f.get(1).equals(ouid));
        }
        return ok("isattention", lib.follows(uid, ouid) ? "1" : "0");
    }

    /** Whom ouid (or uid when ouid is absent) follows, or who follows them; isattention is as uid sees it. */
    private Map<String, Object> userList(JsonObject req, boolean following) {
        String uid = field(req, "uid");
        String target = field(req, "ouid").isEmpty() ? uid : field(req, "ouid");
        if (lib.user(target) == null) return error("用户不存在");
        List<Object> list = new ArrayList<>();
        for (List<String> f : lib.follows) {
            String other = following ? (f.get(0).equals(target) ? f.get(1) : null) : (f.get(1).equals(target) ? f.get(0) : null);
            User u = other == null ? null : lib.user(other);
            if (u == null) continue;
            list.add(obj("uid", u.uid, "nickname", u.nickname, "image", lib.avatar(u),
                    "personalizedsignature", u.signature, "isattention", lib.follows(uid, u.uid) ? "1" : "0"));
        }
        String page = field(req, "page");
        return ok("userlist", lib.page(list, page), "nextpage", lib.nextPage(list, page));
    }

    private Map<String, Object> bookList(JsonObject req) {
        if (lib.user(field(req, "uid")) == null) return error("用户不存在");
        List<Map<String, Object>> list = lib.userBookLists.getOrDefault(field(req, "uid"), new ArrayList<>());
        String page = field(req, "page");
        return ok("uid", field(req, "uid"), "booklist", lib.page(list, page), "nextpage", lib.nextPage(list, page));
    }

    /** bookinfo entries name their book by "id" (as the app adds them) or "bookid" (as it reads them back). */
    private Map<String, Object> editBookList(JsonObject req, boolean add) {
        if (lib.user(field(req, "uid")) == null) return error("请先登录");
        List<Map<String, Object>> list = lib.userBookLists.computeIfAbsent(field(req, "uid"), k -> new ArrayList<>());
        for (JsonElement e : array(req, "bookinfo")) {
            JsonObject item = e.getAsJsonObject();
            String bookid = field(item, "id").isEmpty() ? field(item, "bookid") : field(item, "id");
            list.removeIf(m -> bookid.equals(m.get("bookid")));
            if (add) list.add(obj("bookid", bookid, "title", field(item, "title"), "author", field(item, "author"),
                    "image", field(item, "image"), "type", field(item, "type")));
        }
        return ok();
    }

    /**
     * The account's shelf: synchronizebookshelflist merges the given
     * bookshelf entries into it (same bookid replaced), updatebookshelflist adds ("add") and removes
     * ("del") the app's server books by id. Each answers the shelf.
     */
    private Map<String, Object> shelf(JsonObject req, String action) {
        if (lib.user(field(req, "uid")) == null) return error("请先登录");
        List<Map<String, Object>> shelf = lib.shelves.computeIfAbsent(field(req, "uid"), k -> new ArrayList<>());
        if ("synchronizebookshelflist".equals(action)) {
            for (JsonElement e : array(req, "bookshelf")) {
                JsonObject item = e.getAsJsonObject();
                shelf.removeIf(m -> field(item, "bookid").equals(m.get("bookid")));
                Map<String, Object> entry = obj();
                for (String key : item.keySet()) entry.put(key, field(item, key));
                shelf.add(entry);
            }
        } else if ("updatebookshelflist".equals(action)) {
            for (JsonElement e : array(req, "del")) shelf.removeIf(m -> e.getAsString().equals(m.get("bookid")));
            for (JsonElement e : array(req, "add")) {
                Book b = ownBook(e.getAsString());
                if (b == null || shelf.stream().anyMatch(m -> b.bookid.equals(m.get("bookid")))) continue;
                shelf.add(obj("id", b.bookid, "bookid", b.bookid, "title", b.title, "author", b.author,
                        "image", Library.cover(b), "type", "2", "chapterid", "1", "chaptertitle", b.chapters.get(0).title,
                        "bookurl", "", "manualclassify", ""));
            }
        }
        return ok("bookshelf", shelf);
    }

    // ---- helpers

    private Book ownBook(String bookid) {
        return lib.book(bookid, "kuaiting");
    }

    private List<Object> storeBooks(List<Book> books) {
        List<Object> out = new ArrayList<>();
        for (Book b : books) out.add(lib.storeBook(b, "kuaiting"));
        return out;
    }

    private List<Object> posts(List<Post> posts) {
        List<Object> out = new ArrayList<>();
        for (Post p : posts) out.add(lib.post(p));
        return out;
    }

    static String field(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> m = obj("ret", "0", "msg", "");
        m.putAll(obj(keyValues));
        return m;
    }

    static Map<String, Object> error(String msg) {
        return obj("ret", "-1", "msg", msg);
    }
}
