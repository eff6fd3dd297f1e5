/*
 * Serves the outside sites' pages from the shared Library data: answer picks a handler first by
 * exact host (the cover searches and tieba.baidu.com), then by a word in the host, tested in the
 * order ikanshu/zwzx, sogou/sougou, baidu, qidian, biquge, luoqiu, and returns null when nothing
 * serves the page. Because of that order, tieba.baidu.com never reaches the baidu handler, and
 * m.qidian.com answers /ajax/top.ashx as a cover search but any other path only through the qidian
 * /category listing. Each handler filters lib.books for its source, pages the result with lib.page
 * and lib.pageTotal, and builds nested maps with obj, which json turns into text through a Gson
 * that does not HTML-escape. HTML answers are built by hand and pass text through esc, and the
 * links they give back start from the host that was asked.
 */
package com.drabelix.reader.server;

import static com.drabelix.reader.server.Library.obj;

import com.drabelix.reader.server.Library.Book;
import com.drabelix.reader.server.Library.Chapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The outside sites the app calls (part of the stand-in, see LocalServer), answered from the same
 * data as the app's server. A site is told by its host: the five cover-search hosts exactly as
 * ChangeCoverActivity names them, tieba.baidu.com, ktxx.ikanshu.cn; the book sources by a word in
 * the host (sogou/sougou, baidu, qidian, biquge, luoqiu, ikanshu/zwzx), so any host name the app
 * chooses for them works. Links in the answers point back at the host that was asked.
 * Book sources (GET, query parameters, JSON answers; page is "1", "2", ...):
 * <pre>
 * sougou  /search?keyword=K[&amp;author=A]&amp;page=N  {list:[SouGouBook], pageTotal}  (title or author contains K; author contains A)
 *         /dir?md=M                        {book:SouGouBook, chapter:[{cmd,name,url}]}  (M of any source of the book)
 *         /chapter?md=M&amp;cmd=C              {block: chapter text, url}
 *         /sources?md=M                    {list:[SouGouBook]}  one per source of that book, each with site, loc, md
 *         /channel?channel=channel_new|channel_recommend|channel_rank|channel_sub_category&amp;cid=X&amp;page=N
 *                                          {list:[SouGouBook], newlist:[SouGouNewBook] (channel_new), pageTotal}
 *         /category                        {category:[{cid,cname,count}]}
 * baidu   /channel?cateid=X&amp;page=N         {recommend,rank,cate:[BaiDuBook],cates:[{cateid,catename,firstnovel}]}
 *         /catalog?bookid=B                {data:{group:[{cid,href,text}],keyWords,total_wordsum}}
 *         /chapter?bookid=B&amp;cid=C          {data:{title,content}}
 *         (BaiDuBook: bookid,title,author,image,description,categoryname,status,totalviews)
 * qidian  /category?gender=1|0&amp;categoryid=X&amp;action=0|1&amp;word=MIN&amp;orderid=1|2|3|4&amp;page=N
 *                                          {list:[SouGouBook], pageTotal}  (-1 or absent = any; orderid 1 views, 2 update, 3 words, 4 stars)
 * biquge, luoqiu  /search?keyword=K        {list:[StoreBook with servertag]}
 *         /catalog?bookid=B                {list:[{chapterid,chaptertitile,url}]}
 *         /chapter?bookid=B&amp;chapterid=C    {title,content}
 * zwzx    /search?keyword=K&amp;page=N         {list:[ZWZXBook],pageTotal};  /book/B.html  the book as a web page
 * </pre>
 */
final class Sites {
    /** What a site answers: a content type and a body. */
    static final class Reply {
        final String type, body;

        Reply(String type, String body) {
            this.type = type;
            this.body = body;
        }
    }

    private final Library lib;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    Sites(Library lib) {
        this.lib = lib;
    }

    /** The answer of the site at host, or null when no site has that page. */
    Reply answer(String host, String path, Map<String, String> q) {
        String key = q.getOrDefault("key", "");
        switch (host) {
            case "m.qidian.com":
                if (path.startsWith("/ajax/top.ashx")) {
                    return json(obj("Data", obj("search_response", obj("books",
                            covers(key, b -> obj("coverurl", Library.cover(b), "bookname", b.title))))));
                }
                break;
            case "search.17k.com":
                return json(obj("viewList", covers(q.get("q"), b -> obj("coverImageUrl", "/" + b.bookid + ".png", "bookName", b.title))));
            case "m.zongheng.com":
                return new Reply("application/javascript; charset=utf-8", q.getOrDefault("callback", "jsonp2") + "("
                        + gson.toJson(obj("searchlist", obj("searchBooks",
                        covers(q.get("keywords"), b -> obj("coverUrl", "/" + b.bookid + ".png", "bookName", b.title))))) + ")");
            case "api.easou.com":
                return json(obj("items", covers(q.get("word"), b -> obj("imgUrl", Library.cover(b), "name", b.title))));
            case "api.zhuishushenqi.com":
                return json(obj("books", covers(q.get("query"), b -> obj("cover", "/agent/" + Library.cover(b), "title", b.title))));
            case "tieba.baidu.com":
                return tieba(q.getOrDefault("kw", ""));
            default:
        }
        String base = "http://" + host;
        if (host.contains("ikanshu") || host.contains("zwzx")) return zwzx(path, q);
        if (host.contains("sogou") || host.contains("sougou")) return sougou(base, path, q);
        if (host.contains("baidu")) return baidu(base, path, q);
        if (host.contains("qidian")) return "/category".equals(path) ? qidian(q) : null;
        if (host.contains("biquge")) return source("biquge", base, path, q);
        if (host.contains("luoqiu")) return source("luoqiu", base, path, q);
        return null;
    }

    // ---- cover search: every book of the data whose title contains the words

    private List<Object> covers(String title, Function<Book, Object> shape) {
        List<Object> out = new ArrayList<>();
        for (Book b : lib.books) if (title != null && !title.isEmpty() && b.title.contains(title)) out.add(shape.apply(b));
        return out;
    }

    // ---- sougou

    private Reply sougou(String base, String path, Map<String, String> q) {
        String page = q.getOrDefault("page", "1");
        switch (path) {
            case "/search": {
                String keyword = q.getOrDefault("keyword", ""), author = q.getOrDefault("author", "");
                List<Book> found = lib.books("sougou", b -> author.isEmpty() ? Library.matches(b, keyword, false) : b.author.contains(author));
                return json(obj("list", sougouBooks(lib.page(found, page), "sougou"), "pageTotal", lib.pageTotal(found)));
            }
            case "/dir": {
                Book b = lib.bookByMd(q.getOrDefault("md", ""));
                if (b == null) return null;
                List<Object> chapters = new ArrayList<>();
                for (int i = 0; i < b.chapters.size(); i++) {
                    chapters.add(obj("cmd", String.valueOf(i + 1), "name", b.chapters.get(i).title,
                            "url", base + "/chapter?md=" + q.get("md") + "&cmd=" + (i + 1)));
                }
                return json(obj("book", sougouBook(b, sourceOf(b, q.get("md"))), "chapter", chapters));
            }
            case "/chapter": {
                Book b = lib.bookByMd(q.getOrDefault("md", ""));
                Chapter c = b == null ? null : AppActions.chapterOf(b, q.get("cmd"));
                return c == null ? null : json(obj("block", c.text, "url", base + "/chapter?md=" + q.get("md") + "&cmd=" + q.get("cmd")));
            }
            case "/sources": {
                Book b = lib.bookByMd(q.getOrDefault("md", ""));
                if (b == null) return null;
                List<Object> list = new ArrayList<>();
                for (String source : b.sources) if (!"kuaiting".equals(source)) list.add(sougouBook(b, source));
                return json(obj("list", list));
            }
            case "/channel": {
                String channel = q.getOrDefault("channel", ""), cid = q.getOrDefault("cid", "");
                List<Book> list = lib.books("sougou", b -> !"channel_sub_category".equals(channel) || b.category.equals(cid));
                list.sort(Library.order("channel_new".equals(channel) ? "updatetime" : "channel_recommend".equals(channel) ? "star" : "totalviews"));
                List<Book> shown = lib.page(list, page);
                List<Object> newlist = new ArrayList<>();
                if ("channel_new".equals(channel)) for (Book b : shown) newlist.add(sougouNewBook(b));
                return json(obj("list", sougouBooks(shown, "sougou"), "newlist", newlist, "pageTotal", lib.pageTotal(list)));
            }
            case "/category": {
                List<Object> list = new ArrayList<>();
                for (Library.Category c : lib.categories) {
                    int n = lib.books("sougou", b -> b.category.equals(c.id)).size();
                    if (n > 0) list.add(obj("cid", c.id, "cname", c.name, "count", String.valueOf(n)));
                }
                return json(obj("category", list));
            }
            default:
                return null;
        }
    }

    private static String sourceOf(Book b, String md) {
        for (String s : b.sources) if (Library.md(b, s).equals(md)) return s;
        return "sougou";
    }

    private List<Object> sougouBooks(List<Book> books, String source) {
        List<Object> out = new ArrayList<>();
        for (Book b : books) out.add(sougouBook(b, source));
        return out;
    }

    /** A book as SouGouBook reads it; site and loc name the source that carries this copy. */
    private Map<String, Object> sougouBook(Book b, String source) {
        return obj("bookid", b.bookid, "bookname", b.title, "author", b.author, "authorid", Library.md5(b.author).substring(0, 8),
                "date", Library.date(b.updatetime), "desc", b.description, "picurl", Library.cover(b),
                "status", b.finishflag, "type", lib.categoryName(b.category),
                "chapter", b.chapters.get(b.chapters.size() - 1).title, "site", source,
                "loc", "http://www." + source + ".example/book/" + b.bookid, "md", Library.md(b, source),
                "nameMD5", Library.md5(b.title), "authorMD5", Library.md5(b.author));
    }

    private Map<String, Object> sougouNewBook(Book b) {
        String md = Library.md(b, "sougou");
        int last = b.chapters.size();
        return obj("bookId", b.bookid, "bookName", b.title, "info", b.description, "author", b.author,
                "type", lib.categoryName(b.category), "status", b.finishflag, "imageUrlExt", Library.cover(b),
                "updateTime", Library.date(b.updatetime),
                "newestChapter", obj("chapterName", b.chapters.get(last - 1).title, "chapterMd", String.valueOf(last)),
                "firstChapter", obj("chapterName", b.chapters.get(0).title, "chapterMd", "1"),
                "bookMd", md, "bookMD5", md, "nameMD5", Library.md5(b.title), "authorMD5", Library.md5(b.author));
    }

    // ---- baidu

    private Reply baidu(String base, String path, Map<String, String> q) {
        switch (path) {
            case "/channel": {
                String cateid = q.getOrDefault("cateid", "");
                List<Book> all = lib.books("baidu", b -> true);
                List<Object> cates = new ArrayList<>();
                for (Library.Category c : lib.categories) {
                    List<Book> in = lib.books("baidu", b -> b.category.equals(c.id));
                    if (!in.isEmpty()) cates.add(obj("cateid", c.id, "catename", c.name, "firstnovel", in.get(0).title));
                }
                List<Book> cate = lib.books("baidu", b -> cateid.isEmpty() || b.category.equals(cateid));
                all.sort(Library.order("star"));
                List<Object> recommend = baiduBooks(lib.page(all, "1"));
                all.sort(Library.order("totalviews"));
                return json(obj("recommend", recommend, "rank", baiduBooks(lib.page(all, "1")), "cates", cates,
                        "cate", baiduBooks(lib.page(cate, q.getOrDefault("page", "1")))));
            }
            case "/catalog": {
                Book b = lib.book(q.get("bookid"), "baidu");
                if (b == null) return null;
                List<Object> group = new ArrayList<>();
                for (int i = 0; i < b.chapters.size(); i++) {
                    group.add(obj("cid", String.valueOf(i + 1), "text", b.chapters.get(i).title,
                            "href", base + "/chapter?bookid=" + b.bookid + "&cid=" + (i + 1)));
                }
                return json(obj("data", obj("group", group, "keyWords", lib.categoryName(b.category) + " " + b.author,
                        "total_wordsum", String.valueOf(Library.wordtotal(b)))));
            }
            case "/chapter": {
                Book b = lib.book(q.get("bookid"), "baidu");
                Chapter c = b == null ? null : AppActions.chapterOf(b, q.get("cid"));
                return c == null ? null : json(obj("data", obj("title", c.title, "content", c.text)));
            }
            default:
                return null;
        }
    }

    private List<Object> baiduBooks(List<Book> books) {
        List<Object> out = new ArrayList<>();
        for (Book b : books) {
            out.add(obj("bookid", b.bookid, "title", b.title, "author", b.author, "image", Library.cover(b),
                    "description", b.description, "categoryname", lib.categoryName(b.category),
                    "status", Library.status(b), "totalviews", b.totalviews));
        }
        return out;
    }

    private Reply tieba(String kw) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + esc(kw) + "吧</title></head><body><h1>"
                + esc(kw) + "吧</h1><ul>");
        for (Library.Post t : lib.threads) {
            if (!kw.isEmpty() && (t.title.contains(kw) || t.text.contains(kw))) html.append("<li>").append(esc(t.title)).append("</li>");
        }
        return new Reply("text/html; charset=utf-8", html.append("</ul></body></html>").toString());
    }

    // ---- qidian category listing

    private Reply qidian(Map<String, String> q) {
        String gender = any(q.get("gender")), category = any(q.get("categoryid")), action = any(q.get("action")), word = any(q.get("word"));
        List<Book> list = lib.books("qidian", b -> (gender.isEmpty() || gender.equals(b.gender))
                && (category.isEmpty() || category.equals(b.category))
                && (action.isEmpty() || action.equals(b.finishflag))
                && (!word.matches("\\d+") || Library.wordtotal(b) >= Integer.parseInt(word)));
        String[] orders = {"totalviews", "updatetime", "wordtotal", "star"};
        String orderid = any(q.get("orderid"));
        list.sort(Library.order(orderid.matches("[1-4]") ? orders[Integer.parseInt(orderid) - 1] : "totalviews"));
        String page = q.getOrDefault("page", "1");
        return json(obj("list", sougouBooks(lib.page(list, page), "qidian"), "pageTotal", lib.pageTotal(list)));
    }

    /** A filter value: "-1" and absent mean any. */
    private static String any(String value) {
        return value == null || "-1".equals(value) ? "" : value;
    }

    // ---- biquge, luoqiu

    private Reply source(String source, String base, String path, Map<String, String> q) {
        if ("/search".equals(path)) {
            List<Object> list = new ArrayList<>();
            for (Book b : lib.books(source, b -> Library.matches(b, q.get("keyword"), false))) list.add(lib.storeBook(b, source));
            return json(obj("list", list));
        }
        Book b = lib.book(q.get("bookid"), source);
        if (b == null) return null;
        if ("/catalog".equals(path)) return json(obj("list", Library.catalog(b, base, false)));
        Chapter c = "/chapter".equals(path) ? AppActions.chapterOf(b, q.get("chapterid")) : null;
        return c == null ? null : json(obj("title", c.title, "content", c.text));
    }

    // ---- zwzx

    private Reply zwzx(String path, Map<String, String> q) {
        if ("/search".equals(path)) {
            List<Book> found = lib.books("zwzx", b -> Library.matches(b, q.get("keyword"), false));
            List<Object> list = new ArrayList<>();
            for (Book b : lib.page(found, q.getOrDefault("page", "1"))) {
                list.add(obj("bookid", b.bookid, "bookname", b.title, "authorname", b.author, "bookcover", Library.cover(b),
                        "introduction", b.description, "isend", Integer.parseInt(b.finishflag), "timespan", Library.date(b.updatetime)));
            }
            return json(obj("list", list, "pageTotal", lib.pageTotal(found)));
        }
        if (!path.startsWith("/book/") || !path.endsWith(".html")) return null;
        Book b = lib.book(path.substring(6, path.length() - 5), "zwzx");
        if (b == null) return null;
        // the page names its book in a .bookname element, found by the app's script through $
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + esc(b.title)
                + "</title><script>function $(s) { return document.querySelectorAll(s); }</script></head><body><h1 class=\"bookname\">"
                + esc(b.title) + "</h1><p>" + esc(b.author) + "</p><p>" + esc(b.description) + "</p>");
        for (Chapter c : b.chapters) html.append("<h2>").append(esc(c.title)).append("</h2><p>").append(esc(c.text).replace("\n", "<br>")).append("</p>");
        return new Reply("text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    private Reply json(Object body) {
        return new Reply("application/json; charset=utf-8", gson.toJson(body));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
