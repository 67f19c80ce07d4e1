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
		ops.put("occupants", this::occupants);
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
					.append(attr("IsOccupant", occupant(g, me))).append("/>");
	}

	/** The enterprise the users belong to (data.xml holds one). */
	Element enterprise() {
		return (Element) data.getElementsByTagName("enterprise").item(0);
	}

	String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
	}

	// ---- Chat groups (S56, S58-S60): detail, membership, admins, edits; notices through Prosody ----

	/** Invitation and acceptance keys: key to "groupId|user" of the user it lets in. */
	final Map<String, String> groupKeys = new HashMap<>();

	/** The user's place in the group: 5 owner, 2 admin, 0 member, -1 none. */
	static int occupant(Element g, String user) {
		return g.getAttribute("Owner").equals(user) ? 5 : listed(g.getAttribute("admins"), user) ? 2
				: listed(g.getAttribute("users"), user) ? 0 : -1;
	}

	/** The group of parameter id, or null with code -26 (the group does not exist). */
	Element group(Request r, int need) {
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

	/** S58: one group's public attributes, UserCount and IsOccupant; code 4 when it does not exist. */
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

	/** S59: a new group (name, desc) owned by the user, open to anyone; notice 200 to the owner. */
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
	 * S59: the user enters the group: an open one (Flag 1), or any with a key of an invitation or an
	 * accepted application for this user; else -20. A member stays one.
	 */
	void groupjoin(Request r) {
		Element g = group(r, -1);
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

	/** S59: asks to join a group that wants approval (Flag 2; else -24): notice 101 to its owner and admins. */
	void groupapply(Request r) {
		Element g = group(r, -1);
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

	/** S59: an owner or admin accepts an application (user): the applicant joins; notice 201 with a key. */
	void groupaccept(Request r) {
		Element g = group(r, 2), u = g == null ? null : member(r);
		if (u == null)
			return;
		String name = u.getAttribute("UserName");
		setListed(g, "applicants", name, false);
		setListed(g, "users", name, true);
		notice(name, 201, g, r.user, key(g, name), null);
	}

	/** S59: an owner or admin refuses an application (user, reason): notice 202 to the applicant. */
	void grouprefuse(Request r) {
		Element g = group(r, 2), u = g == null ? null : member(r);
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

	/** S59: a member invites users (users: IDs, comma-separated): notice 100 with a key to each. */
	void groupinvite(Request r) {
		Element g = group(r, 0);
		if (g == null)
			return;
		for (String id : r.p("users").split(",")) {
			Element u = find("user", "ID", id.trim());
			if (u != null && occupant(g, u.getAttribute("UserName")) < 0)
				notice(u.getAttribute("UserName"), 100, g, r.user, key(g, u.getAttribute("UserName")), null);
		}
	}

	/** S59: an owner or admin removes a member (user) who is not the owner: notice 203 to them. */
	void groupkick(Request r) {
		Element g = group(r, 2), u = g == null ? null : member(r);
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

	/** S59: a member leaves the group; the owner cannot (-17), they dissolve it. */
	void groupexit(Request r) {
		Element g = group(r, 0);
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

	/** S59: the owner dissolves the group: notice 207 to the other members. */
	void groupdisband(Request r) {
		Element g = group(r, 5);
		if (g == null)
			return;
		g.getParentNode().removeChild(g);
		for (String u : g.getAttribute("users").split(","))
			if (!u.equals(r.user.getAttribute("UserName")))
				notice(u, 207, g, r.user, null, null);
	}

	/** S60: the owner makes a member an admin (admin=1) or no longer one (0): notice 204 or 206. */
	void groupadmin(Request r) {
		Element g = group(r, 5), u = g == null ? null : member(r);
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

	/** S60: an owner or admin renames the group (name, not blank), or sets its desc or flag (0, 1, 2). */
	void groupedit(Request r) {
		Element g = group(r, 2);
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

	/** S56: the members of a group (id): ID, Name, Icon, Jid, Dep, Mobilenumber, IsManager (5 owner, 2 admin). */
	void occupants(Request r) {
		Element g = find("group", "ID", r.p("id"));
		if (g == null) {
			r.code = 4;
			return;
		}
		String domain = enterprise().getAttribute("xmppdomain");
		List<Element> list = new ArrayList<>();
		for (String name : g.getAttribute("users").split(","))
			if (find("user", "UserName", name) != null)
				list.add(find("user", "UserName", name));
		for (Element u : page(r, list)) {
			Map<String, String> a = pub(u, r.base);
			r.items.append("<item").append(attr("ID", a.get("ID"))).append(attr("Name", a.getOrDefault("FullName", "")))
					.append(attr("Icon", a.getOrDefault("Headimage", ""))).append(attr("Jid", u.getAttribute("UserName") + "@" + domain))
					.append(attr("Dep", a.getOrDefault("Dep", ""))).append(attr("Mobilenumber", a.getOrDefault("Mobilenumber", "")))
					.append(attr("IsManager", Math.max(0, occupant(g, u.getAttribute("UserName"))))).append("/>");
		}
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
}
