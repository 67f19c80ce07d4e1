/*
 * Stand-in for the learning-platform server: the enterprise directory (center server) and the
 * enterprise's own server in one process on 127.0.0.1. It loads data.xml (users, categories,
 * courses, exams...) into memory, checks passwords and sessions and builds every reply from the
 * data. Operations and their parameters: README.md beside this file.
 * Start: java stubserver.StubServer [data.xml] [port]; in a test: StubServer.start(port, dataXml).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer {
	/** One request: its parameters and session, and the reply being built. */
	static class Request {
		final Map<String, String> params = new HashMap<>();
		String base;
		Element user;
		int code = 0;
		boolean end = true;
		final Map<String, String> result = new LinkedHashMap<>();
		final StringBuilder items = new StringBuilder();
		/** Files of a multipart/form-data request, by part name. */
		final Map<String, byte[]> files = new HashMap<>();

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}
	}

	interface Operation {
		void run(Request r);
	}

	/** Operations that need no session. */
	static final Set<String> OPEN = Set.of("enterprise", "login", "smscode", "advert");
	/** Items per page of a list. */
	static final int PAGE = 10;
	/** Undone types and the data elements behind them. */
	static final String[][] UNDONE = { { "exam", "exam" }, { "survey", "survey" }, { "train_signin", "signin" } };

	final Document data;
	final File files;
	final HttpServer http;
	final ExecutorService executor = Executors.newCachedThreadPool();
	final Map<String, Operation> ops = new HashMap<>();
	/** sid to user name; a user's live sid is the one in current, older ones were taken over. */
	final Map<String, String> sessions = new HashMap<>();
	final Map<String, String> current = new HashMap<>();
	final Map<String, String> smsCodes = new HashMap<>();
	final Map<String, String> cers = new HashMap<>();
	final SecureRandom random = new SecureRandom();

	public static StubServer start(int port, File dataXml) throws Exception {
		return new StubServer(port, dataXml);
	}

	public static void main(String[] args) throws Exception {
		File dataXml = new File(args.length > 0 ? args[0] : "stubs/server/data.xml");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		start(port, dataXml);
		System.out.println("StubServer on http://127.0.0.1:" + port + " with " + dataXml);
	}

	StubServer(int port, File dataXml) throws Exception {
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataXml);
		files = new File(dataXml.getAbsoluteFile().getParentFile(), "files");
		ops.put("enterprise", this::enterprise);
		ops.put("login", this::login);
		ops.put("smscode", this::smscode);
		ops.put("advert", this::advert);
		ops.put("categories", this::categories);
		ops.put("myinfo", this::myinfo);
		ops.put("undone", this::undone);
		ops.put("homepage", this::homepage);
		ops.put("contents", this::contents);
		ops.put("mytrains", this::mytrains);
		ops.put("version", this::version);
		ops.put("groups", this::groups);
		ops.put("qacategories", this::qacategories);
		ops.put("questions", this::questions);
		ops.put("ask", this::ask);
		ops.put("question", this::question);
		ops.put("answers", this::answers);
		ops.put("answer", this::answer);
		ops.put("follow", this::follow);
		ops.put("likeanswer", this::likeanswer);
		ops.put("bestanswer", this::bestanswer);
		ops.put("uploadhead", this::uploadhead);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api/", this::api);
		http.createContext("/files/", this::file);
		http.setExecutor(executor);
		http.start();
	}

	public void stop() {
		http.stop(0);
		executor.shutdown();
	}

	// ---- HTTP ----

	void api(HttpExchange ex) throws IOException {
		Request r = new Request();
		String host = ex.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
		parse(ex.getRequestURI().getRawQuery(), r.params);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.contains("x-www-form-urlencoded"))
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.params);
		else if (type != null && type.contains("multipart/form-data"))
			multipart(ex.getRequestBody().readAllBytes(), type, r);
		String op = ex.getRequestURI().getPath().substring("/api/".length());
		Operation operation = ops.get(op);
		try {
			synchronized (this) {
				if (operation == null)
					r.code = 5;
				else if (OPEN.contains(op) || session(r))
					operation.run(r);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result");
		sb.append(attr("code", r.code)).append(attr("end", r.end ? 1 : 0));
		r.result.forEach((k, v) -> sb.append(attr(k, v)));
		sb.append('>').append(r.items).append("</result>");
		send(ex, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Serves the files beside data.xml, under files/. */
	void file(HttpExchange ex) throws IOException {
		String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), StandardCharsets.UTF_8);
		byte[] uploaded;
		synchronized (this) {
			uploaded = uploads.get(path);
		}
		if (uploaded != null) {
			String type = URLConnection.guessContentTypeFromName(path);
			send(ex, 200, type != null ? type : "application/octet-stream", uploaded);
			return;
		}
		File f = new File(files, path).getCanonicalFile();
		if (!f.toPath().startsWith(files.getCanonicalFile().toPath()) || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(f.getName());
		send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** Finds the request's user from its sid: -8 without sid, -4 when unknown or taken over. */
	boolean session(Request r) {
		String sid = r.p("sid");
		String name = sessions.get(sid);
		if (sid.isEmpty())
			r.code = -8;
		else if (name == null || !sid.equals(current.get(name)))
			r.code = -4;
		else
			r.user = find("user", "UserName", name);
		return r.code == 0;
	}

	// ---- Data helpers ----

	List<Element> all(String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = data.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	Element find(String tag, String attribute, String value) {
		for (Element e : all(tag))
			if (e.getAttribute(attribute).equals(value))
				return e;
		return null;
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(tag))
				list.add((Element) n);
		return list;
	}

	static boolean listed(String list, String value) {
		return Arrays.asList(list.split(",")).contains(value);
	}

	static String attr(String name, Object value) {
		String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("\n", "&#10;");
		return " " + name + "=\"" + v + "\"";
	}

	/** The element's public attributes (upper-case names); values starting with "/" made absolute. */
	static Map<String, String> pub(Element e, String base) {
		Map<String, String> map = new LinkedHashMap<>();
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.item(i).getNodeName(), value = attributes.item(i).getNodeValue();
			if (Character.isUpperCase(name.charAt(0)))
				map.put(name, value.startsWith("/") ? base + value : value);
		}
		return map;
	}

	static String attrs(Element e, String base) {
		StringBuilder sb = new StringBuilder();
		pub(e, base).forEach((k, v) -> sb.append(attr(k, v)));
		return sb.toString();
	}

	/** The exams, surveys or sign-ins (tag) meant for the user, not done by them and not expired. */
	List<Element> pending(String tag, String user) {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		List<Element> list = new ArrayList<>();
		for (Element e : all(tag)) {
			String users = e.getAttribute("users"), expire = e.getAttribute("ExpireDate") + e.getAttribute("Expiredate");
			boolean done = false;
			for (Element d : children(e, "done"))
				done |= d.getAttribute("user").equals(user);
			if ((users.equals("*") || listed(users, user)) && !done && (expire.isEmpty() || expire.compareTo(now) > 0))
				list.add(e);
		}
		return list;
	}

	/** The requested page (parameter page, from 1) of list; sets end, and code 4 for an empty list. */
	static List<Element> page(Request r, List<Element> list) {
		int page = Math.max(1, Integer.parseInt(r.p("page").isEmpty() ? "1" : r.p("page")));
		int from = Math.min(list.size(), (page - 1) * PAGE), to = Math.min(list.size(), page * PAGE);
		r.end = to == list.size();
		if (list.isEmpty())
			r.code = 4;
		return list.subList(from, to);
	}

	/** The element with the given ID among courses, news, exams, surveys, questions and trainings. */
	Element byId(String id) {
		for (String tag : new String[] { "course", "courseware", "news", "exam", "survey", "question", "train" }) {
			Element e = find(tag, "ID", id);
			if (e != null)
				return e;
		}
		return null;
	}

	/** The user's pending count for a type that undone counts (exam, survey, train_signin), else -1. */
	int pendingCount(Request r, String type) {
		for (String[] u : UNDONE)
			if (type.equals(u[0]))
				return pending(u[1], r.user.getAttribute("UserName")).size();
		return -1;
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	// ---- Operations ----

	/** S1: the enterprise's title, slogan, features and server URL. */
	void enterprise(Request r) {
		Element e = find("enterprise", "ID", r.p("eid"));
		if (e == null) {
			r.code = 4;
			return;
		}
		r.result.putAll(pub(e, r.base));
		r.result.put("ServerUrl", r.base);
	}

	/** S2: checks the password, opens a session (taking over an older one of the same user). */
	void login(Request r) {
		Element ent = find("enterprise", "ID", r.p("eid"));
		Element u = find("user", "UserName", r.p("user"));
		String name = r.p("user");
		if (ent == null)
			r.code = -8;
		else if (u == null || !u.getAttribute("password").equals(r.p("pwd")))
			r.code = -10;
		else if (u.getAttribute("disabled").equals("1"))
			r.code = -13;
		else if (!r.p("smscode").isEmpty() && !r.p("smscode").equals(smsCodes.get(name)))
			r.code = -5;
		else if (!r.p("cer").isEmpty() && cers.containsKey(name) && !r.p("cer").equals(cers.get(name)))
			r.code = -6;
		if (r.code != 0)
			return;
		smsCodes.remove(name);
		String cer = cers.computeIfAbsent(name, k -> token());
		String sid = token();
		sessions.put(sid, name);
		current.put(name, sid);
		String domain = ent.getAttribute("xmppdomain");
		String manager = "";
		for (Element m : all("user"))
			if (manager.isEmpty() && listed(m.getAttribute("roles"), "manager"))
				manager = m.getAttribute("UserName") + "@" + domain;
		r.result.put("SID", sid);
		r.result.put("UserId", u.getAttribute("ID"));
		r.result.put("UserName", name);
		r.result.put("RealUsername", name);
		r.result.put("Customer", ent.getAttribute("ID"));
		r.result.put("Cer", cer);
		r.result.put("Changepwd", u.getAttribute("changepwd").equals("1") ? "1" : "0");
		r.result.put("XMPPHostname", ent.getAttribute("xmpphost"));
		r.result.put("XMPPJid", name + "@" + domain);
		r.result.put("XMPPPwd", u.getAttribute("password"));
		r.result.put("XMPPManager", manager);
		for (Element a : all("advert"))
			r.items.append("<item").append(attr("Image", r.base + a.getAttribute("Image"))).append("/>");
	}

	/** Sends (here: prints) a fresh SMS code to the user's phone. */
	void smscode(Request r) {
		Element u = find("user", "UserName", r.p("user"));
		String phone = u == null ? "" : u.getAttribute("Mobilenumber");
		if (!r.p("eid").isEmpty() && find("enterprise", "ID", r.p("eid")) == null)
			r.code = -8;
		else if (u != null && phone.isEmpty())
			r.code = -28;
		else if (u == null || !phone.equals(r.p("phone")))
			r.code = -35;
		else {
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(r.p("user"), code);
			System.out.println("SMS to " + phone + " (" + r.p("type") + "): " + code);
		}
	}

	/** S9: the launch adverts. */
	void advert(Request r) {
		for (Element a : all("advert"))
			r.items.append("<item").append(attrs(a, r.base)).append("/>");
	}

	/** S10: the category tree as the user may see it, with undone counts. */
	void categories(Request r) {
		Element root = (Element) data.getElementsByTagName("categories").item(0);
		category(r, root);
	}

	void category(Request r, Element parent) {
		Set<String> roles = Set.of(r.user.getAttribute("roles").split(","));
		for (Element c : children(parent, "category")) {
			String need = c.getAttribute("roles");
			if (!need.isEmpty() && Arrays.stream(need.split(",")).noneMatch(roles::contains))
				continue;
			r.items.append("<item").append(attrs(c, r.base));
			int count = children(c, "category").size();
			if (count > 0 && !c.hasAttribute("FrontChildItemCount"))
				r.items.append(attr("FrontChildItemCount", count));
			int pending = pendingCount(r, c.getAttribute("Type"));
			if (pending >= 0)
				r.items.append(attr("Count", pending));
			r.items.append('>');
			category(r, c);
			r.items.append("</item>");
		}
	}

	/** S29: the user's profile, level bar and web pages. */
	void myinfo(Request r) {
		Element u = r.user;
		String[] levels = enterprise().getAttribute("levels").split(",");
		int value = Integer.parseInt(u.getAttribute("Value").isEmpty() ? "0" : u.getAttribute("Value"));
		int min = 0, next = value;
		for (String l : levels) {
			int level = Integer.parseInt(l.trim());
			if (level <= value)
				min = level;
			else if (next == value)
				next = level;
		}
		int positionCourses = 0;
		for (Element c : all("course"))
			positionCourses += listed(c.getAttribute("positions"), u.getAttribute("Position")) ? 1 : 0;
		Map<String, String> pub = pub(u, r.base);
		r.result.put("Uid", u.getAttribute("ID"));
		r.result.put("Tags", enterprise().getAttribute("ID") + "|" + u.getAttribute("Dep").replace(' ', '_'));
		for (String name : new String[] { "Headimage", "FullName", "Sex", "Position", "Dep", "Title", "Credit", "Integral" })
			r.result.put(name, pub.getOrDefault(name, ""));
		r.result.put("Value", String.valueOf(value));
		r.result.put("Nextvalue", String.valueOf(next));
		r.result.put("Currentminvalue", String.valueOf(min));
		r.result.put("PositionCourseCount", String.valueOf(positionCourses));
		r.result.put("DetailUrl", r.base + "/web/detail");
		r.result.put("RankUrl", r.base + "/web/rank");
		r.result.put("IntegralUrl", r.base + "/web/integral");
	}

	/** S31: per type (exam, survey, train_signin) the user's pending items. */
	void undone(Request r) {
		for (String[] u : UNDONE) {
			r.items.append("<item").append(attr("Type", u[0])).append('>');
			for (Element e : pending(u[1], r.user.getAttribute("UserName")))
				r.items.append("<item").append(attrs(e, r.base)).append("/>");
			r.items.append("</item>");
		}
	}

	/**
	 * S11: the home page sections (banner, grid, list), their entries an item's own attributes over
	 * those of the record it refers to (ref); grid entries of undone types count the user's pending.
	 */
	void homepage(Request r) {
		for (Element sec : all("section")) {
			r.items.append("<item").append(attrs(sec, r.base)).append('>');
			for (Element it : children(sec, "item")) {
				Element ref = byId(it.getAttribute("ref"));
				Map<String, String> a = ref == null ? new LinkedHashMap<>() : pub(ref, r.base);
				a.putAll(pub(it, r.base));
				int pending = pendingCount(r, a.getOrDefault("Flag", ""));
				if (pending >= 0)
					a.put("Count", String.valueOf(pending));
				r.items.append("<item");
				a.forEach((k, v) -> r.items.append(attr(k, v)));
				r.items.append("/>");
			}
			r.items.append("</item>");
		}
	}

	/**
	 * S12/S13: courses or news (type), of a category and its sub-categories (category, "all" or empty
	 * for every one), for the user's position (position=1), of a training (train), with a tag (tag),
	 * or one by id; ordered by order (new: Pubdate, hot: VC, rating: PV, newest first); paged.
	 */
	void contents(Request r) {
		Set<String> cats = new java.util.HashSet<>();
		String cat = r.p("category");
		Element train = find("train", "ID", r.p("train"));
		for (Element c : all("category"))
			for (Node n = c; n instanceof Element && !cat.isEmpty() && !cat.equals("all"); n = n.getParentNode())
				if (((Element) n).getAttribute("ID").equals(cat))
					cats.add(c.getAttribute("ID"));
		List<Element> list = new ArrayList<>();
		for (Element e : all(r.p("type"))) {
			boolean ok = cats.isEmpty() ? cat.isEmpty() || cat.equals("all") : cats.contains(e.getAttribute("category"));
			if (r.p("position").equals("1"))
				ok &= listed(e.getAttribute("positions"), r.user.getAttribute("Position"));
			if (!r.p("train").isEmpty())
				ok &= train != null && listed(train.getAttribute(r.p("type")), e.getAttribute("ID"));
			if (!r.p("tag").isEmpty())
				ok &= Arrays.asList(e.getAttribute("MarkID").split("\\|")).contains(r.p("tag"));
			if (!r.p("id").isEmpty())
				ok &= e.getAttribute("ID").equals(r.p("id"));
			if (ok)
				list.add(e);
		}
		String key = Map.of("new", "Pubdate", "hot", "VC", "rating", "PV").getOrDefault(r.p("order"), "");
		if (key.equals("Pubdate"))
			list.sort((a, b) -> b.getAttribute(key).compareTo(a.getAttribute(key)));
		else if (!key.isEmpty())
			list.sort((a, b) -> Integer.compare(number(b, key), number(a, key)));
		for (Element e : page(r, list))
			r.items.append("<item").append(attrs(e, r.base)).append("/>");
	}

	static int number(Element e, String name) {
		String v = e.getAttribute(name);
		return v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	/** S63: the trainings the user takes part in; State 0 ongoing, 1 not started, 2 ended. */
	void mytrains(Request r) {
		List<Element> list = new ArrayList<>();
		for (Element t : all("train"))
			if (listed(t.getAttribute("users"), r.user.getAttribute("UserName")))
				list.add(t);
		String today = today();
		for (Element t : page(r, list)) {
			String from = t.getAttribute("start"), to = t.getAttribute("end");
			int state = today.compareTo(from) < 0 ? 1 : today.compareTo(to) > 0 ? 2 : 0;
			r.items.append("<item").append(attrs(t, r.base)).append(attr("State", state))
					.append(attr("TrainTime", from + " ~ " + to))
					.append(attr("UserCount", t.getAttribute("users").split(",").length))
					.append(attr("IsClassTeacher", t.getAttribute("teacher").equals(r.user.getAttribute("UserName")) ? 1 : 0)).append("/>");
		}
	}

	/** S7: the app's newest version (VerCode, VerNode, DownUrl, ForceUpdate) when newer than version. */
	void version(Request r) {
		Element app = (Element) data.getElementsByTagName("app").item(0);
		if (number(app, "VerCode") > Integer.parseInt(r.p("version").isEmpty() ? "0" : r.p("version")))
			r.result.putAll(pub(app, r.base));
	}

	/** S57: the chat groups the user is in (mine=1), or those whose name contains key; paged. */
	void groups(Request r) {
		String me = r.user.getAttribute("UserName"), key = r.p("key").toLowerCase();
		List<Element> list = new ArrayList<>();
		for (Element g : all("group"))
			if (r.p("mine").equals("1") ? listed(g.getAttribute("users"), me) : g.getAttribute("Name").toLowerCase().contains(key))
				list.add(g);
		for (Element g : page(r, list))
			r.items.append("<item").append(attrs(g, r.base)).append(attr("UserCount", g.getAttribute("users").split(",").length))
					.append(attr("IsOccupant", listed(g.getAttribute("users"), me) ? 1 : 0)).append("/>");
	}

	/** The enterprise the users belong to (data.xml holds one). */
	Element enterprise() {
		return (Element) data.getElementsByTagName("enterprise").item(0);
	}

	String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
	}

	// ---- Questions and answers (S45-S53), avatar upload (S30) ----

	/** Uploaded files, served under /files/ by their name (up/...). */
	final Map<String, byte[]> uploads = new HashMap<>();

	/** The fields of a multipart/form-data body into params, its files (parts with a filename) into files. */
	static void multipart(byte[] body, String type, Request r) {
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0 || !part.endsWith("\r\n"))
				continue;
			String headers = part.substring(0, head), value = part.substring(head + 4, part.length() - 2);
			String name = headers.replaceAll("(?s).*[; ]name=\"([^\"]*)\".*", "$1");
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				r.files.put(name, bytes);
				r.params.put(name, headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
			} else
				r.params.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	/** Keeps the request's file of the part field; returns its path under /files, "" when none came. */
	String store(Request r, String field) {
		byte[] file = r.files.get(field);
		if (file == null || file.length == 0)
			return "";
		String name = r.p(field), ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
		String path = "up/" + token() + ext.toLowerCase();
		uploads.put(path, file);
		return "/files/" + path;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** S45: the Q&A categories. */
	void qacategories(Request r) {
		for (Element c : all("qacategory"))
			r.items.append("<item").append(attrs(c, r.base)).append("/>");
	}

	/** A question as the user sees it: asker, category, answer count, resolved, followed by the user. */
	Map<String, String> questionOf(Request r, Element q) {
		Element asker = find("user", "UserName", q.getAttribute("user"));
		Element cat = find("qacategory", "ID", q.getAttribute("category"));
		List<Element> answers = children(q, "answer");
		Map<String, String> m = pub(q, r.base);
		m.put("Flag", "qa");
		m.put("Qcategoryid", q.getAttribute("category"));
		m.put("Qcategorytitle", cat == null ? "" : cat.getAttribute("Title"));
		m.put("Trainid", q.getAttribute("train"));
		m.put("Questioner_username", q.getAttribute("user"));
		m.put("Questioner_fullname", asker == null ? "" : asker.getAttribute("FullName"));
		m.put("Questioner_icon", asker == null ? "" : pub(asker, r.base).getOrDefault("Headimage", ""));
		m.put("Answercount", String.valueOf(answers.size()));
		m.put("Isresolved", answers.stream().anyMatch(a -> a.getAttribute("best").equals("1")) ? "1" : "0");
		m.put("Attention", listed(q.getAttribute("followers"), r.user.getAttribute("UserName")) ? "1" : "0");
		return m;
	}

	/**
	 * S46: questions, newest first, of a scope: new (all, or of a category), mine (asked by the user),
	 * answered (answered by the user), followed (followed by the user); of a training (train) or
	 * outside trainings; paged.
	 */
	void questions(Request r) {
		String me = r.user.getAttribute("UserName"), scope = r.p("scope");
		List<Element> list = new ArrayList<>();
		for (Element q : all("question")) {
			boolean ok = q.getAttribute("train").equals(r.p("train"));
			if (!r.p("category").isEmpty())
				ok &= q.getAttribute("category").equals(r.p("category"));
			if (scope.equals("mine"))
				ok &= q.getAttribute("user").equals(me);
			else if (scope.equals("answered"))
				ok &= children(q, "answer").stream().anyMatch(a -> a.getAttribute("user").equals(me));
			else if (scope.equals("followed"))
				ok &= listed(q.getAttribute("followers"), me);
			if (ok)
				list.add(q);
		}
		list.sort((a, b) -> b.getAttribute("Pubdate").compareTo(a.getAttribute("Pubdate")));
		for (Element q : page(r, list)) {
			r.items.append("<item");
			questionOf(r, q).forEach((k, v) -> r.items.append(attr(k, v)));
			r.items.append("/>");
		}
	}

	/**
	 * S47: a new question of a category (or of a training: train) with a reward taken from the asker's
	 * points, anonymous or not, experts asked (ids), a photo (part image). -8: no text, no known
	 * category outside a training, or a reward above the asker's points.
	 */
	void ask(Request r) {
		int reward = r.p("reward").isEmpty() ? 0 : Integer.parseInt(r.p("reward"));
		int points = number(r.user, "Integral");
		boolean inTrain = !r.p("train").isEmpty();
		if (r.p("question").isBlank() || reward < 0 || reward > points
				|| (!inTrain && find("qacategory", "ID", r.p("category")) == null)) {
			r.code = -8;
			return;
		}
		r.user.setAttribute("Integral", String.valueOf(points - reward));
		Element q = data.createElement("question");
		q.setAttribute("ID", "q" + token());
		q.setAttribute("Question", r.p("question").trim());
		q.setAttribute("category", inTrain ? "" : r.p("category"));
		q.setAttribute("train", r.p("train"));
		q.setAttribute("user", r.user.getAttribute("UserName"));
		q.setAttribute("experts", r.p("experts"));
		q.setAttribute("Value", String.valueOf(reward));
		q.setAttribute("Isanonymity", r.p("anonymous").equals("1") ? "1" : "0");
		q.setAttribute("Pubdate", now());
		q.setAttribute("PV", "0");
		String photo = store(r, "image");
		q.setAttribute("Pic_url", photo);
		q.setAttribute("Thumburl", photo);
		Element parent = (Element) data.getElementsByTagName("questions").item(0);
		if (parent == null)
			parent = (Element) data.getDocumentElement().appendChild(data.createElement("questions"));
		parent.appendChild(q);
		r.result.put("ID", q.getAttribute("ID"));
	}

	/** S48: one question (id) as the attributes of the result; 4 when there is none. */
	void question(Request r) {
		Element q = find("question", "ID", r.p("id"));
		if (q == null) {
			r.code = 4;
			return;
		}
		r.result.putAll(questionOf(r, q));
	}

	/**
	 * S49: the answers of a question (id): the best one first on page 1 (Answerflag 1), then the others
	 * oldest first, paged; Count is the number of the others. Likes (PV, Isliked) count the likers.
	 */
	void answers(Request r) {
		Element q = find("question", "ID", r.p("id"));
		if (q == null) {
			r.code = 4;
			return;
		}
		String me = r.user.getAttribute("UserName");
		List<Element> others = new ArrayList<>();
		Element best = null;
		for (Element a : children(q, "answer"))
			if (a.getAttribute("best").equals("1"))
				best = a;
			else
				others.add(a);
		r.result.put("Count", String.valueOf(others.size()));
		List<Element> shown = new ArrayList<>(page(r, others));
		if (best != null && (r.p("page").isEmpty() || r.p("page").equals("1"))) {
			shown.add(0, best);
			r.code = 0;
		}
		for (Element a : shown) {
			boolean anonymous = a.getAttribute("anonymous").equals("1");
			Element u = anonymous ? null : find("user", "UserName", a.getAttribute("user"));
			String likers = a.getAttribute("likers");
			r.items.append("<item").append(attrs(a, r.base)).append(attr("Answerflag", a == best ? 1 : 0))
					.append(attr("Answerer_username", u == null ? "" : u.getAttribute("UserName")))
					.append(attr("Answerer_fullname", u == null ? "" : u.getAttribute("FullName")))
					.append(attr("Answerer_icon", u == null ? "" : pub(u, r.base).getOrDefault("Headimage", "")))
					.append(attr("IsInternalLecturer", u != null && listed(u.getAttribute("roles"), "lecturer") ? 1 : 0))
					.append(attr("PV", likers.isEmpty() ? 0 : likers.split(",").length))
					.append(attr("Isliked", listed(likers, me) ? 1 : 0)).append("/>");
		}
	}

	/** S50: the user's answer (answer) to a question (id), anonymous or not, with a photo (part image). */
	void answer(Request r) {
		Element q = find("question", "ID", r.p("id"));
		if (q == null)
			r.code = 4;
		else if (r.p("answer").isBlank())
			r.code = -8;
		else {
			Element a = data.createElement("answer");
			a.setAttribute("ID", "a" + token());
			a.setAttribute("Answer", r.p("answer").trim());
			a.setAttribute("user", r.user.getAttribute("UserName"));
			a.setAttribute("anonymous", r.p("anonymous").equals("1") ? "1" : "0");
			a.setAttribute("Pubdate", now());
			String photo = store(r, "image");
			a.setAttribute("Pic_url", photo);
			a.setAttribute("Thumburl", photo);
			q.appendChild(a);
		}
	}

	/** S51: follows the question (id), or stops following it; Attention is the new state. */
	void follow(Request r) {
		Element q = find("question", "ID", r.p("id"));
		if (q == null) {
			r.code = 4;
			return;
		}
		String me = r.user.getAttribute("UserName");
		List<String> followers = new ArrayList<>(Arrays.asList(q.getAttribute("followers").split(",")));
		followers.remove("");
		boolean follows = !followers.remove(me);
		if (follows)
			followers.add(me);
		q.setAttribute("followers", String.join(",", followers));
		r.result.put("Attention", follows ? "1" : "0");
	}

	/** The answer (answer) of the question (id), or null with code 4. */
	Element answerOf(Request r) {
		Element q = find("question", "ID", r.p("id"));
		for (Element a : q == null ? List.<Element>of() : children(q, "answer"))
			if (a.getAttribute("ID").equals(r.p("answer")))
				return a;
		r.code = 4;
		return null;
	}

	/** S52: the user likes an answer, once (-14 after that); PV is its new like count. */
	void likeanswer(Request r) {
		Element a = answerOf(r);
		if (a == null)
			return;
		String me = r.user.getAttribute("UserName"), likers = a.getAttribute("likers");
		if (listed(likers, me))
			r.code = -14;
		else
			a.setAttribute("likers", likers.isEmpty() ? me : likers + "," + me);
		r.result.put("PV", String.valueOf(a.getAttribute("likers").split(",").length));
	}

	/**
	 * S53: the asker picks the best answer, once: -17 for anyone else, -7 when one was picked. The
	 * answerer gets the question's reward.
	 */
	void bestanswer(Request r) {
		Element a = answerOf(r);
		if (a == null)
			return;
		Element q = (Element) a.getParentNode();
		if (!q.getAttribute("user").equals(r.user.getAttribute("UserName")))
			r.code = -17;
		else if (children(q, "answer").stream().anyMatch(b -> b.getAttribute("best").equals("1")))
			r.code = -7;
		else {
			a.setAttribute("best", "1");
			Element answerer = find("user", "UserName", a.getAttribute("user"));
			if (answerer != null)
				answerer.setAttribute("Integral", String.valueOf(number(answerer, "Integral") + number(q, "Value")));
		}
	}

	/** S30: the user's new head image (part image); Headimage is its URL. */
	void uploadhead(Request r) {
		String path = store(r, "image");
		if (path.isEmpty()) {
			r.code = -8;
			return;
		}
		r.user.setAttribute("Headimage", path);
		r.result.put("Headimage", r.base + path);
	}
}
