package com.drabelix.reader.server;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The local server's data (part of the stand-in for the app's server and the outside sites, see
 * LocalServer): the books, chapters, categories, ranks, users, reviews and forum threads read from
 * data.json beside this class, plus what users write while the server runs (accounts, follows,
 * threads, replies, reviews, book lists, votes, shelves), kept in memory only.
 */
final class Library {
    static final String API = "http://api.reader.example";
    static final String IMAGES = "http://img.reader.example";

    static final class Version { String vid, description, apk; }
    static final class Category { String id, name; }
    static final class Rank { String id, title, sort, finishflag; }
    static final class Chapter { String title, text; }
    static final class Book {
        String bookid, title, author, category, gender, finishflag, star, totalviews, description;
        long updatetime;
        int praises, eggs, mores;
        List<String> sources;
        List<Chapter> chapters;
    }
    static final class User { String uid, username, password, nickname, signature, level, experience, contributions, image, utype; }
    /** A forum thread, a reply or a book review. */
    static final class Post {
        String id, bookid, uid, title, text;
        long time;
        List<Post> replies = new ArrayList<>();
    }

    Version version;
    int pagesize;
    List<String> banned;
    List<Category> categories;
    List<Rank> ranks;
    List<Book> books;
    List<User> users;
    List<List<String>> follows;
    Map<String, List<String>> booklists;
    List<Post> reviews;
    List<Post> threads;

    // written by users while the server runs
    final Map<String, Set<String>> votes = new HashMap<>();
    final Map<String, List<Map<String, Object>>> userBookLists = new HashMap<>();
    final Map<String, List<Map<String, Object>>> shelves = new HashMap<>();
    /** Portraits sent with modifyuserinfo (base64 PNG), served under their image path. */
    final Map<String, byte[]> uploads = new HashMap<>();

    static Library load() {
        try (Reader in = new InputStreamReader(Library.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            Library lib = new Gson().fromJson(in, Library.class);
            for (Map.Entry<String, List<String>> e : lib.booklists.entrySet()) {
                List<Map<String, Object>> items = new ArrayList<>();
                for (String id : e.getValue()) items.add(lib.listItem(lib.book(id)));
                lib.userBookLists.put(e.getKey(), items);
            }
            return lib;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read data.json beside LocalServer", e);
        }
    }

    // ---- look-ups

    Book book(String id) {
        for (Book b : books) if (b.bookid.equals(id)) return b;
        return null;
    }

    /** The book with that id if the given source carries it, else null. */
    Book book(String id, String source) {
        Book b = book(id);
        return b != null && b.sources.contains(source) ? b : null;
    }

    /** The books that the given source (kuaiting = the app's own server, sougou, baidu, ...) carries. */
    List<Book> books(String source, Predicate<Book> filter) {
        List<Book> out = new ArrayList<>();
        for (Book b : books) if (b.sources.contains(source) && filter.test(b)) out.add(b);
        return out;
    }

    Book bookByMd(String md) {
        for (Book b : books) for (String s : b.sources) if (md(b, s).equals(md)) return b;
        return null;
    }

    User user(String uid) {
        for (User u : users) if (u.uid.equals(uid)) return u;
        return null;
    }

    User userByName(String username) {
        for (User u : users) if (u.username.equals(username)) return u;
        return null;
    }

    Post thread(String id) {
        for (Post p : threads) if (p.id.equals(id)) return p;
        return null;
    }

    String categoryName(String id) {
        for (Category c : categories) if (c.id.equals(id)) return c.name;
        return "";
    }

    boolean follows(String uid, String ouid) {
        for (List<String> f : follows) if (f.get(0).equals(uid) && f.get(1).equals(ouid)) return true;
        return false;
    }

    // ---- derived values

    static int wordtotal(Book b) {
        int n = 0;
        for (Chapter c : b.chapters) n += c.text.length();
        return n;
    }

    static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The id a foreign source gives a book. */
    static String md(Book b, String source) {
        return md5(source + ":" + b.bookid).substring(0, 16);
    }

    /** The finish state as text, as the app's server and Baidu give it. */
    static String status(Book b) {
        return "1".equals(b.finishflag) ? "已完结" : "连载中";
    }

    static String cover(Book b) {
        return IMAGES + "/cover/" + b.bookid + ".png";
    }

    /** A portrait as sent (an http URL, or base64 PNG, which is kept and served): its URL. */
    String upload(User u, String image) {
        if (image.startsWith("http")) return image;
        String path = "/avatar/upload-" + u.uid + "-" + uploads.size() + ".png";
        uploads.put(path, java.util.Base64.getDecoder().decode(image));
        return IMAGES + path;
    }

    String avatar(User u) {
        return u.image != null ? u.image : IMAGES + "/avatar/" + u.uid + ".png";
    }

    /** Book type codes of the shelf and book lists: 1 sougou, 2 the app's server, 100 biquge, 103 luoqiu. */
    static String type(String source) {
        switch (source) {
            case "sougou": return "1";
            case "biquge": return "100";
            case "luoqiu": return "103";
            default: return "2";
        }
    }

    // ---- JSON shapes shared by the app's server and the sites

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /** A book as the app's StoreBook reads it; the other sources send the finish state as text. */
    Map<String, Object> storeBook(Book b, String source) {
        int last = b.chapters.size() - 1;
        return obj("bookid", b.bookid, "title", b.title, "author", b.author, "description", b.description,
                "image", cover(b), "finishflag", "kuaiting".equals(source) ? b.finishflag : status(b),
                "categoryname", categoryName(b.category), "star", b.star, "totalviews", b.totalviews,
                "wordcount", String.valueOf(wordtotal(b)),
                "wordtotal", String.valueOf(wordtotal(b)), "lastupdate", date(b.updatetime),
                "md", "kuaiting".equals(source) ? null : md(b, source), "servertag", source,
                "status", status(b),
                "namemd5", md5(b.title), "authormd5", md5(b.author),
                "lastChapter", last < 0 ? null : obj("chapterid", String.valueOf(last + 1),
                        "chaptertitle", b.chapters.get(last).title, "cmd", String.valueOf(last + 1),
                        "name", b.chapters.get(last).title));
    }

    /**
     * A book's catalog as the app's server and the biquge/luoqiu sources give it (wordcount only
     * where asked), each chapter's url on base: base/chapter?bookid=B&amp;chapterid=C.
     */
    static List<Object> catalog(Book b, String base, boolean wordcount) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < b.chapters.size(); i++) {
            Chapter c = b.chapters.get(i);
            items.add(obj("chapterid", String.valueOf(i + 1), "chaptertitile", c.title,
                    "wordcount", wordcount ? String.valueOf(c.text.length()) : null,
                    "url", base + "/chapter?bookid=" + b.bookid + "&chapterid=" + (i + 1)));
        }
        return items;
    }

    /** A book-list entry (UserBookListItem) for one of the data's books. */
    Map<String, Object> listItem(Book b) {
        String source = b.sources.get(0);
        return obj("bookid", "sougou".equals(source) ? md(b, source) : b.bookid, "title", b.title,
                "author", b.author, "image", cover(b), "type", type(source));
    }

    /** The author block of a thread, reply or review. */
    Map<String, Object> author(String uid) {
        User u = user(uid);
        if (u == null) return obj("uid", uid, "nickname", "", "image", IMAGES + "/avatar/0.png", "level", "0");
        return obj("uid", u.uid, "nickname", u.nickname, "image", avatar(u), "level", u.level);
    }

    Map<String, Object> post(Post p) {
        boolean thread = p.bookid == null && p.title != null;
        return obj("disscussid", thread ? p.id : null, "id", p.id, "bookid", p.bookid,
                "title", p.title == null ? "" : p.title, "text", p.text, "createdtime", String.valueOf(p.time),
                "replycount", thread ? String.valueOf(p.replies.size()) : null, "author", author(p.uid));
    }

    /** The page ("1", "2", ...) of a list, with the next page's number, empty on the last page. */
    <T> List<T> page(List<T> all, String page) {
        int from = Math.min(all.size(), (pageNumber(page) - 1) * pagesize);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pagesize)));
    }

    String nextPage(List<?> all, String page) {
        int n = pageNumber(page);
        return n * pagesize < all.size() ? String.valueOf(n + 1) : "";
    }

    /** The page asked for; 1 when it is missing or not a number. */
    private static int pageNumber(String page) {
        try {
            return Math.max(1, Integer.parseInt(page));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    String pageTotal(List<?> all) {
        return String.valueOf(Math.max(1, (all.size() + pagesize - 1) / pagesize));
    }

    static Comparator<Book> order(String sort) {
        switch (sort == null ? "" : sort) {
            case "star": return Comparator.comparingInt((Book b) -> Integer.parseInt(b.star)).reversed();
            case "updatetime": return Comparator.comparingLong((Book b) -> b.updatetime).reversed();
            case "wordtotal": return Comparator.comparingInt(Library::wordtotal).reversed();
            default: return Comparator.comparingLong((Book b) -> Long.parseLong(b.totalviews)).reversed();
        }
    }

    static boolean matches(Book b, String keyword, boolean authorOnly) {
        if (keyword == null || keyword.isEmpty()) return false;
        return b.author.contains(keyword) || (!authorOnly && b.title.contains(keyword));
    }

    Set<String> voters(String kind, String bookid) {
        return votes.computeIfAbsent(kind + ":" + bookid, k -> new HashSet<>());
    }
}
