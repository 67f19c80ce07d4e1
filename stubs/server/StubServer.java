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
	static final Set<String> OPEN = Set.of("enterprise", "login", "smscode", "advert", "findpwd", "resetpwd");
	/**
	 * Files go out in chunks of CHUNK bytes at about RATE bytes a second, as over a mobile network,
	 * so that a client's download progress, pause and resume can be seen.
	 */
	static final int CHUNK = 16384, RATE = 256 * 1024;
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
		ops.put("exams", this::exams);
		ops.put("examstart", this::examstart);
		ops.put("examcommit", this::examcommit);
		ops.put("examview", this::examview);
		ops.put("exercises", this::exercises);
		ops.put("exercise", this::exercise);
		ops.put("shake", this::shake);
		ops.put("records", this::records);
		ops.put("report", this::report);
		ops.put("course", this::course);
		ops.put("like", this::like);
		ops.put("star", this::star);
		ops.put("favorites", this::favorites);
		ops.put("favorite", this::favorite);
		ops.put("comments", this::comments);
		ops.put("comment", this::comment);
		ops.put("commentlike", this::commentlike);
		ops.put("replies", this::replies);
		ops.put("reply", this::reply);
		ops.put("wetool", this::wetool);
		ops.put("search", this::search);
		ops.put("contacts", this::contacts);
		ops.put("contact", this::contact);
		ops.put("members", this::members);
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
		ops.put("trainapplies", this::trainapplies);
		ops.put("trainapply", this::trainapply);
		ops.put("train", this::train);
		ops.put("vacate", this::vacate);
		ops.put("signins", this::signins);
		ops.put("signin", this::signin);
		ops.put("signform", this::signform);
		ops.put("signremind", this::signremind);
		ops.put("audits", this::audits);
		ops.put("audit", this::audit);
		ops.put("auditprocess", this::auditprocess);
		ops.put("group", this::group);
		ops.put("groupcreate", this::groupcreate);
		ops.put("groupjoin", this::groupjoin);
		ops.put("groupapply", this::groupapply);
		ops.put("groupaccept", this::groupaccept);
		ops.put("grouprefuse", this::grouprefuse);
		ops.put("groupinvite", this::groupinvite);
		ops.put("groupkick", this::groupkick);
		ops.put("groupexit", this::groupexit);
		ops.put("groupdisband", this::groupdisband);
		ops.put("groupadmin", this::groupadmin);
		ops.put("groupedit", this::groupedit);
		ops.put("findpwd", this::findpwd);
		ops.put("resetpwd", this::resetpwd);
		ops.put("changepwd", this::changepwd);
		ops.put("newcontent", this::newcontent);
		ops.put("tasks", this::tasks);
		ops.put("statistics", this::statistics);
		ops.put("mystatistics", this::mystatistics);
		ops.put("feedback", this::feedback);
		ops.put("groupicon", this::groupicon);
		ops.put("chatpicture", this::chatpicture);
		ops.put("surveys", this::surveys);
		ops.put("survey", this::survey);
		ops.put("surveycommit", this::surveycommit);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api/", this::api);
		http.createContext("/files/", this::file);
		http.createContext("/web/examrank", this::examrank);
		http.createContext("/web/survey/", this::surveyResults);
		http.createContext("/web/", this::web);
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

	/** Serves the files beside data.xml, under files/; a "Range: bytes=N-" request gets the rest from N. */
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
		byte[] body = Files.readAllBytes(f.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
		if (from > 0 && from < body.length)
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		else
			from = 0;
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
		try (OutputStream out = ex.getResponseBody()) {
			for (int at = from; at < body.length; at += CHUNK) {
				if (at > from)
					pause(CHUNK * 1000L / RATE);
				out.write(body, at, Math.min(CHUNK, body.length - at));
				out.flush();
			}
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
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

	/** The enterprise's title, slogan, features and server URL. */
	void enterprise(Request r) {
		Element e = find("enterprise", "ID", r.p("eid"));
		if (e == null) {
			r.code = 4;
			return;
		}
		r.result.putAll(pub(e, r.base));
		r.result.put("ServerUrl", r.base);
	}

	/** Checks the password, opens a session (taking over an older one of the same user). */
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
		r.result.put("XMPPPwd", u.hasAttribute("xmpppwd") ? u.getAttribute("xmpppwd") : u.getAttribute("password"));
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

	/** The launch adverts. */
	void advert(Request r) {
		for (Element a : all("advert"))
			r.items.append("<item").append(attrs(a, r.base)).append("/>");
	}

	/** The category tree as the user may see it, with undone counts. */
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

	/** The user's profile, level bar and web pages. */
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

	/** Per type (exam, survey, train_signin) the user's pending items. */
	void undone(Request r) {
		for (String[] u : UNDONE) {
			r.items.append("<item").append(attr("Type", u[0])).append('>');
			for (Element e : pending(u[1], r.user.getAttribute("UserName")))
				r.items.append("<item").append(attrs(e, r.base)).append("/>");
			r.items.append("</item>");
		}
	}

	/**
	 * The home page sections (banner, grid, list), their entries an item's own attributes over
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
	 * Courses or news (type), of a category and its sub-categories (category, "all" or empty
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
		if (!r.p("id").isEmpty() && !list.isEmpty() && !mayOpen(list.get(0), r)) {
			r.code = -17;
			return;
		}
		for (Element e : page(r, list))
			r.items.append("<item").append(attrs(e, r.base)).append("/>");
	}

	/** False for a record, or a courseware of a course, whose users do not list the request's user. */
	static boolean mayOpen(Element e, Request r) {
		for (Node n = e; n instanceof Element; n = n.getParentNode()) {
			String users = ((Element) n).getAttribute("users");
			if ((n == e || n.getNodeName().equals("course")) && !users.isEmpty() && !listed(users, r.user.getAttribute("UserName")))
				return false;
		}
		return true;
	}

	static int number(Element e, String name) {
		String v = e.getAttribute(name);
		return v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	/** The trainings the user takes part in; State 0 ongoing, 1 not started, 2 ended. */
	void mytrains(Request r) {
		List<Element> list = new ArrayList<>();
		for (Element t : all("train"))
			if (listed(t.getAttribute("users"), r.user.getAttribute("UserName")))
				list.add(t);
		for (Element t : page(r, list))
			appendItem(r, trainMap(r, t));
	}

	/** The app's newest version (VerCode, VerNode, DownUrl, ForceUpdate) when newer than version. */
	void version(Request r) {
		Element app = (Element) data.getElementsByTagName("app").item(0);
		if (number(app, "VerCode") > Integer.parseInt(r.p("version").isEmpty() ? "0" : r.p("version")))
			r.result.putAll(pub(app, r.base));
	}

	/** The chat groups the user is in (mine=1), or those whose name contains key; paged. */
	void groups(Request r) {
		String me = r.user.getAttribute("UserName"), key = r.p("key").toLowerCase();
		List<Element> list = new ArrayList<>();
		for (Element g : all("group"))
			if (r.p("mine").equals("1") ? listed(g.getAttribute("users"), me) : g.getAttribute("Name").toLowerCase().contains(key))
				list.add(g);
		for (Element g : page(r, list))
			r.items.append("<item").append(attrs(g, r.base)).append(attr("UserCount", g.getAttribute("users").split(",").length))
					.append(attr("IsOccupant", occupant(g, me))).append("/>");
	}

	/** The enterprise the users belong to (data.xml holds one). */
	Element enterprise() {
		return (Element) data.getElementsByTagName("enterprise").item(0);
	}

	String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
	}

	// ---- Exams and exercises and the exam rank page ----

	static boolean meantFor(Element e, String user) {
		return e.getAttribute("users").equals("*") || listed(e.getAttribute("users"), user);
	}

	/** The user's committed attempts of an exam: score, attempts, time and the answers given. */
	static Element doneBy(Element exam, String user) {
		for (Element d : children(exam, "done"))
			if (d.getAttribute("user").equals(user))
				return d;
		return null;
	}

	/** The users who committed an exam, best score first. */
	static List<Element> ranking(Element exam) {
		List<Element> list = children(exam, "done");
		list.sort((a, b) -> Integer.compare(number(b, "score"), number(a, "score")));
		return list;
	}

	/** The exam or exercise (tag) named by id: -17 when not meant for the user, 4 when unknown. */
	Element meant(Request r, String tag) {
		Element e = find(tag, "ID", r.p("id"));
		if (e == null)
			r.code = 4;
		else if (!meantFor(e, r.user.getAttribute("UserName")))
			r.code = -17;
		return r.code == 0 ? e : null;
	}

	/**
	 * The exams meant for the user, committed by them (completed=1) or not (completed=0) or
	 * both (completed empty), of a training (train), or the one exam id; paged. Each with the user's score, attempts and
	 * whether they may take it (EnableExam 0) or are done with it (1: passed or no attempt left).
	 */
	void exams(Request r) {
		String me = r.user.getAttribute("UserName");
		List<Element> list = new ArrayList<>();
		if (!r.p("id").isEmpty()) {
			Element e = meant(r, "exam");
			if (e == null)
				return;
			list.add(e);
		} else
			for (Element e : all("exam"))
				if (meantFor(e, me) && (r.p("completed").isEmpty() || (doneBy(e, me) != null) == r.p("completed").equals("1"))
						&& (r.p("train").isEmpty() || e.getAttribute("train").equals(r.p("train"))))
					list.add(e);
		int users = all("user").size();
		for (Element e : page(r, list)) {
			Element done = doneBy(e, me);
			int full = 0, attempts = done == null ? 0 : Math.max(1, number(done, "attempts"));
			for (Element q : children(e, "quiz"))
				full += number(q, "score");
			int score = done == null ? 0 : number(done, "score");
			boolean open = attempts < number(e, "TotalNumber") && (done == null || score < number(e, "Passmark"));
			int committed = children(e, "done").size();
			r.items.append("<item").append(attrs(e, r.base))
					.append(attr("Times", e.getAttribute("start") + " ~ " + e.getAttribute("ExpireDate")))
					.append(attr("Questioncount", children(e, "quiz").size())).append(attr("Fullmark", full))
					.append(attr("IsCompleted", done == null ? 0 : 1)).append(attr("Testscores", score))
					.append(attr("Completetime", done == null ? "" : done.getAttribute("time")))
					.append(attr("CurrNumber", attempts)).append(attr("EnableExam", open ? 0 : 1))
					.append(attr("Usercompletecount", committed))
					.append(attr("Uncompletecount", (e.getAttribute("users").equals("*") ? users : e.getAttribute("users").split(",").length) - committed))
					.append(attr("Ranking", done == null ? 0 : ranking(e).indexOf(done) + 1))
					.append(attr("Rankurl", r.base + "/web/examrank?id=" + e.getAttribute("ID"))).append("/>");
		}
	}

	/**
	 * The questions of an exam or exercise: ID, Type, Question and their options
	 * as children; with key also RightAnswer (option letters, or the text) and Description; with
	 * the user's attempt (done) MyAnswer and Wrong.
	 */
	void quizzes(Request r, Element set, boolean key, Element done) {
		for (Element q : children(set, "quiz")) {
			r.items.append("<item").append(attrs(q, r.base));
			if (key)
				r.items.append(attr("RightAnswer", q.getAttribute("key"))).append(attr("Description", q.getAttribute("note")));
			if (done != null) {
				String mine = "";
				for (Element a : children(done, "answer"))
					if (a.getAttribute("q").equals(q.getAttribute("ID")))
						mine = a.getAttribute("value");
				r.items.append(attr("MyAnswer", mine)).append(attr("Wrong", right(q, mine) ? 0 : 1));
			}
			r.items.append('>');
			for (Element o : children(q, "choice"))
				r.items.append("<item").append(attrs(o, r.base)).append("/>");
			r.items.append("</item>");
		}
	}

	/** Choice and fill-in answers are marked against the key; free text (type 5) is not marked. */
	static boolean right(Element quiz, String answer) {
		return !quiz.getAttribute("Type").equals("5") && answer.trim().equals(quiz.getAttribute("key"));
	}

	/** The exam's questions without the key: -30 before start, -31 after ExpireDate, 4 none. */
	void examstart(Request r) {
		Element e = meant(r, "exam");
		if (e == null)
			return;
		String now = now(), expire = e.getAttribute("ExpireDate");
		if (e.getAttribute("start").compareTo(now) > 0)
			r.code = -30;
		else if (!expire.isEmpty() && expire.compareTo(now) < 0)
			r.code = -31;
		else if (children(e, "quiz").isEmpty())
			r.code = 4;
		else {
			r.result.put("Duration", e.getAttribute("Duration"));
			quizzes(r, e, false, null);
		}
	}

	/**
	 * Commits the answers (answer_<question id>): marks them against the key, keeps the
	 * latest score, the answers and the number of attempts; the exam then no longer counts as
	 * undone for the user.
	 */
	void examcommit(Request r) {
		Element e = meant(r, "exam");
		if (e == null)
			return;
		String me = r.user.getAttribute("UserName");
		Element done = doneBy(e, me);
		if (done == null) {
			done = data.createElement("done");
			done.setAttribute("user", me);
			e.appendChild(done);
		}
		int attempts = done.hasAttribute("attempts") ? number(done, "attempts") + 1 : 1, score = 0;
		while (done.getFirstChild() != null)
			done.removeChild(done.getFirstChild());
		for (Element q : children(e, "quiz")) {
			Element a = data.createElement("answer");
			a.setAttribute("q", q.getAttribute("ID"));
			a.setAttribute("value", r.p("answer_" + q.getAttribute("ID")));
			done.appendChild(a);
			score += right(q, a.getAttribute("value")) ? number(q, "score") : 0;
		}
		done.setAttribute("score", String.valueOf(score));
		done.setAttribute("attempts", String.valueOf(attempts));
		done.setAttribute("time", now());
		r.result.put("Testscores", String.valueOf(score));
	}

	/**
	 * The questions with the key and the user's last answers: -38 when the exam shows no
	 * answers (ViewAnswer not 1) or not yet (viewafter in the future), 4 before a commit.
	 */
	void examview(Request r) {
		Element e = meant(r, "exam");
		if (e == null)
			return;
		Element done = doneBy(e, r.user.getAttribute("UserName"));
		if (!e.getAttribute("ViewAnswer").equals("1") || e.getAttribute("viewafter").compareTo(now()) > 0)
			r.code = -38;
		else if (done == null)
			r.code = 4;
		else
			quizzes(r, e, true, done);
	}

	/** The exercises meant for the user, of a training (train), or the one exercise id; paged. */
	void exercises(Request r) {
		List<Element> list = new ArrayList<>();
		if (!r.p("id").isEmpty()) {
			Element x = meant(r, "exercise");
			if (x == null)
				return;
			list.add(x);
		} else
			for (Element x : all("exercise"))
				if (meantFor(x, r.user.getAttribute("UserName")) && (r.p("train").isEmpty() || x.getAttribute("train").equals(r.p("train"))))
					list.add(x);
		for (Element x : page(r, list))
			r.items.append("<item").append(attrs(x, r.base)).append(attr("TrainID", x.getAttribute("train")))
					.append(attr("Questioncount", children(x, "quiz").size())).append("/>");
	}

	/** The exercise's questions with their right answers and explanations (4: none). */
	void exercise(Request r) {
		Element x = meant(r, "exercise");
		if (x != null && children(x, "quiz").isEmpty())
			r.code = 4;
		else if (x != null)
			quizzes(r, x, true, null);
	}

	/** The ranking of an exam (id): the users who committed it, best score first. */
	void examrank(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), q);
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Ranking</title></head><body>");
		synchronized (this) {
			Element e = find("exam", "ID", q.getOrDefault("id", ""));
			if (e == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			sb.append("<h1>").append(e.getAttribute("Title").replace("<", "&lt;")).append("</h1><ol>");
			for (Element d : ranking(e)) {
				Element u = find("user", "UserName", d.getAttribute("user"));
				String name = u == null ? d.getAttribute("user") : u.getAttribute("FullName");
				sb.append("<li>").append(name.replace("<", "&lt;")).append(" ").append(number(d, "score")).append("</li>");
			}
		}
		sb.append("</ol></body></html>");
		send(ex, 200, "text/html; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- Shake, learning records and reports, web pages ----

	/** One user's study of one courseware: seconds, the highest progress (%), when and on which day. */
	static class Study {
		String ware, course, day;
		int seconds, progress;
		long at;
	}

	/** User name to the courses already drawn by shakes since the last full round. */
	final Map<String, Set<String>> shaken = new HashMap<>();
	/** User name to their studies, by courseware id. */
	final Map<String, Map<String, Study>> studies = new HashMap<>();
	static final int SHAKE_COUNT = 3;

	/** Up to three courses drawn at random among those this user's shakes have not drawn yet. */
	void shake(Request r) {
		Set<String> seen = shaken.computeIfAbsent(r.user.getAttribute("UserName"), k -> new java.util.HashSet<>());
		List<Element> left = new ArrayList<>();
		for (Element c : all("course"))
			if (!seen.contains(c.getAttribute("ID")))
				left.add(c);
		if (left.isEmpty()) {
			seen.clear();
			left = all("course");
		}
		java.util.Collections.shuffle(left, random);
		for (Element c : page(r, left.subList(0, Math.min(SHAKE_COUNT, left.size())))) {
			seen.add(c.getAttribute("ID"));
			r.items.append("<item").append(attrs(c, r.base)).append("/>");
		}
		r.end = true;
	}

	/** The user's courses with studies, newest first: Pubdate the last study day, seconds and progress. */
	List<Map<String, String>> studiedCourses(Request r) {
		Map<String, Map<String, String>> byCourse = new LinkedHashMap<>();
		List<Study> list = new ArrayList<>(studies.getOrDefault(r.user.getAttribute("UserName"), Map.of()).values());
		list.sort((a, b) -> Long.compare(b.at, a.at));
		for (Study s : list) {
			Element course = find("course", "ID", s.course);
			if (course == null)
				continue;
			Map<String, String> a = byCourse.computeIfAbsent(s.course, k -> {
				Map<String, String> m = pub(course, r.base);
				m.put("Pubdate", s.day);
				m.put("Laststudydate", s.day);
				return m;
			});
			a.merge("Studyduration", String.valueOf(s.seconds), (x, y) -> String.valueOf(Integer.parseInt(x) + Integer.parseInt(y)));
			int wares = Math.max(1, number(course, "Coursewarecount"));
			int learned = learned(r.user.getAttribute("UserName"), s.ware) ? 100 / wares : 0;
			a.merge("Studyprogress", String.valueOf(learned), (x, y) -> String.valueOf(Math.min(100, Integer.parseInt(x) + Integer.parseInt(y))));
		}
		return new ArrayList<>(byCourse.values());
	}

	/** The user's learning records (studied courses), newest first; paged. */
	void records(Request r) {
		List<Map<String, String>> list = studiedCourses(r);
		int page = Math.max(1, Integer.parseInt(r.p("page").isEmpty() ? "1" : r.p("page")));
		int from = Math.min(list.size(), (page - 1) * PAGE), to = Math.min(list.size(), page * PAGE);
		r.end = to == list.size();
		if (list.isEmpty())
			r.code = 4;
		for (Map<String, String> a : list.subList(from, to)) {
			r.items.append("<item");
			a.forEach((k, v) -> r.items.append(attr(k, v)));
			r.items.append("/>");
		}
	}

	/** True when the user has learned the courseware: media played to the end, or a page studied. */
	boolean learned(String user, String ware) {
		Study s = studies.getOrDefault(user, Map.of()).get(ware);
		Element e = byId(ware);
		boolean media = e != null && (e.getAttribute("Type").startsWith("audio") || e.getAttribute("Type").startsWith("video"));
		return s != null && (s.progress >= 100 || (!media && s.seconds > 0));
	}

	/**
	 * Adds seconds (time) and progress (%) to the user's study of courseware id of course
	 * course; -8 without id or with a negative time, 4 for an unknown courseware or course.
	 */
	void report(Request r) {
		int seconds = r.p("time").isEmpty() ? 0 : Integer.parseInt(r.p("time"));
		int progress = r.p("progress").isEmpty() ? 0 : Integer.parseInt(r.p("progress"));
		String course = r.p("course").isEmpty() ? r.p("id") : r.p("course");
		if (r.p("id").isEmpty() || seconds < 0) {
			r.code = -8;
			return;
		}
		if (byId(r.p("id")) == null || find("course", "ID", course) == null) {
			r.code = 4;
			return;
		}
		Study s = studies.computeIfAbsent(r.user.getAttribute("UserName"), k -> new HashMap<>()).computeIfAbsent(r.p("id"), k -> new Study());
		s.ware = r.p("id");
		s.course = course;
		s.seconds += seconds;
		s.progress = Math.max(s.progress, Math.min(100, progress));
		s.at = System.nanoTime();
		s.day = today();
	}

	/**
	 * The web pages, for a valid sid: /web/news/<id>, /web/courseware/<id> (a news article or a
	 * page courseware), /web/rank, /web/detail, /web/integral, /web/creditstore (the user's pages).
	 */
	void web(HttpExchange ex) throws IOException {
		Request r = new Request();
		parse(ex.getRequestURI().getRawQuery(), r.params);
		String[] path = ex.getRequestURI().getPath().substring("/web/".length()).split("/");
		StringBuilder body = new StringBuilder();
		int status = 200;
		synchronized (this) {
			if (!session(r)) {
				status = 403;
				body.append("<p>Please sign in.</p>");
			} else if (path.length == 2 && (path[0].equals("news") || path[0].equals("courseware")) && byId(path[1]) != null) {
				Element e = byId(path[1]);
				String text = e.getTextContent().trim();
				body.append("<h1>").append(html(e.getAttribute("Title"))).append("</h1><p>").append(html(e.getAttribute("Pubdate")))
						.append("</p><p>").append(html(text.isEmpty() ? e.getAttribute("Desc") : text)).append("</p>");
			} else if (path.length == 1 && path[0].equals("rank")) {
				List<Element> users = all("user");
				users.sort((a, b) -> Integer.compare(number(b, "Value"), number(a, "Value")));
				body.append("<h1>Ranking</h1><ol>");
				for (Element u : users) {
					String row = html(u.getAttribute("FullName")) + " " + number(u, "Value");
					body.append("<li>").append(u.getAttribute("UserName").equals(r.user.getAttribute("UserName")) ? "<b>" + row + "</b>" : row).append("</li>");
				}
				body.append("</ol>");
			} else if (path.length == 1 && path[0].equals("detail")) {
				body.append("<h1>").append(html(r.user.getAttribute("FullName"))).append("</h1><ul>");
				for (String name : new String[] { "Dep", "Position", "Title", "Credit", "Integral", "Value" })
					body.append("<li>").append(name).append(": ").append(html(r.user.getAttribute(name))).append("</li>");
				int seconds = 0;
				List<Map<String, String>> courses = studiedCourses(r);
				for (Map<String, String> c : courses)
					seconds += Integer.parseInt(c.get("Studyduration"));
				body.append("<li>Courses studied: ").append(courses.size()).append("</li><li>Minutes studied: ").append(seconds / 60).append("</li></ul>");
			} else if (path.length == 1 && path[0].equals("integral")) {
				body.append("<h1>Points</h1><p>").append(number(r.user, "Integral")).append(" points</p>");
			} else if (path.length == 1 && path[0].equals("creditstore")) {
				int points = number(r.user, "Integral");
				body.append("<h1>Credit store</h1><p>Your points: ").append(points).append("</p><ul>");
				for (Element g : all("gift"))
					body.append("<li>").append(html(g.getAttribute("Title"))).append(" - ").append(number(g, "Price"))
							.append(number(g, "Price") <= points ? " points" : " points (not enough points)").append("</li>");
				body.append("</ul>");
			} else {
				status = 404;
				body.append("<p>Not found.</p>");
			}
		}
		send(ex, status, "text/html; charset=utf-8",
				("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- Course detail, likes, stars, favourites, comments and replies ----

	/** The user's child element of the given tag (like, star, favorite) under e, else null. */
	static Element userMark(Element e, String tag, String user) {
		for (Element c : children(e, tag))
			if (c.getAttribute("user").equals(user))
				return c;
		return null;
	}

	/** Adds a child element of the given tag for the user under e. */
	Element markBy(Element e, String tag, String user) {
		Element c = data.createElement(tag);
		c.setAttribute("user", user);
		e.appendChild(c);
		return c;
	}

	/** A record's public attributes plus the user's IsRated (and for a course IsFav and the stars). */
	String contentOf(Element e, Request r) {
		String me = r.user.getAttribute("UserName");
		StringBuilder sb = new StringBuilder(attrs(e, r.base)).append(attr("IsRated", userMark(e, "like", me) != null ? 1 : 0));
		if (e.getNodeName().equals("course")) {
			Map<String, String> stars = stars(e, me);
			sb.append(attr("IsFav", userMark(e, "favorite", me) != null ? 1 : 0));
			stars.forEach((k, v) -> sb.append(attr(k, v)));
		}
		return sb.toString();
	}

	/** CommonStar (average of the users' stars, one decimal), StarCount and the user's MyStar (0: none). */
	static Map<String, String> stars(Element course, String user) {
		List<Element> stars = children(course, "star");
		double sum = 0;
		for (Element s : stars)
			sum += number(s, "value");
		Element my = userMark(course, "star", user);
		Map<String, String> m = new LinkedHashMap<>();
		m.put("CommonStar", stars.isEmpty() ? "0" : String.format(java.util.Locale.US, "%.1f", sum / stars.size()));
		m.put("StarCount", String.valueOf(stars.size()));
		m.put("MyStar", my == null ? "0" : my.getAttribute("value"));
		return m;
	}

	/**
	 * A course (its fields as the result's) with its coursewares, each IsLearned as the user's
	 * reports say; -17 when users excludes the user.
	 */
	void course(Request r) {
		Element c = find("course", "ID", r.p("id"));
		if (c == null) {
			r.code = 4;
			return;
		}
		if (!c.getAttribute("users").isEmpty() && !listed(c.getAttribute("users"), r.user.getAttribute("UserName"))) {
			r.code = -17;
			return;
		}
		r.result.putAll(pub(c, r.base));
		r.result.put("IsRated", userMark(c, "like", r.user.getAttribute("UserName")) != null ? "1" : "0");
		r.result.put("IsFav", userMark(c, "favorite", r.user.getAttribute("UserName")) != null ? "1" : "0");
		r.result.putAll(stars(c, r.user.getAttribute("UserName")));
		for (Element w : children(c, "courseware"))
			r.items.append("<item").append(contentOf(w, r))
					.append(attr("IsLearned", learned(r.user.getAttribute("UserName"), w.getAttribute("ID")) ? 1 : 0)).append("/>");
	}

	/** The user likes a course, courseware or news (id) once: PV+1 and the new PV; again: -14. */
	void like(Request r) {
		Element e = byId(r.p("id"));
		String me = r.user.getAttribute("UserName");
		if (e == null)
			r.code = 4;
		else if (userMark(e, "like", me) != null)
			r.code = -14;
		else {
			markBy(e, "like", me);
			e.setAttribute("PV", String.valueOf(number(e, "PV") + 1));
		}
		if (e != null)
			r.result.put("PV", e.getAttribute("PV"));
	}

	/** The user's star rating (1-5) of a course, once (-14); the new average, count and MyStar. */
	void star(Request r) {
		Element c = find("course", "ID", r.p("id"));
		String me = r.user.getAttribute("UserName");
		int star = r.p("star").isEmpty() ? 0 : Integer.parseInt(r.p("star"));
		if (c == null)
			r.code = 4;
		else if (star < 1 || star > 5)
			r.code = -8;
		else if (userMark(c, "star", me) != null)
			r.code = -14;
		else
			markBy(c, "star", me).setAttribute("value", String.valueOf(star));
		if (c != null)
			r.result.putAll(stars(c, me));
	}

	/** The courses the user has favourited, with Favoritedate, newest first. */
	void favorites(Request r) {
		String me = r.user.getAttribute("UserName");
		List<Element> list = new ArrayList<>();
		for (Element c : all("course"))
			if (userMark(c, "favorite", me) != null)
				list.add(c);
		list.sort((a, b) -> userMark(b, "favorite", me).getAttribute("date").compareTo(userMark(a, "favorite", me).getAttribute("date")));
		r.result.put("TotalCount", String.valueOf(list.size()));
		for (Element c : list)
			r.items.append("<item").append(contentOf(c, r)).append(attr("Favoritedate", userMark(c, "favorite", me).getAttribute("date"))).append("/>");
		if (list.isEmpty())
			r.code = 4;
	}

	/** Adds (fav=1) or removes (fav=0) the course id from the user's favourites; its IsFav. */
	void favorite(Request r) {
		Element c = find("course", "ID", r.p("id"));
		String me = r.user.getAttribute("UserName");
		if (c == null) {
			r.code = 4;
			return;
		}
		Element f = userMark(c, "favorite", me);
		if (r.p("fav").equals("1") && f == null)
			markBy(c, "favorite", me).setAttribute("date", now());
		else if (r.p("fav").equals("0") && f != null)
			c.removeChild(f);
		r.result.put("IsFav", userMark(c, "favorite", me) != null ? "1" : "0");
	}

	/** The comments on flag/id (and courseware, "" for the item itself), newest first. */
	List<Element> commentsOn(Request r) {
		List<Element> list = new ArrayList<>();
		for (Element m : all("comment"))
			if (m.getAttribute("flag").equals(r.p("flag")) && m.getAttribute("target").equals(r.p("id"))
					&& m.getAttribute("courseware").equals(r.p("courseware")))
				list.add(m);
		return list;
	}

	/** The writer's public fields of a comment or reply: Username, FullName, Department and the avatar. */
	String writer(Element m, String image, Request r) {
		Element u = find("user", "UserName", m.getAttribute("user"));
		return attr("ID", m.getAttribute("ID")) + attr("Username", m.getAttribute("user"))
				+ attr("FullName", u == null ? m.getAttribute("user") : u.getAttribute("FullName"))
				+ attr("Department", u == null ? "" : u.getAttribute("Dep"))
				+ attr(image, u == null ? "" : r.base + u.getAttribute("Headimage"))
				+ attr("Comment", m.getAttribute("Comment")) + attr("Datetime", m.getAttribute("Datetime"));
	}

	/** The comments on flag/id/courseware, each with pv, reply, IsLiked and its first two replies; paged. */
	void comments(Request r) {
		String me = r.user.getAttribute("UserName");
		for (Element m : page(r, commentsOn(r))) {
			List<Element> replies = children(m, "reply");
			r.items.append("<item").append(writer(m, "Image", r)).append(attr("pv", children(m, "like").size()))
					.append(attr("reply", replies.size())).append(attr("IsLiked", userMark(m, "like", me) != null ? 1 : 0)).append('>');
			for (Element p : replies.subList(0, Math.min(2, replies.size())))
				r.items.append("<item").append(writer(p, "HeadImage", r)).append("/>");
			r.items.append("</item>");
		}
	}

	/** The record commented on: the courseware when given, else the course, news or training id. */
	Element commented(Request r) {
		return r.p("courseware").isEmpty() ? byId(r.p("id")) : find("courseware", "ID", r.p("courseware"));
	}

	/** A new comment (text) on flag/id/courseware; Commentcount+1 on what it is about. */
	void comment(Request r) {
		Element e = commented(r);
		String text = r.p("text").trim();
		if (e == null)
			r.code = 4;
		else if (text.isEmpty() || text.length() > 500)
			r.code = -8;
		else {
			Element m = data.createElement("comment");
			m.setAttribute("ID", "m" + token());
			m.setAttribute("flag", r.p("flag"));
			m.setAttribute("target", r.p("id"));
			m.setAttribute("courseware", r.p("courseware"));
			m.setAttribute("user", r.user.getAttribute("UserName"));
			m.setAttribute("Comment", text);
			m.setAttribute("Datetime", now());
			Element comments = (Element) data.getElementsByTagName("comments").item(0);
			comments.insertBefore(m, comments.getFirstChild());
			e.setAttribute("Commentcount", String.valueOf(number(e, "Commentcount") + 1));
			r.result.put("Commentcount", e.getAttribute("Commentcount"));
		}
	}

	/** The user likes comment id once (again: -14); its new pv. */
	void commentlike(Request r) {
		Element m = find("comment", "ID", r.p("comment"));
		String me = r.user.getAttribute("UserName");
		if (m == null)
			r.code = 4;
		else if (userMark(m, "like", me) != null)
			r.code = -14;
		else
			markBy(m, "like", me);
		if (m != null)
			r.result.put("pv", String.valueOf(children(m, "like").size()));
	}

	/** The replies to comment id, oldest first, and their TotalCount; paged. */
	void replies(Request r) {
		Element m = find("comment", "ID", r.p("comment"));
		List<Element> list = m == null ? new ArrayList<>() : children(m, "reply");
		r.result.put("TotalCount", String.valueOf(list.size()));
		for (Element p : page(r, list))
			r.items.append("<item").append(writer(p, "HeadImage", r)).append(attr("reply", 0)).append("/>");
	}

	/** A reply (text) to comment id. */
	void reply(Request r) {
		Element m = find("comment", "ID", r.p("comment"));
		String text = r.p("text").trim();
		if (m == null)
			r.code = 4;
		else if (text.isEmpty() || text.length() > 500)
			r.code = -8;
		else {
			Element p = markBy(m, "reply", r.user.getAttribute("UserName"));
			p.setAttribute("ID", "p" + token());
			p.setAttribute("Comment", text);
			p.setAttribute("Datetime", now());
		}
	}

	// ---- Downloads, app update and the WE tool (files) ----

	/** The WE tool's package: WeUrl, Weversion and Wesize, the size of the file WeUrl names. */
	void wetool(Request r) {
		Element we = (Element) data.getElementsByTagName("wetool").item(0);
		File apk = new File(files, we.getAttribute("WeUrl").replaceFirst("^/files/", ""));
		r.result.putAll(pub(we, r.base));
		r.result.put("Wesize", String.format(java.util.Locale.ROOT, "%.1f KB", apk.length() / 1024.0));
	}

	// ---- Search and the directory ----

	/** Search group types, in reply order, and the data elements behind them. */
	static final String[][] SEARCH = { { "course", "course" }, { "qa", "question" }, { "news", "news" } };

	/**
	 * Courses, questions and news (type common; qa or news: that kind only) whose title holds
	 * key (any case); questions of the training train, or outside trainings as questions lists
	 * them. 10 a page, each page's records grouped by type: one item per type, the records (questions
	 * as questions shows them) its children.
	 */
	void search(Request r) {
		String key = r.p("key").toLowerCase();
		List<Element> list = new ArrayList<>();
		for (String[] t : SEARCH) {
			if (!r.p("type").equals("common") && !r.p("type").equals(t[0]) || !r.p("train").isEmpty() && !t[0].equals("qa"))
				continue;
			for (Element e : all(t[1])) {
				boolean found = (e.getAttribute("Title") + "\n" + e.getAttribute("Question")).toLowerCase().contains(key);
				if (found && (!t[0].equals("qa") || e.getAttribute("train").equals(r.p("train"))))
					list.add(e);
			}
		}
		String group = null;
		for (Element e : page(r, list)) {
			String type = e.getTagName().equals("question") ? "qa" : e.getTagName();
			if (!type.equals(group)) {
				r.items.append(group == null ? "" : "</item>").append("<item").append(attr("Type", type)).append('>');
				group = type;
			}
			appendItem(r, type.equals("qa") ? questionOf(r, e) : pub(e, r.base));
		}
		if (group != null)
			r.items.append("</item>");
	}

	/** A user as a directory entry (TContactsItem); manager: 5 for a class teacher, else 0. */
	String contactItem(Request r, Element u, int manager) {
		Map<String, String> p = pub(u, r.base);
		StringBuilder sb = new StringBuilder("<item");
		sb.append(attr("ID", p.get("ID"))).append(attr("Name", p.getOrDefault("FullName", "")))
				.append(attr("Icon", p.getOrDefault("Headimage", "")))
				.append(attr("Jid", p.get("UserName") + "@" + enterprise().getAttribute("xmppdomain")))
				.append(attr("Org", enterprise().getAttribute("Title"))).append(attr("IsManager", manager));
		for (String name : new String[] { "Dep", "Mobilenumber", "Phonenumber", "Shortnumber", "Email" })
			sb.append(attr(name, p.getOrDefault(name, "")));
		return sb.append("/>").toString();
	}

	/** The users whose full name, user name or a number holds key (any case); paged. */
	void contacts(Request r) {
		String key = r.p("key").toLowerCase();
		List<Element> list = new ArrayList<>();
		for (Element u : all("user"))
			for (String name : new String[] { "FullName", "UserName", "Mobilenumber", "Phonenumber", "Shortnumber" })
				if (u.getAttribute(name).toLowerCase().contains(key) && !list.contains(u))
					list.add(u);
		for (Element u : page(r, list))
			r.items.append(contactItem(r, u, 0));
	}

	/** One user by jid, username or id; code 4 when there is none. */
	void contact(Request r) {
		String name = r.p("username").isEmpty() ? r.p("jid").replaceFirst("@.*", "") : r.p("username");
		Element u = r.p("id").isEmpty() ? find("user", "UserName", name) : find("user", "ID", r.p("id"));
		if (u == null)
			r.code = 4;
		else
			r.items.append(contactItem(r, u, 0));
	}

	/**
	 * The members of a chat group (room: its ID or JID; the owner is 5, its admins 2) or of a training
	 * (train; the class teacher is 5); paged. No such group or training: code -26.
	 */
	void members(Request r) {
		Element g = r.p("train").isEmpty() ? find("group", "ID", r.p("room")) : find("train", "ID", r.p("train"));
		if (g == null && r.p("train").isEmpty())
			g = find("group", "JID", r.p("room"));
		if (g == null) {
			r.code = -26;
			return;
		}
		String head = g.getTagName().equals("train") ? g.getAttribute("teacher") : g.getAttribute("Owner");
		List<Element> list = new ArrayList<>();
		for (String name : g.getAttribute("users").split(","))
			if (find("user", "UserName", name) != null)
				list.add(find("user", "UserName", name));
		for (Element u : page(r, list))
			r.items.append(contactItem(r, u, g.getTagName().equals("group") ? Math.max(0, occupant(g, u.getAttribute("UserName")))
					: u.getAttribute("UserName").equals(head) ? 5 : 0));
	}

	// ---- Questions and answers, avatar upload ----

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
			String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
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

	/** The Q&A categories. */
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
	 * Questions, newest first, of a scope: new (all, or of a category), mine (asked by the user),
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
	 * A new question of a category (or of a training: train) with a reward taken from the asker's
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

	/** One question (id) as the attributes of the result; 4 when there is none. */
	void question(Request r) {
		Element q = find("question", "ID", r.p("id"));
		if (q == null) {
			r.code = 4;
			return;
		}
		r.result.putAll(questionOf(r, q));
	}

	/**
	 * The answers of a question (id): the best one first on page 1 (Answerflag 1), then the others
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

	/** The user's answer (answer) to a question (id), anonymous or not, with a photo (part image). */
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

	/** Follows the question (id), or stops following it; Attention is the new state. */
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

	/** The user likes an answer, once (-14 after that); PV is its new like count. */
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
	 * The asker picks the best answer, once: -17 for anyone else, -7 when one was picked. The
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

	/** The user's new head image (part image); Headimage is its URL. */
	void uploadhead(Request r) {
		String path = store(r, "image");
		if (path.isEmpty()) {
			r.code = -8;
			return;
		}
		r.user.setAttribute("Headimage", path);
		r.result.put("Headimage", r.base + path);
	}

	// ---- Trainings: class space, leave, applications, audits, sign-in ----

	/** Reminders a head teacher may send for one sign-in session. */
	static final int REMINDS = 3;
	/** The class space's tabs of a training whose data names none: every kind of content. */
	static final String TRAIN_TABS = "Courses,News,Chat,Exams,Exercises,Surveys,Comments,Sign-in,Q&A|course,info,group,exam,exercise,survey,comment,sign,qa";
	int requestSerial = 0;

	void appendItem(Request r, Map<String, String> a) {
		r.items.append("<item");
		a.forEach((k, v) -> r.items.append(attr(k, v)));
		r.items.append("/>");
	}

	/** The user's child record (application, leave, done) of a training or session, else null. */
	static Element childOf(Element parent, String tag, String user) {
		for (Element e : children(parent, tag))
			if (e.getAttribute("user").equals(user))
				return e;
		return null;
	}

	/** A new application or leave request of the user, pending, dated now. */
	Element newRequest(Element train, String tag, String user) {
		Element e = data.createElement(tag);
		e.setAttribute("ID", tag + "-" + ++requestSerial);
		e.setAttribute("user", user);
		e.setAttribute("time", now());
		e.setAttribute("state", "0");
		train.appendChild(e);
		return e;
	}

	/** The manager who audits applications and leave requests: the first user with that role. */
	Element auditor() {
		for (Element m : all("user"))
			if (listed(m.getAttribute("roles"), "manager"))
				return m;
		return null;
	}

	boolean inTraining(Element train, String user) {
		return listed(train.getAttribute("users"), user);
	}

	/** A training as its members see it; State 0 ongoing, 1 not started, 2 ended. */
	Map<String, String> trainMap(Request r, Element t) {
		String today = today(), me = r.user.getAttribute("UserName");
		String from = t.getAttribute("start"), to = t.getAttribute("end");
		int state = today.compareTo(from) < 0 ? 1 : today.compareTo(to) > 0 ? 2 : 0;
		boolean teacher = t.getAttribute("teacher").equals(me), vacated = childOf(t, "leave", me) != null;
		Map<String, String> m = pub(t, r.base);
		m.putIfAbsent("TabList", TRAIN_TABS);
		m.put("State", String.valueOf(state));
		m.put("TrainTime", from + " ~ " + to);
		m.put("UserCount", String.valueOf(t.getAttribute("users").split(",").length));
		m.put("IsClassTeacher", teacher ? "1" : "0");
		m.put("IsVacated", vacated ? "1" : "0");
		m.put("EnableVacate", t.getAttribute("vacate").equals("1") && !teacher && !vacated && state != 2 ? "1" : "0");
		return m;
	}

	/** One training of the user's (id): -26 unknown, -33 not a member. */
	void train(Request r) {
		Element t = find("train", "ID", r.p("id"));
		if (t == null)
			r.code = -26;
		else if (!inTraining(t, r.user.getAttribute("UserName")))
			r.code = -33;
		else
			r.result.putAll(trainMap(r, t));
	}

	/** Asks for leave from a training (id) with a reason, for a manager to audit. */
	void vacate(Request r) {
		Element t = find("train", "ID", r.p("id"));
		String me = r.user.getAttribute("UserName");
		if (t == null)
			r.code = -26;
		else if (!inTraining(t, me))
			r.code = -33;
		else if (r.p("reason").trim().isEmpty())
			r.code = -8;
		else if (childOf(t, "leave", me) != null)
			r.code = -14;
		else if (!trainMap(r, t).get("EnableVacate").equals("1"))
			r.code = -17;
		if (r.code != 0)
			return;
		newRequest(t, "leave", me).setAttribute("reason", r.p("reason").trim());
		r.result.putAll(trainMap(r, t));
	}

	/** Whether the training (apply="1") takes applications now: 0, or -32, -30, -31, -34 (full). */
	int applyCheck(Element t) {
		String today = today();
		int applied = appliedCount(t);
		if (t.getAttribute("cancelled").equals("1"))
			return -32;
		if (today.compareTo(t.getAttribute("applyfrom")) < 0)
			return -30;
		if (today.compareTo(t.getAttribute("applyto")) > 0)
			return -31;
		return number(t, "PlanPerson") > 0 && applied >= number(t, "PlanPerson") ? -34 : 0;
	}

	/** The applications of a training that were not rejected. */
	static int appliedCount(Element t) {
		int n = 0;
		for (Element a : children(t, "application"))
			n += a.getAttribute("state").equals("2") ? 0 : 1;
		return n;
	}

	/** A training as an applicant sees it: dates, places, the user's application and its state. */
	Map<String, String> applyMap(Request r, Element t) {
		String me = r.user.getAttribute("UserName");
		Element a = childOf(t, "application", me);
		int applied = appliedCount(t), check = applyCheck(t);
		Map<String, String> m = pub(t, r.base);
		m.put("TrainID", t.getAttribute("ID"));
		m.put("ImageURL", m.getOrDefault("Icon", ""));
		m.put("TrainTime", t.getAttribute("start") + " ~ " + t.getAttribute("end"));
		m.put("ApplyTime", t.getAttribute("applyfrom") + " ~ " + t.getAttribute("applyto"));
		m.put("ValidTime", t.getAttribute("applyto"));
		m.put("AppliedNum", String.valueOf(applied));
		m.put("EnableApply", check == 0 ? "0" : check == -34 ? "1" : "2");
		m.put("EnableReview", m.getOrDefault("NeedAudit", "0"));
		m.put("IsTeacher", t.getAttribute("teacher").equals(me) ? "1" : "0");
		m.put("Flag", a == null ? "noapply" : "applied");
		m.put("IsPass", a == null ? "0" : a.getAttribute("state"));
		m.put("AppliedTime", a == null ? "" : a.getAttribute("time"));
		m.put("EnableCancelApply", a != null && a.getAttribute("state").equals("0") ? "1" : "0");
		return m;
	}

	/** Trainings taking applications the user has not applied for (flag noapply), or applied for. */
	void trainapplies(Request r) {
		String me = r.user.getAttribute("UserName");
		boolean applied = r.p("flag").equals("applied");
		List<Element> list = new ArrayList<>();
		for (Element t : all("train"))
			if (t.getAttribute("apply").equals("1") && (childOf(t, "application", me) != null) == applied
					&& (applied || !inTraining(t, me) || t.getAttribute("teacher").equals(me)))
				list.add(t);
		for (Element t : page(r, list))
			appendItem(r, applyMap(r, t));
	}

	/** A training taking applications (id): its details; action apply, or cancel a pending one. */
	void trainapply(Request r) {
		Element t = find("train", "ID", r.p("id"));
		String me = r.user.getAttribute("UserName");
		if (t == null || !t.getAttribute("apply").equals("1")) {
			r.code = -26;
			return;
		}
		Element a = childOf(t, "application", me);
		if (r.p("action").equals("apply")) {
			r.code = a != null ? -14 : applyCheck(t);
			if (r.code == 0)
				a = newRequest(t, "application", me);
			if (r.code == 0 && !t.getAttribute("NeedAudit").equals("1"))
				admit(t, a);
		} else if (r.p("action").equals("cancel")) {
			if (a == null)
				r.code = -26;
			else if (!a.getAttribute("state").equals("0"))
				r.code = -17;
			else
				t.removeChild(a);
		}
		if (r.code == 0)
			r.result.putAll(applyMap(r, t));
	}

	/** An application passed: the applicant becomes a member of the training. */
	void admit(Element t, Element application) {
		application.setAttribute("state", "1");
		String user = application.getAttribute("user");
		if (!inTraining(t, user))
			t.setAttribute("users", t.getAttribute("users") + "," + user);
	}

	/** An application or leave request (flag apply or vacate) as a manager audits it. */
	Map<String, String> auditMap(Element a) {
		Element t = (Element) a.getParentNode(), u = find("user", "UserName", a.getAttribute("user"));
		Map<String, String> m = new LinkedHashMap<>();
		m.put("ID", a.getAttribute("ID"));
		m.put("Flag", a.getNodeName().equals("leave") ? "vacate" : "apply");
		m.put("ApplyID", t.getAttribute("ID"));
		m.put("ApplyTitle", t.getAttribute("Title"));
		m.put("ApplyTime", t.getAttribute("start") + " ~ " + t.getAttribute("end"));
		m.put("ApplicantID", u.getAttribute("ID"));
		m.put("ApplicantName", u.getAttribute("FullName"));
		m.put("ApplicantDep", u.getAttribute("Dep"));
		m.put("AppliedTime", a.getAttribute("time"));
		m.put("State", a.getAttribute("state"));
		m.put("RejectReason", a.getAttribute("reject"));
		m.put("Desc", a.getAttribute("reason"));
		return m;
	}

	boolean checkManager(Request r) {
		if (!listed(r.user.getAttribute("roles"), "manager"))
			r.code = -17;
		return r.code == 0;
	}

	/** Every application (type apply) or leave request (vacate) for a manager; paged. */
	void audits(Request r) {
		if (!checkManager(r))
			return;
		List<Element> list = new ArrayList<>();
		for (Element t : all("train"))
			list.addAll(children(t, r.p("type").equals("vacate") ? "leave" : "application"));
		for (Element a : page(r, list))
			appendItem(r, auditMap(a));
	}

	/** A manager agrees (pass=1) to a pending request (id) or rejects it with a reason. */
	void audit(Request r) {
		Element a = null;
		for (String tag : new String[] { "application", "leave" })
			if (a == null)
				a = find(tag, "ID", r.p("id"));
		boolean pass = r.p("pass").equals("1");
		if (!checkManager(r))
			return;
		if (a == null)
			r.code = -26;
		else if (!a.getAttribute("state").equals("0"))
			r.code = -7;
		else if (!pass && r.p("reason").trim().isEmpty())
			r.code = -8;
		if (r.code != 0)
			return;
		if (pass && a.getNodeName().equals("application"))
			admit((Element) a.getParentNode(), a);
		a.setAttribute("state", pass ? "1" : "2");
		if (!pass)
			a.setAttribute("reject", r.p("reason").trim());
		Element step = data.createElement("step");
		step.setAttribute("state", a.getAttribute("state"));
		step.setAttribute("auditor", r.user.getAttribute("UserName"));
		step.setAttribute("time", now());
		step.setAttribute("reason", a.getAttribute("reject"));
		a.appendChild(step);
		r.result.put("State", a.getAttribute("state"));
		r.result.put("RejectReason", a.getAttribute("reject"));
	}

	/** The audit steps of the user's application (type apply) or leave (vacate) of training id. */
	void auditprocess(Request r) {
		Element t = find("train", "ID", r.p("id"));
		Element a = t == null ? null : childOf(t, r.p("type").equals("vacate") ? "leave" : "application", r.user.getAttribute("UserName"));
		List<Element> steps = a == null ? new ArrayList<>() : children(a, "step");
		Element waiting = a != null && a.getAttribute("state").equals("0") ? auditor() : null;
		for (Element step : page(r, steps)) {
			Element u = find("user", "UserName", step.getAttribute("auditor"));
			appendItem(r, Map.of("State", step.getAttribute("state"), "AuditUID", u.getAttribute("ID"), "AuditName", u.getAttribute("FullName"),
					"AuditDep", u.getAttribute("Dep"), "AuditTime", step.getAttribute("time"), "Reason", step.getAttribute("reason"),
					"TrainIDorApplyID", t.getAttribute("ID")));
		}
		if (waiting != null && r.end) {
			r.code = 0;
			appendItem(r, Map.of("State", "0", "AuditUID", waiting.getAttribute("ID"), "AuditName", waiting.getAttribute("FullName"),
					"AuditDep", waiting.getAttribute("Dep"), "TrainIDorApplyID", t.getAttribute("ID")));
		}
	}

	/** A session's state for the user: signin (signed), nosignin (open or not started), end. */
	String signFlag(Element s, String user) {
		if (childOf(s, "done", user) != null)
			return "signin";
		return s.getAttribute("cancelled").equals("1") || sessionEnded(s) ? "end" : "nosignin";
	}

	/** Sessions without dates are open at any time. */
	static boolean sessionEnded(Element s) {
		return !s.getAttribute("ExpireDate").isEmpty() && now().compareTo(s.getAttribute("ExpireDate")) > 0;
	}

	Map<String, String> signMap(Request r, Element s) {
		String me = r.user.getAttribute("UserName");
		Element t = find("train", "ID", s.getAttribute("TrainID")), done = childOf(s, "done", me);
		Map<String, String> m = pub(s, r.base);
		m.put("Time", s.getAttribute("StartDate") + " ~ " + s.getAttribute("ExpireDate"));
		m.put("Flag", signFlag(s, me));
		m.put("SignInTime", done == null ? "" : done.getAttribute("time"));
		m.put("SignInNum", String.valueOf(children(s, "done").size()));
		m.put("IsClassTeacher", t != null && t.getAttribute("teacher").equals(me) ? "1" : "0");
		if (t != null)
			m.putIfAbsent("ImageURL", pub(t, r.base).getOrDefault("Icon", ""));
		return m;
	}

	boolean signsIn(Element s, String user) {
		return s.getAttribute("users").equals("*") || listed(s.getAttribute("users"), user);
	}

	/** The user's sessions not signed (flag nosignin) or signed (signin), or all of a training's. */
	void signins(Request r) {
		String me = r.user.getAttribute("UserName");
		List<Element> list = new ArrayList<>();
		for (Element s : all("signin"))
			if (signsIn(s, me) && (r.p("train").isEmpty() ? signFlag(s, me).equals(r.p("flag")) : s.getAttribute("TrainID").equals(r.p("train"))))
				list.add(s);
		for (Element s : page(r, list))
			appendItem(r, signMap(r, s));
	}

	/** One session (id, also the text of its QR code); action sign signs the user in. */
	void signin(Request r) {
		Element s = find("signin", "ID", r.p("id").trim());
		String me = r.user.getAttribute("UserName"), now = now();
		if (s == null)
			r.code = -26;
		else if (!signsIn(s, me))
			r.code = -33;
		else if (r.p("action").equals("sign")) {
			if (childOf(s, "done", me) != null)
				r.code = -14;
			else if (s.getAttribute("cancelled").equals("1"))
				r.code = -32;
			else if (now.compareTo(s.getAttribute("StartDate")) < 0)
				r.code = -30;
			else if (sessionEnded(s))
				r.code = -31;
			else {
				Element done = data.createElement("done");
				done.setAttribute("user", me);
				done.setAttribute("time", now);
				s.appendChild(done);
			}
		}
		if (r.code == 0)
			r.result.putAll(signMap(r, s));
	}

	/** The session (id) for its training's head teacher: -26 unknown, -17 for anyone else. */
	Element headTeacher(Request r) {
		Element s = find("signin", "ID", r.p("id"));
		Element t = s == null ? null : find("train", "ID", s.getAttribute("TrainID"));
		if (s == null)
			r.code = -26;
		else if (t == null || !t.getAttribute("teacher").equals(r.user.getAttribute("UserName")))
			r.code = -17;
		return r.code == 0 ? s : null;
	}

	/** The members of a session not signed in (kind 0) or signed in (1), with their totals; paged. */
	void signform(Request r) {
		Element s = headTeacher(r);
		if (s == null)
			return;
		String domain = enterprise().getAttribute("xmppdomain");
		List<Element> members = new ArrayList<>(), list = new ArrayList<>();
		for (Element u : all("user"))
			if (signsIn(s, u.getAttribute("UserName")))
				members.add(u);
		for (Element u : members)
			if ((childOf(s, "done", u.getAttribute("UserName")) != null) == r.p("kind").equals("1"))
				list.add(u);
		r.result.put("TotalCount", String.valueOf(list.size()));
		r.result.put("MemberCount", String.valueOf(members.size()));
		for (Element u : page(r, list))
			appendItem(r, Map.of("ID", u.getAttribute("UserName") + "@" + domain, "Title", u.getAttribute("FullName")));
		if (list.isEmpty())
			r.code = 0;
	}

	/** Reminds the members of a session who have not signed in; REMINDS times at most (-34). */
	void signremind(Request r) {
		Element s = headTeacher(r);
		if (s == null)
			return;
		if (number(s, "reminded") >= REMINDS) {
			r.code = -34;
			return;
		}
		s.setAttribute("reminded", String.valueOf(number(s, "reminded") + 1));
		for (Element u : all("user"))
			if (signsIn(s, u.getAttribute("UserName")) && childOf(s, "done", u.getAttribute("UserName")) == null)
				System.out.println("Push to " + u.getAttribute("UserName") + ": sign in to " + s.getAttribute("Title"));
	}
	// ---- Chat groups: detail, membership, admins, edits; notices through Prosody ----

	/** Invitation and acceptance keys: key to "groupId|user" of the user it lets in. */
	final Map<String, String> groupKeys = new HashMap<>();

	/** The user's place in the group: 5 owner, 2 admin, 0 member, -1 none. */
	static int occupant(Element g, String user) {
		return g.getAttribute("Owner").equals(user) ? 5 : listed(g.getAttribute("admins"), user) ? 2
				: listed(g.getAttribute("users"), user) ? 0 : -1;
	}

	/** The group of parameter id where the user has at least the place need, else null with code -26 or -17. */
	Element groupOf(Request r, int need) {
		Element g = find("group", "ID", r.p("id"));
		if (g == null)
			r.code = -26;
		else if (occupant(g, r.user.getAttribute("UserName")) < need)
			r.code = -17;
		return r.code == 0 ? g : null;
	}

	static void setListed(Element g, String name, String user, boolean in) {
		List<String> list = new ArrayList<>(Arrays.asList(g.getAttribute(name).split(",")));
		list.remove("");
		list.remove(user);
		if (in)
			list.add(user);
		g.setAttribute(name, String.join(",", list));
	}

	/** One group's public attributes, UserCount and IsOccupant; code 4 when it does not exist. */
	void group(Request r) {
		Element g = find("group", "ID", r.p("id"));
		if (g == null) {
			r.code = 4;
			return;
		}
		r.result.putAll(pub(g, r.base));
		r.result.put("UserCount", String.valueOf(g.getAttribute("users").split(",").length));
		r.result.put("IsOccupant", String.valueOf(occupant(g, r.user.getAttribute("UserName"))));
	}

	/** A new group (name, desc) owned by the user, open to anyone; notice 200 to the owner. */
	void groupcreate(Request r) {
		if (r.p("name").trim().isEmpty()) {
			r.code = -8;
			return;
		}
		Element groups = (Element) data.getElementsByTagName("groups").item(0);
		int n = all("group").size() + 1;
		while (find("group", "ID", "g" + n) != null)
			n++;
		String me = r.user.getAttribute("UserName");
		Element g = data.createElement("group");
		g.setAttribute("ID", "g" + n);
		g.setAttribute("Name", r.p("name").trim());
		g.setAttribute("JID", "g" + n + "@conference." + enterprise().getAttribute("xmppdomain"));
		g.setAttribute("RoomNumber", String.valueOf(2000 + n));
		g.setAttribute("Owner", me);
		g.setAttribute("Description", r.p("desc"));
		g.setAttribute("IconUrl", "/files/head.png");
		g.setAttribute("Flag", "1");
		g.setAttribute("users", me);
		groups.appendChild(g);
		r.result.put("ID", g.getAttribute("ID"));
		notice(me, 200, g, r.user, null, null);
	}

	/**
	 * The user enters the group: an open one (Flag 1), or any with a key of an invitation or an
	 * accepted application for this user; else -20. A member stays one.
	 */
	void groupjoin(Request r) {
		Element g = groupOf(r, -1);
		String me = r.user.getAttribute("UserName");
		if (g == null || occupant(g, me) >= 0)
			return;
		String key = groupKeys.get(r.p("key"));
		if (g.getAttribute("Flag").equals("1") || (g.getAttribute("ID") + "|" + me).equals(key)) {
			groupKeys.remove(r.p("key"));
			setListed(g, "users", me, true);
		} else
			r.code = -20;
	}

	/** Asks to join a group that wants approval (Flag 2; else -24): notice 101 to its owner and admins. */
	void groupapply(Request r) {
		Element g = groupOf(r, -1);
		if (g == null)
			return;
		if (!g.getAttribute("Flag").equals("2")) {
			r.code = -24;
			return;
		}
		setListed(g, "applicants", r.user.getAttribute("UserName"), true);
		for (String a : (g.getAttribute("Owner") + "," + g.getAttribute("admins")).split(","))
			if (!a.isEmpty())
				notice(a, 101, g, r.user, null, r.p("reason"));
	}

	/** The applicant or invitee named by parameter user (an ID), or null with code -8. */
	Element member(Request r) {
		Element u = find("user", "ID", r.p("user"));
		if (u == null)
			r.code = -8;
		return u;
	}

	/** An owner or admin accepts an application (user): the applicant joins; notice 201 with a key. */
	void groupaccept(Request r) {
		Element g = groupOf(r, 2), u = g == null ? null : member(r);
		if (u == null)
			return;
		String name = u.getAttribute("UserName");
		setListed(g, "applicants", name, false);
		setListed(g, "users", name, true);
		notice(name, 201, g, r.user, key(g, name), null);
	}

	/** An owner or admin refuses an application (user, reason): notice 202 to the applicant. */
	void grouprefuse(Request r) {
		Element g = groupOf(r, 2), u = g == null ? null : member(r);
		if (u == null)
			return;
		setListed(g, "applicants", u.getAttribute("UserName"), false);
		notice(u.getAttribute("UserName"), 202, g, r.user, null, r.p("reason"));
	}

	String key(Element g, String user) {
		String key = token();
		groupKeys.put(key, g.getAttribute("ID") + "|" + user);
		return key;
	}

	/** A member invites users (users: IDs, comma-separated): notice 100 with a key to each. */
	void groupinvite(Request r) {
		Element g = groupOf(r, 0);
		if (g == null)
			return;
		for (String id : r.p("users").split(",")) {
			Element u = find("user", "ID", id.trim());
			if (u != null && occupant(g, u.getAttribute("UserName")) < 0)
				notice(u.getAttribute("UserName"), 100, g, r.user, key(g, u.getAttribute("UserName")), null);
		}
	}

	/** An owner or admin removes a member (user) who is not the owner: notice 203 to them. */
	void groupkick(Request r) {
		Element g = groupOf(r, 2), u = g == null ? null : member(r);
		if (u == null)
			return;
		String name = u.getAttribute("UserName");
		if (occupant(g, name) == 5 || occupant(g, name) < 0) {
			r.code = -17;
			return;
		}
		setListed(g, "users", name, false);
		setListed(g, "admins", name, false);
		notice(name, 203, g, r.user, null, null);
	}

	/** A member leaves the group; the owner cannot (-17), they dissolve it. */
	void groupexit(Request r) {
		Element g = groupOf(r, 0);
		String me = r.user.getAttribute("UserName");
		if (g == null)
			return;
		if (occupant(g, me) == 5) {
			r.code = -17;
			return;
		}
		setListed(g, "users", me, false);
		setListed(g, "admins", me, false);
	}

	/** The owner dissolves the group: notice 207 to the other members. */
	void groupdisband(Request r) {
		Element g = groupOf(r, 5);
		if (g == null)
			return;
		g.getParentNode().removeChild(g);
		for (String u : g.getAttribute("users").split(","))
			if (!u.equals(r.user.getAttribute("UserName")))
				notice(u, 207, g, r.user, null, null);
	}

	/** The owner makes a member an admin (admin=1) or no longer one (0): notice 204 or 206. */
	void groupadmin(Request r) {
		Element g = groupOf(r, 5), u = g == null ? null : member(r);
		if (u == null)
			return;
		String name = u.getAttribute("UserName");
		if (occupant(g, name) != 0 && occupant(g, name) != 2) {
			r.code = -17;
			return;
		}
		boolean admin = r.p("admin").equals("1");
		setListed(g, "admins", name, admin);
		notice(name, admin ? 204 : 206, g, r.user, null, null);
	}

	/** An owner or admin renames the group (name, not blank), or sets its desc or flag (0, 1, 2). */
	void groupedit(Request r) {
		Element g = groupOf(r, 2);
		if (g == null)
			return;
		if (r.params.containsKey("name") && r.p("name").trim().isEmpty() || r.params.containsKey("flag") && !r.p("flag").matches("[012]")) {
			r.code = -8;
			return;
		}
		for (String[] a : new String[][] { { "name", "Name" }, { "desc", "Description" }, { "flag", "Flag" } })
			if (r.params.containsKey(a[0]))
				g.setAttribute(a[1], a[0].equals("name") ? r.p("name").trim() : r.p(a[0]));
	}

	/**
	 * A group notice (no: 100 invited ... 207 dissolved, as the client's AdminMessage reads them) from
	 * the manager's JID (the first user with role manager, as login names it) to a user, sent through
	 * Prosody on a short XMPP session of its own. Without Prosody the notice is lost.
	 */
	void notice(String to, int no, Element g, Element from, String key, String reason) {
		StringBuilder x = new StringBuilder("<custom_content xmlns=\"xmpp:soldenor\"").append(attr("no", no))
				.append(attr("roomid", g.getAttribute("ID"))).append(attr("roomjid", g.getAttribute("JID")))
				.append(attr("roomname", g.getAttribute("Name"))).append(attr("fromid", from.getAttribute("ID")))
				.append(attr("fromname", from.getAttribute("FullName")));
		if (key != null)
			x.append(attr("key", key));
		if (reason != null)
			x.append(attr("reason", reason));
		Element manager = null;
		for (Element m : all("user"))
			if (manager == null && listed(m.getAttribute("roles"), "manager"))
				manager = m;
		String domain = enterprise().getAttribute("xmppdomain");
		String stream = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' to='"
				+ domain + "' version='1.0'>";
		String plain = "\0" + manager.getAttribute("UserName") + "\0" + manager.getAttribute("password");
		try (java.net.Socket s = new java.net.Socket()) {
			s.connect(new InetSocketAddress(enterprise().getAttribute("xmpphost"), 5222), 3000);
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			java.io.InputStream in = s.getInputStream();
			xmpp(out, in, stream, "</stream:features>");
			xmpp(out, in, "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
					+ java.util.Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)) + "</auth>", "success");
			xmpp(out, in, stream, "</stream:features>");
			xmpp(out, in, "<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>server" + token()
					+ "</resource></bind></iq>", "</iq>");
			xmpp(out, in, "<message" + attr("to", to + "@" + domain) + attr("id", token()) + " type='chat'>" + x + "/></message></stream:stream>",
					"</stream:stream>");
		} catch (IOException e) {
			System.err.println("notice " + no + " to " + to + " not sent: " + e);
		}
	}

	/** Writes a piece of the XMPP stream and reads until the reply holds until; a failure ends the session. */
	static void xmpp(OutputStream out, java.io.InputStream in, String send, String until) throws IOException {
		out.write(send.getBytes(StandardCharsets.UTF_8));
		out.flush();
		StringBuilder got = new StringBuilder();
		byte[] buf = new byte[4096];
		while (got.indexOf(until) < 0) {
			if (got.indexOf("<failure") >= 0 || got.indexOf("type='error'") >= 0)
				throw new IOException("refused: " + got);
			int n = in.read(buf);
			if (n < 0)
				throw new IOException("closed: " + got);
			got.append(new String(buf, 0, n, StandardCharsets.UTF_8));
		}
	}

	// ---- Passwords, new content, tasks, statistics, feedback ----

	/** The last SMS code sent to the user: what the user reads on the phone. */
	public synchronized String sms(String user) {
		return smsCodes.get(user);
	}

	/** Sets a user's password; chat keeps the password the user was registered with. */
	static void setPassword(Element u, String password) {
		if (!u.hasAttribute("xmpppwd"))
			u.setAttribute("xmpppwd", u.getAttribute("password"));
		u.setAttribute("password", password);
		u.removeAttribute("changepwd");
	}

	/**
	 * Checks user and phone; then the SMS code sent by smscode (code), or, without SMS recovery,
	 * the user's e-mail (email), to which a new password is sent (here: printed).
	 */
	void findpwd(Request r) {
		Element u = find("user", "UserName", r.p("user"));
		String phone = u == null ? "" : u.getAttribute("Mobilenumber");
		if (u != null && phone.isEmpty())
			r.code = -28;
		else if (u == null || !phone.equals(r.p("phone")))
			r.code = -35;
		else if (!r.params.containsKey("email"))
			r.code = r.p("code").equals(smsCodes.get(r.p("user"))) ? 0 : -5;
		else if (!u.getAttribute("Email").equalsIgnoreCase(r.p("email")))
			r.code = -35;
		else {
			String password = String.format("%08d", random.nextInt(100000000));
			setPassword(u, password);
			System.out.println("Mail to " + r.p("email") + ": new password " + password);
			r.result.put("PMsg", "A new password was sent to " + r.p("email"));
		}
	}

	/** A new password (pwd) for user, with the SMS code (code) that findpwd checked. */
	void resetpwd(Request r) {
		Element u = find("user", "UserName", r.p("user"));
		if (u == null)
			r.code = -35;
		else if (r.p("code").isEmpty() || !r.p("code").equals(smsCodes.get(r.p("user"))))
			r.code = -5;
		else if (r.p("pwd").isEmpty())
			r.code = -8;
		else {
			smsCodes.remove(r.p("user"));
			setPassword(u, r.p("pwd"));
		}
	}

	/** The signed-in user's new password (pwd) in place of the old one (old); clears a forced change. */
	void changepwd(Request r) {
		if (!r.user.getAttribute("password").equals(r.p("old")))
			r.code = -10;
		else if (r.p("pwd").isEmpty())
			r.code = -8;
		else
			setPassword(r.user, r.p("pwd"));
	}

	/**
	 * Content published after since ("yyyy-MM-dd HH:mm", empty for all), newest first:
	 * courses (Kind 1), news (2), and the user's pending exams (3) and surveys (5) with a Pubdate;
	 * Now is the time to ask from next.
	 */
	void newcontent(Request r) {
		String since = r.p("since"), me = r.user.getAttribute("UserName");
		List<Element> list = new ArrayList<>();
		List<Element> mine = new ArrayList<>(pending("exam", me));
		mine.addAll(pending("survey", me));
		for (String tag : new String[] { "course", "news" })
			list.addAll(all(tag));
		list.addAll(mine);
		list.removeIf(e -> e.getAttribute("Pubdate").isEmpty() || e.getAttribute("Pubdate").compareTo(since) <= 0);
		list.sort((a, b) -> b.getAttribute("Pubdate").compareTo(a.getAttribute("Pubdate")));
		int[] types = { 1, 2, 3, 5 };
		List<String> tags = List.of("course", "news", "exam", "survey");
		for (Element e : page(r, list))
			r.items.append("<item").append(attrs(e, r.base)).append(attr("Kind", types[tags.indexOf(e.getNodeName())])).append("/>");
		r.result.put("Now", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	/** The user's pending tasks: exams, surveys and training sign-ins not done yet. */
	void tasks(Request r) {
		String me = r.user.getAttribute("UserName");
		List<Element> list = new ArrayList<>();
		for (String[] u : UNDONE)
			list.addAll(pending(u[1], me));
		Map<String, String> flags = Map.of("exam", "exam", "survey", "survey", "signin", "train_signin");
		for (Element e : page(r, list)) {
			Element train = find("train", "ID", e.getAttribute("TrainID"));
			String desc = train != null ? train.getAttribute("Title") : e.getAttribute("ExpireDate") + e.getAttribute("Expiredate");
			r.items.append("<item").append(attr("ID", e.getAttribute("ID"))).append(attr("Title", e.getAttribute("Title")))
					.append(attr("Flag", flags.get(e.getNodeName()))).append(attr("Desc", desc)).append("/>");
		}
	}

	/** A statistics group (CMCatItem) of title/value pairs (TStatisticItem), with an optional unit. */
	static void group(Request r, String id, String title, Object... titleValueUnit) {
		r.items.append("<item").append(attr("ID", id)).append(attr("Title", title)).append('>');
		for (int i = 0; i < titleValueUnit.length; i += 3) {
			r.items.append("<item").append(attr("Title", titleValueUnit[i])).append(attr("Value", titleValueUnit[i + 1]));
			if (!String.valueOf(titleValueUnit[i + 2]).isEmpty())
				r.items.append(attr("Unit", titleValueUnit[i + 2]));
			r.items.append("/>");
		}
		r.items.append("</item>");
	}

	/** The enterprise's figures, for administrators only (-17 for others). */
	void statistics(Request r) {
		if (!listed(r.user.getAttribute("roles"), "administrator")) {
			r.code = -17;
			return;
		}
		long enabled = all("user").stream().filter(u -> !u.getAttribute("disabled").equals("1")).count();
		int members = 0;
		for (Element t : all("train"))
			members += t.getAttribute("users").split(",").length;
		group(r, "user", "Users", "Users", all("user").size(), "", "Active", enabled, "");
		group(r, "course", "Courses", "Courses", all("course").size(), "", "Coursewares", all("courseware").size(), "");
		group(r, "news", "News", "Articles", all("news").size(), "", "Views", all("news").stream().mapToInt(n -> number(n, "VC")).sum(), "");
		group(r, "qainfo", "Q&A", "Questions", all("question").size(), "", "Answers", all("answer").size(), "");
		group(r, "train", "Training", "Trainings", all("train").size(), "", "Members", members, "");
		r.result.put("AdminRange", enterprise().getAttribute("Title"));
	}

	/** The user's own figures: knowledge (credits, points, level) and interaction. */
	void mystatistics(Request r) {
		Element u = r.user;
		String me = u.getAttribute("UserName");
		long groups = all("group").stream().filter(g -> listed(g.getAttribute("users"), me)).count();
		long feedback = all("feedback").stream().filter(f -> f.getAttribute("user").equals(me)).count();
		group(r, "getKnowledge", "Knowledge", "Credits", number(u, "Credit"), "credits", "Points", number(u, "Integral"), "points",
				"Level value", number(u, "Value"), "");
		group(r, "interact", "Interaction", "Chat groups", groups, "", "Feedback sent", feedback, "");
	}

	/** Keeps the user's feedback (text, contact). */
	void feedback(Request r) {
		if (r.p("text").isBlank()) {
			r.code = -8;
			return;
		}
		Element f = data.createElement("feedback");
		f.setAttribute("user", r.user.getAttribute("UserName"));
		f.setAttribute("text", r.p("text"));
		f.setAttribute("contact", r.p("contact"));
		f.setAttribute("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		data.getDocumentElement().appendChild(f);
	}

	// ---- Chat pictures and the group picture ----

	/** An owner or admin sets the group's picture (part image); IconUrl is its URL. */
	void groupicon(Request r) {
		Element g = groupOf(r, 2);
		String path = g == null ? "" : store(r, "image");
		if (g != null && path.isEmpty())
			r.code = -8;
		if (r.code != 0)
			return;
		g.setAttribute("IconUrl", path);
		r.result.put("IconUrl", r.base + path);
	}

	/** A picture sent in a chat (part image), kept for the receivers: Url is where it is served. */
	void chatpicture(Request r) {
		String path = store(r, "image");
		if (path.isEmpty())
			r.code = -8;
		else
			r.result.put("Url", r.base + path);
	}

	// ---- Surveys and their results page ----

	/** A survey as the user's list shows it: counts, whether the user answered it, its results page. */
	Map<String, String> surveyMap(Request r, Element s) {
		Element done = doneBy(s, r.user.getAttribute("UserName"));
		String users = s.getAttribute("users");
		Map<String, String> m = pub(s, r.base);
		m.put("Questioncount", String.valueOf(children(s, "quiz").size()));
		m.put("Completecount", String.valueOf(children(s, "done").size()));
		m.put("Invitecount", String.valueOf(users.equals("*") ? all("user").size() : users.split(",").length));
		m.put("Iscomplete", done != null ? "1" : "0");
		m.put("Completetime", done != null ? done.getAttribute("time") : "");
		m.put("Analyze", r.base + "/web/survey/" + s.getAttribute("ID"));
		return m;
	}

	/**
	 * The surveys meant for the user, answered by them (completed=1) or not (0), of a training
	 * (train), or the one survey id; paged.
	 */
	void surveys(Request r) {
		String me = r.user.getAttribute("UserName");
		List<Element> list = new ArrayList<>();
		if (!r.p("id").isEmpty()) {
			Element s = meant(r, "survey");
			if (s == null)
				return;
			list.add(s);
		} else
			for (Element s : all("survey"))
				if (meantFor(s, me) && (r.p("train").isEmpty() || s.getAttribute("train").equals(r.p("train")))
						&& (doneBy(s, me) != null) == r.p("completed").equals("1"))
					list.add(s);
		for (Element s : page(r, list))
			appendItem(r, surveyMap(r, s));
	}

	/** -30 before the survey's start, -31 after its Expiredate; true when it is open. */
	static boolean surveyOpen(Request r, Element s) {
		String now = now(), expire = s.getAttribute("Expiredate");
		if (s.getAttribute("start").compareTo(now) > 0)
			r.code = -30;
		else if (!expire.isEmpty() && expire.compareTo(now) < 0)
			r.code = -31;
		return r.code == 0;
	}

	/** The survey's questions and options: -17 not for the user, -30, -31, 4 without questions. */
	void survey(Request r) {
		Element s = meant(r, "survey");
		if (s == null || !surveyOpen(r, s))
			return;
		if (children(s, "quiz").isEmpty())
			r.code = 4;
		else
			quizzes(r, s, false, null);
	}

	/** Keeps the user's answers (answer_<question id>), the latest in place of an earlier one. */
	void surveycommit(Request r) {
		Element s = meant(r, "survey");
		if (s == null || !surveyOpen(r, s))
			return;
		String me = r.user.getAttribute("UserName");
		Element done = doneBy(s, me);
		if (done != null)
			s.removeChild(done);
		done = data.createElement("done");
		done.setAttribute("user", me);
		done.setAttribute("time", now());
		for (Element q : children(s, "quiz")) {
			Element a = data.createElement("answer");
			a.setAttribute("q", q.getAttribute("ID"));
			a.setAttribute("value", r.p("answer_" + q.getAttribute("ID")));
			done.appendChild(a);
		}
		s.appendChild(done);
	}

	/** A survey's results: per question, how many chose each option, or the answers given. */
	void surveyResults(HttpExchange ex) throws IOException {
		Request r = new Request();
		parse(ex.getRequestURI().getRawQuery(), r.params);
		StringBuilder body = new StringBuilder();
		int status = 200;
		synchronized (this) {
			Element s = find("survey", "ID", ex.getRequestURI().getPath().substring("/web/survey/".length()));
			if (!session(r)) {
				status = 403;
				body.append("<p>Please sign in.</p>");
			} else if (s == null) {
				status = 404;
				body.append("<p>Not found.</p>");
			} else {
				List<Element> done = children(s, "done");
				body.append("<h1>").append(html(s.getAttribute("Title"))).append("</h1><p>").append(done.size()).append(" answers</p>");
				for (Element q : children(s, "quiz")) {
					List<String> answers = new ArrayList<>();
					for (Element d : done)
						for (Element a : children(d, "answer"))
							if (a.getAttribute("q").equals(q.getAttribute("ID")))
								answers.add(a.getAttribute("value"));
					body.append("<h2>").append(html(q.getAttribute("Question"))).append("</h2><ul>");
					List<Element> choices = children(q, "choice");
					for (int i = 0; i < choices.size(); i++) {
						String letter = String.valueOf((char) ('A' + i));
						long n = answers.stream().filter(a -> a.contains(letter)).count();
						body.append("<li>").append(html(choices.get(i).getAttribute("Text"))).append(": ").append(n).append("</li>");
					}
					if (choices.isEmpty())
						for (String a : answers)
							if (!a.isBlank())
								body.append("<li>").append(html(a)).append("</li>");
					body.append("</ul>");
				}
			}
		}
		send(ex, status, "text/html; charset=utf-8",
				("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}
}
