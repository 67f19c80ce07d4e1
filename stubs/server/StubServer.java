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
	static final Set<String> OPEN = Set.of("enterprise", "login", "smscode", "advert", "findpwd", "resetpwd");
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
		ops.put("findpwd", this::findpwd);
		ops.put("resetpwd", this::resetpwd);
		ops.put("changepwd", this::changepwd);
		ops.put("newcontent", this::newcontent);
		ops.put("tasks", this::tasks);
		ops.put("statistics", this::statistics);
		ops.put("mystatistics", this::mystatistics);
		ops.put("feedback", this::feedback);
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

	// ---- Passwords, new content, tasks, statistics, feedback (S4-S6, S28, S32-S35) ----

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
	 * S4: checks user and phone; then the SMS code sent by smscode (code), or, without SMS recovery,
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

	/** S5: a new password (pwd) for user, with the SMS code (code) that findpwd checked. */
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

	/** S6: the signed-in user's new password (pwd) in place of the old one (old); clears a forced change. */
	void changepwd(Request r) {
		if (!r.user.getAttribute("password").equals(r.p("old")))
			r.code = -10;
		else if (r.p("pwd").isEmpty())
			r.code = -8;
		else
			setPassword(r.user, r.p("pwd"));
	}

	/**
	 * S28: content published after since ("yyyy-MM-dd HH:mm", empty for all), newest first:
	 * courses (Type 1), news (2), and the user's pending exams (3) and surveys (5) with a Pubdate;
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
			r.items.append("<item").append(attrs(e, r.base)).append(attr("Type", types[tags.indexOf(e.getNodeName())])).append("/>");
		r.result.put("Now", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	/** S32: the user's pending tasks: exams, surveys and training sign-ins not done yet. */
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

	/** S33: the enterprise's figures, for administrators only (-17 for others). */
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

	/** S34: the user's own figures: knowledge (credits, points, level) and interaction. */
	void mystatistics(Request r) {
		Element u = r.user;
		String me = u.getAttribute("UserName");
		long groups = all("group").stream().filter(g -> listed(g.getAttribute("users"), me)).count();
		long feedback = all("feedback").stream().filter(f -> f.getAttribute("user").equals(me)).count();
		group(r, "getKnowledge", "Knowledge", "Credits", number(u, "Credit"), "credits", "Points", number(u, "Integral"), "points",
				"Level value", number(u, "Value"), "");
		group(r, "interact", "Interaction", "Chat groups", groups, "", "Feedback sent", feedback, "");
	}

	/** S35: keeps the user's feedback (text, contact). */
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
}
