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
		for (Element t : page(r, list))
			appendItem(r, trainMap(r, t));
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

	// ---- Trainings: class space, leave, applications, audits, sign-in (S61 to S71) ----

	/** Reminders a head teacher may send for one sign-in session. */
	static final int REMINDS = 3;
	/** The class space's tabs of a training whose data names none: every kind of content. */
	static final String TRAIN_TABS = "Courses,News,Chat,Exams,Exercises,Surveys,Comments,Sign-in,Q&A|course,info,group,exam,exercise,survey,comment,sign,qa";
	int requestSerial = 0;

	static String nowToMinute() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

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
		e.setAttribute("time", nowToMinute());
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

	/** A training as its members see it (S63, S64); State 0 ongoing, 1 not started, 2 ended. */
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

	/** S64: one training of the user's (id): -26 unknown, -33 not a member. */
	void train(Request r) {
		Element t = find("train", "ID", r.p("id"));
		if (t == null)
			r.code = -26;
		else if (!inTraining(t, r.user.getAttribute("UserName")))
			r.code = -33;
		else
			r.result.putAll(trainMap(r, t));
	}

	/** S65: asks for leave from a training (id) with a reason, for a manager to audit. */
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

	/** S61: trainings taking applications the user has not applied for (flag noapply), or applied for. */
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

	/** S62: a training taking applications (id): its details; action apply, or cancel a pending one. */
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
			if (r.code == 0 && !t.getAttribute("NeedAudit").equals("1"))
				admit(t, newRequest(t, "application", me));
			else if (r.code == 0)
				newRequest(t, "application", me);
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

	/** An application or leave request (flag apply or vacate) as a manager audits it (S70). */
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

	/** S70: every application (type apply) or leave request (vacate) for a manager; paged. */
	void audits(Request r) {
		if (!checkManager(r))
			return;
		List<Element> list = new ArrayList<>();
		for (Element t : all("train"))
			list.addAll(children(t, r.p("type").equals("vacate") ? "leave" : "application"));
		for (Element a : page(r, list))
			appendItem(r, auditMap(a));
	}

	/** S70: a manager agrees (pass=1) to a pending request (id) or rejects it with a reason. */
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
		step.setAttribute("time", nowToMinute());
		step.setAttribute("reason", a.getAttribute("reject"));
		a.appendChild(step);
		r.result.put("State", a.getAttribute("state"));
		r.result.put("RejectReason", a.getAttribute("reject"));
	}

	/** S71: the audit steps of the user's application (type apply) or leave (vacate) of training id. */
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
		return !s.getAttribute("ExpireDate").isEmpty() && nowToMinute().compareTo(s.getAttribute("ExpireDate")) > 0;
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

	/** S66: the user's sessions not signed (flag nosignin) or signed (signin), or all of a training's. */
	void signins(Request r) {
		String me = r.user.getAttribute("UserName");
		List<Element> list = new ArrayList<>();
		for (Element s : all("signin"))
			if (signsIn(s, me) && (r.p("train").isEmpty() ? signFlag(s, me).equals(r.p("flag")) : s.getAttribute("TrainID").equals(r.p("train"))))
				list.add(s);
		for (Element s : page(r, list))
			appendItem(r, signMap(r, s));
	}

	/** S67: one session (id, also the text of its QR code); action sign signs the user in. */
	void signin(Request r) {
		Element s = find("signin", "ID", r.p("id").trim());
		String me = r.user.getAttribute("UserName"), now = nowToMinute();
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

	/** S68: the members of a session not signed in (kind 0) or signed in (1), with their totals; paged. */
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

	/** S69: reminds the members of a session who have not signed in; REMINDS times at most (-34). */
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
}
