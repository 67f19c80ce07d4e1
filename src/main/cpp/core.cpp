// The core's foundation: class cache (JNI_OnLoad), handle table of records, peers and wrappers,
// worker threads and callbacks, HTTP client, XML parser, server calls, list engine, local files and
// settings. The natives of the business classes are in natives.cpp.
#include "core.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#include <algorithm>
#include <cstdio>
#include <cstring>
#include <fstream>
#include <sstream>
#include <thread>

std::recursive_mutex M;
bool g_offline = false;
static JavaVM* g_vm = nullptr;

// ---- class cache -------------------------------------------------------------------------------

struct JC {
	std::string name;
	jclass cls;
	jmethodID ctor, cb;  // adopt constructor (I)V, static callback(Object,int,int,int)
};
static std::vector<JC> g_jc;
static jclass g_global = nullptr;  // com.soldenor.mlplayer.CMGlobal
static jmethodID g_getInstance = nullptr, g_kickOut = nullptr;

static const char* kClasses =
	"CMItem CMCatItem CMCategoryItem CMCategory CMAdvert TAdvertItem CMUnDone TUnDoneItem CMSettings "
	"CMGeneral CMLogin CMEnterpriseInfo TADImages CMMyInfo CMBrowser CMContenthandler CMComment "
	"CMContacts CMRepalycomment CMReportData CMReportTiming CMResetPassword CMRetrievePass "
	"CMSearchCourse CMSearchList CMStatistic CMSurvey CMSurveyList CMTaskList CMTrainApplyList "
	"CMTrainAuditList CMTrainAuditProcessList CMTrainSignInList CMVersionVerify TAnswerItem "
	"TBrowserItem TClassItem TCommentItem TCoursewareItem TExamListItem TExerciseListItem "
	"THomePageItem TMyTrainItem TPushItem TQAItem TRepalymentItem TReportCoursewareItem TRootItem "
	"TStatisticItem TSurveyListItem TSurveyOption TTrainApplyItem TTrainAuditItem "
	"TTrainAuditProcessItem TTrainSignInItem TContactsItem TGroupInfoItem CMWrongQuestion CMExam "
	"CMExercise CMExamList CMExerciseList CMExamFailedList CMExamFailedListItem TQuestionItem "
	"TOption TSurveyItem CMcourseSeachitem CMCourseDownload CMCourseInfo CMMyTrainSignList CMShake "
	"CMRecentContent CMQACategoryItem CMQACategory CMQAList CMQuestionDetail CMHomePage CMFavorites "
	"CMGetNewContent CMPushMsg CMUpdate CMWetools CMFeedback CMMyTrainList CMGroup";

// Worker threads cannot FindClass app classes, so every class is looked up here once. A class that
// is not there is skipped.
extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
	g_vm = vm;
	JNIEnv* e;
	if (vm->GetEnv((void**)&e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	std::istringstream in(kClasses);
	for (std::string n; in >> n;) {
		jclass c = e->FindClass(("com/soldenor/mlplayer/business/" + n).c_str());
		if (!c) { e->ExceptionClear(); continue; }
		JC j{n, (jclass)e->NewGlobalRef(c), e->GetMethodID(c, "<init>", "(I)V"), nullptr};
		if (!j.ctor) e->ExceptionClear();
		j.cb = e->GetStaticMethodID(c, "callback", "(Ljava/lang/Object;III)V");
		if (!j.cb) e->ExceptionClear();
		e->DeleteLocalRef(c);
		g_jc.push_back(j);
	}
	if (jclass c = e->FindClass("com/soldenor/mlplayer/CMGlobal")) {
		g_global = (jclass)e->NewGlobalRef(c);
		g_getInstance = e->GetStaticMethodID(c, "getInstance", "()Lcom/soldenor/mlplayer/CMGlobal;");
		g_kickOut = e->GetMethodID(c, "KickOut", "()V");
	}
	e->ExceptionClear();
	return JNI_VERSION_1_6;
}

JNIEnv* jenv() {
	JNIEnv* e = nullptr;
	if (g_vm->GetEnv((void**)&e, JNI_VERSION_1_6) != JNI_OK) g_vm->AttachCurrentThreadAsDaemon((void**)&e, nullptr);
	return e;
}

static JC* jcByName(const std::string& n) {
	for (auto& j : g_jc) if (j.name == n) return &j;
	return nullptr;
}

// The cached class of t, or of its nearest superclass in the cache (with a callback if needCb).
static JC* jcOf(JNIEnv* e, jobject t, bool needCb) {
	for (jclass c = e->GetObjectClass(t); c;) {
		for (auto& j : g_jc)
			if ((!needCb || j.cb) && e->IsSameObject(j.cls, c)) { e->DeleteLocalRef(c); return &j; }
		jclass s = e->GetSuperclass(c);
		e->DeleteLocalRef(c);
		c = s;
	}
	return nullptr;
}

// ---- strings (UTF-16 <-> UTF-8) -----------------------------------------------------------------

std::string S(JNIEnv* e, jstring s) {
	if (!s) return "";
	jsize n = e->GetStringLength(s);
	const jchar* p = e->GetStringChars(s, nullptr);
	std::string o;
	for (jsize i = 0; i < n; i++) {
		uint32_t c = p[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && p[i + 1] >= 0xDC00 && p[i + 1] < 0xE000)
			c = 0x10000 + ((c - 0xD800) << 10) + (p[++i] - 0xDC00);
		if (c < 0x80) o += (char)c;
		else if (c < 0x800) { o += (char)(0xC0 | c >> 6); o += (char)(0x80 | (c & 63)); }
		else if (c < 0x10000) { o += (char)(0xE0 | c >> 12); o += (char)(0x80 | (c >> 6 & 63)); o += (char)(0x80 | (c & 63)); }
		else { o += (char)(0xF0 | c >> 18); o += (char)(0x80 | (c >> 12 & 63)); o += (char)(0x80 | (c >> 6 & 63)); o += (char)(0x80 | (c & 63)); }
	}
	e->ReleaseStringChars(s, p);
	return o;
}

jstring J(JNIEnv* e, const std::string& s) {
	std::u16string o;
	for (size_t i = 0; i < s.size();) {
		unsigned char b = s[i];
		int n = b < 0x80 ? 0 : b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : -1;
		uint32_t c = n == 0 ? b : n == 1 ? b & 31 : n == 2 ? b & 15 : b & 7;
		bool ok = n >= 0;
		for (int k = 1; ok && k <= n; k++) {
			if (i + k >= s.size() || ((unsigned char)s[i + k] & 0xC0) != 0x80) ok = false;
			else c = c << 6 | (s[i + k] & 63);
		}
		if (!ok) { o += u'\uFFFD'; i++; continue; }
		i += n + 1;
		if (c >= 0x10000) { c -= 0x10000; o += (char16_t)(0xD800 + (c >> 10)); o += (char16_t)(0xDC00 + (c & 1023)); }
		else o += (char16_t)c;
	}
	return e->NewString((const jchar*)o.data(), (jsize)o.size());
}

bool isTrue(const std::string& v) { return v == "1" || v == "true"; }

// ---- handle table and peers --------------------------------------------------------------------

// mNativeObj holds an index into this table, never a pointer; every wrapper has its own slot.
// Never destroyed: records may hold JNI references that must not be released after the VM is gone.
static std::vector<P>& g_slots = *new std::vector<P>(1);
static std::vector<int> g_free;
static std::map<std::string, std::weak_ptr<Obj>>& g_last = *new std::map<std::string, std::weak_ptr<Obj>>;

static int hnew(const P& o) {
	LK;
	if (g_free.empty()) { g_slots.push_back(o); return (int)g_slots.size() - 1; }
	int h = g_free.back();
	g_free.pop_back();
	g_slots[h] = o;
	return h;
}

static P hget(int h) {
	LK;
	return h > 0 && h < (int)g_slots.size() ? g_slots[h] : nullptr;
}

static void hfree(int h) {
	P gone;
	LK;
	if (h > 0 && h < (int)g_slots.size() && g_slots[h]) { gone.swap(g_slots[h]); g_free.push_back(h); }
}

static jfieldID fidH(JNIEnv* e, jobject t) {
	jclass c = e->GetObjectClass(t);
	jfieldID f = e->GetFieldID(c, "mNativeObj", "I");
	e->DeleteLocalRef(c);
	if (!f) e->ExceptionClear();
	return f;
}
static int getH(JNIEnv* e, jobject t) { jfieldID f = fidH(e, t); return f ? e->GetIntField(t, f) : 0; }
static void setH(JNIEnv* e, jobject t, int h) { if (jfieldID f = fidH(e, t)) e->SetIntField(t, f, h); }

P self(JNIEnv* e, jobject t) {
	if (!t) return std::make_shared<Obj>();
	LK;
	if (P o = hget(getH(e, t))) return o;
	P o = std::make_shared<Obj>();
	if (JC* j = jcOf(e, t, false)) o->cls = j->name;
	setH(e, t, hnew(o));
	return o;
}

P lastOf(const char* cls) {
	LK;
	auto it = g_last.find(cls);
	return it == g_last.end() ? nullptr : it->second.lock();
}

Cb::~Cb() {
	if (JNIEnv* e = weak ? jenv() : nullptr) e->DeleteGlobalRef(weak);
}

void ctor(JNIEnv* e, jobject t, jobject weak) {
	P o = self(e, t);  // an adopted handle keeps its record; the weak reference is attached to it
	if (!weak) return;
	JC* j = jcOf(e, t, true);
	JC* n = jcOf(e, t, false);
	LK;
	if (j) o->cb.reset(new Cb{e->NewGlobalRef(weak), j->cls, j->cb});
	if (n) g_last[n->name] = o;
}

void dtor(JNIEnv* e, jobject t) {
	int h = getH(e, t);
	setH(e, t, 0);
	hfree(h);
}

// A new Java wrapper of o, built with the (I)V constructor of its class.
jobject wrap(JNIEnv* e, const P& o, const char* dflt) {
	if (!o) return nullptr;
	JC* j = jcByName(o->cls.empty() ? dflt : o->cls);
	if (!j || !j->ctor) j = jcByName(dflt);
	if (!j || !j->ctor) return nullptr;
	int h = hnew(o);
	jobject r = e->NewObject(j->cls, j->ctor, h);
	if (!r) { e->ExceptionDescribe(); e->ExceptionClear(); hfree(h); return nullptr; }
	int old = getH(e, r);  // constructors that ignore the handle may have made a record of their own
	if (old != h) { hfree(old); setH(e, r, h); }
	return r;
}

static P kidAt(const P& o, int i) {
	LK;
	return i >= 0 && i < (int)o->kids.size() ? o->kids[i] : nullptr;
}

void bindTo(JNIEnv* e, jobject t, const P& o) {
	P old;
	LK;
	int h = getH(e, t);
	if (hget(h)) {
		old.swap(g_slots[h]);
		g_slots[h] = o;
		if (old->cb && old != o) o->cb = old->cb;  // the filled wrapper's own requests still call it back
	} else setH(e, t, hnew(o));
}

// Fills a caller-made wrapper: it then shares the list's record.
jboolean fillAt(JNIEnv* e, const P& o, int i, jobject item) {
	P k = kidAt(o, i);
	if (!k || !item) return false;
	bindTo(e, item, k);
	return true;
}

jobject objAt(JNIEnv* e, const P& o, int i) { return wrap(e, kidAt(o, i)); }

jobject cloneOf(JNIEnv* e, jobject t) {
	P o = self(e, t), c = std::make_shared<Obj>();
	JC* j = jcOf(e, t, false);
	{
		LK;
		c->f = o->f;
		c->kids = o->kids;
		c->cls = j ? j->name : o->cls;
	}
	return wrap(e, c);
}

jobject copyFrom(JNIEnv* e, jobject t, jobject other) {
	P d = self(e, t), s = self(e, other);
	LK;
	if (d != s) { d->f = s->f; d->kids = s->kids; }
	return t;
}

std::string fv(const P& o, const char* k) {
	LK;
	auto it = o->f.find(k);
	return it == o->f.end() ? "" : it->second;
}

std::string getf(JNIEnv* e, jobject t, const char* k) {
	P o = self(e, t);
	settings();  // settings load themselves on first use
	LK;
	auto it = o->f.find(k);
	return it == o->f.end() ? "" : it->second;
}

void setf(JNIEnv* e, jobject t, const char* k, const std::string& v) {
	P o = self(e, t);
	LK;
	o->f[k] = v;
	if (o == settings()) saveSettings();
}

P findId(const P& root, const std::string& id) {
	LK;
	for (auto& k : root->kids) {
		if (k->f.count("ID") && k->f["ID"] == id) return k;
		if (P r = findId(k, id)) return r;
	}
	return nullptr;
}

// Refresh: reload the wrapper from the list's record with the same ID; Update: the other way.
jboolean refreshItem(JNIEnv* e, const P& list, jobject item) {
	P it = self(e, item);
	LK;
	P c = findId(list, it->f["ID"]);
	if (!c) return false;
	if (c != it) { it->f = c->f; it->kids = c->kids; }
	return true;
}

jboolean updateItem(JNIEnv* e, const P& list, jobject item) {
	P it = self(e, item);
	LK;
	P c = findId(list, it->f["ID"]);
	if (!c) return false;
	if (c != it) for (auto& kv : it->f) c->f[kv.first] = kv.second;
	return true;
}

void removeAt(const P& o, int i) {
	LK;
	if (i >= 0 && i < (int)o->kids.size()) o->kids.erase(o->kids.begin() + i);
}

// ---- workers and callbacks ---------------------------------------------------------------------

bool start(const P& o, std::function<void(int)> fn) {
	int g;
	{
		LK;
		g = ++o->gen;
		o->running = true;
	}
	auto job = std::make_shared<std::pair<P, std::function<void(int)>>>(o, fn);
	try {
		std::thread([job, g]() mutable {
			jenv();
			job->second(g);
			{
				LK;
				if (job->first->gen == g) job->first->running = false;
			}
			job.reset();  // the records are released while the thread is still attached
			g_vm->DetachCurrentThread();
		}).detach();
	} catch (...) {
		LK;
		o->running = false;
		return false;
	}
	return true;
}

void finish(const P& o, int g, int what, int a1, int a2) {
	std::shared_ptr<Cb> cb;
	{
		LK;
		if (o->gen != g) return;  // cancelled or replaced
		if (what != 1 && !(what == 2 && a1 == 100)) o->running = false;
		cb = o->cb;
	}
	if (!cb) return;
	JNIEnv* e = jenv();
	e->CallStaticVoidMethod(cb->cls, cb->mid, cb->weak, what, a1, a2);
	if (e->ExceptionCheck()) { e->ExceptionDescribe(); e->ExceptionClear(); }
}

void cancel(const P& o) {
	LK;
	o->gen++;
	o->running = false;
}

// -4: the session was taken over by a newer login. Once per session.
static void kickOut(const std::string& sid) {
	static std::string kicked;
	{
		LK;
		if (sid.empty() || sid == kicked) return;
		kicked = sid;
	}
	JNIEnv* e = jenv();
	if (!g_global || !g_getInstance || !g_kickOut) return;
	jobject gl = e->CallStaticObjectMethod(g_global, g_getInstance);
	if (gl) e->CallVoidMethod(gl, g_kickOut);
	if (e->ExceptionCheck()) { e->ExceptionDescribe(); e->ExceptionClear(); }
}

// ---- HTTP client (HTTP/1.1, Connection: close) ---------------------------------------------------

static const int kTimeoutMs = 20000;

std::string enc(const std::string& s) {
	std::string o;
	char b[4];
	for (unsigned char c : s) {
		if (isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~') o += (char)c;
		else { snprintf(b, sizeof b, "%%%02X", c); o += b; }
	}
	return o;
}

int httpConnect(const std::string& url, std::string& path, std::string& hp, int& fd) {
	if (url.compare(0, 7, "http://")) return 1;
	size_t sl = url.find('/', 7);
	hp = url.substr(7, sl == std::string::npos ? std::string::npos : sl - 7);
	path = sl == std::string::npos ? "/" : url.substr(sl);
	std::string host = hp, port = "80";
	size_t c = hp.rfind(':');
	if (c != std::string::npos) { host = hp.substr(0, c); port = hp.substr(c + 1); }
	addrinfo hints{}, *ai = nullptr;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host.c_str(), port.c_str(), &hints, &ai)) return -1;
	int rc = -1;
	fd = -1;
	for (addrinfo* a = ai; a && fd < 0; a = a->ai_next) {
		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd < 0) continue;
		fcntl(fd, F_SETFL, O_NONBLOCK);
		int r = connect(fd, a->ai_addr, a->ai_addrlen);
		if (r && errno == EINPROGRESS) {
			pollfd p{fd, POLLOUT, 0};
			int err = 0;
			socklen_t len = sizeof err;
			if (poll(&p, 1, kTimeoutMs) == 0) { rc = 2; r = -1; }
			else r = getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) || err ? -1 : 0;
		}
		if (r) { close(fd); fd = -1; }
	}
	freeaddrinfo(ai);
	if (fd < 0) return rc;
	fcntl(fd, F_SETFL, 0);
	timeval tv{kTimeoutMs / 1000, 0};
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
	return 0;
}

// Returns 0 and the body for status 200; -1 no network, 1 network error, 2 timeout.
static int http(const std::string& method, const std::string& url, const std::string& body,
		const std::string& ctype, std::string& out) {
	std::string path, hp;
	int fd, rc = httpConnect(url, path, hp, fd);
	if (rc) return rc;
	std::string req = method + " " + path + " HTTP/1.1\r\nHost: " + hp +
		"\r\nConnection: close\r\nAccept-Encoding: identity\r\nUser-Agent: mlplayer\r\n";
	if (method == "POST") req += "Content-Type: " + ctype + "\r\nContent-Length: " + std::to_string(body.size()) + "\r\n";
	req += "\r\n" + body;
	std::string in;
	rc = 0;
	for (size_t sent = 0; sent < req.size();) {
		ssize_t n = send(fd, req.data() + sent, req.size() - sent, MSG_NOSIGNAL);
		if (n <= 0) { rc = errno == EAGAIN ? 2 : 1; break; }
		sent += n;
	}
	char buf[16384];
	for (ssize_t n; !rc && (n = recv(fd, buf, sizeof buf, 0)) != 0;) {
		if (n < 0) rc = errno == EAGAIN || errno == EWOULDBLOCK ? 2 : 1;
		else in.append(buf, n);
	}
	close(fd);
	if (rc) return rc;
	size_t he = in.find("\r\n\r\n");
	if (he == std::string::npos || in.compare(0, 5, "HTTP/")) return 1;
	std::string head = in.substr(0, he);
	for (auto& ch : head) ch = tolower(ch);
	if (atoi(in.c_str() + in.find(' ')) != 200) return 1;
	out = in.substr(he + 4);
	if (head.find("transfer-encoding: chunked") != std::string::npos) {
		std::string o;
		for (size_t p = 0;;) {
			size_t eol = out.find("\r\n", p);
			long n = eol == std::string::npos ? 0 : strtol(out.c_str() + p, nullptr, 16);
			if (n <= 0) break;
			o.append(out, eol + 2, n);
			p = eol + 2 + n + 2;
		}
		out.swap(o);
	}
	return 0;
}

// ---- XML parser (elements and attributes) --------------------------------------------------------

static void utf8(std::string& o, uint32_t c) {
	if (c < 0x80) o += (char)c;
	else if (c < 0x800) { o += (char)(0xC0 | c >> 6); o += (char)(0x80 | (c & 63)); }
	else if (c < 0x10000) { o += (char)(0xE0 | c >> 12); o += (char)(0x80 | (c >> 6 & 63)); o += (char)(0x80 | (c & 63)); }
	else { o += (char)(0xF0 | c >> 18); o += (char)(0x80 | (c >> 12 & 63)); o += (char)(0x80 | (c >> 6 & 63)); o += (char)(0x80 | (c & 63)); }
}

static std::string unesc(const char* p, const char* e) {
	std::string o;
	while (p < e) {
		const char* sc = *p == '&' ? (const char*)memchr(p, ';', e - p) : nullptr;
		if (!sc) { o += *p++; continue; }
		std::string n(p + 1, sc);
		if (n == "amp") o += '&';
		else if (n == "lt") o += '<';
		else if (n == "gt") o += '>';
		else if (n == "quot") o += '"';
		else if (n == "apos") o += '\'';
		else if (n.size() > 1 && n[0] == '#') utf8(o, (uint32_t)strtoul(n.c_str() + (n[1] == 'x' ? 2 : 1), nullptr, n[1] == 'x' ? 16 : 10));
		else o.append(p, sc + 1);
		p = sc + 1;
	}
	return o;
}

static const char* skipTo(const char* p, const char* e, const char* s) {
	const char* r = std::search(p, e, s, s + strlen(s));
	return r == e ? nullptr : r + strlen(s);
}

// Parses the element at p ('<'); returns the position after it, or null on an error.
static const char* element(const char* p, const char* e, X& x) {
	const char* n = ++p;
	while (p < e && !isspace((unsigned char)*p) && *p != '/' && *p != '>') p++;
	x.tag.assign(n, p);
	for (;;) {
		while (p < e && isspace((unsigned char)*p)) p++;
		if (p >= e) return nullptr;
		if (*p == '/') return p + 1 < e && p[1] == '>' ? p + 2 : nullptr;
		if (*p == '>') break;
		const char* an = p;
		while (p < e && *p != '=' && !isspace((unsigned char)*p)) p++;
		std::string name(an, p);
		while (p < e && *p != '"' && *p != '\'') p++;
		if (p >= e) return nullptr;
		const char* q = (const char*)memchr(p + 1, *p, e - p - 1);
		if (!q) return nullptr;
		x.a[name] = unesc(p + 1, q);
		p = q + 1;
	}
	for (p++;;) {
		p = (const char*)memchr(p, '<', e - p);
		if (!p || p + 1 >= e) return nullptr;
		if (p[1] == '/') return skipTo(p, e, ">");
		if (!strncmp(p, "<!--", 4)) p = skipTo(p, e, "-->");
		else if (p[1] == '!' || p[1] == '?') p = skipTo(p, e, ">");
		else { x.k.emplace_back(); p = element(p, e, x.k.back()); }
		if (!p) return nullptr;
	}
}

bool parseXml(const std::string& s, X& root) {
	const char *p = s.data(), *e = p + s.size();
	while (p && (p = (const char*)memchr(p, '<', e - p)) && p + 1 < e && (p[1] == '?' || p[1] == '!'))
		p = skipTo(p, e, strncmp(p, "<!--", 4) ? ">" : "-->");
	return p && p + 1 < e && element(p, e, root);
}

// ---- server calls and the list engine -----------------------------------------------------------

std::string serverUrl() {
	std::string base = cfg("ServerUrl");
	if (base.empty()) base = cfg("CenterServerUrl");
	while (!base.empty() && base.back() == '/') base.pop_back();
	return base;
}

int call(const char* method, const std::string& op, const Params& p, X& r, int page, bool center, std::string* raw) {
	std::string base = center ? cfg("CenterServerUrl") : serverUrl(), sid = cfg("SID"), q, body, out;
	while (!base.empty() && base.back() == '/') base.pop_back();
	if (base.empty()) return -1;
	for (auto& kv : p) q += "&" + enc(kv.first) + "=" + enc(kv.second);
	if (page > 0) q += "&page=" + std::to_string(page);
	std::string url = base + "/api/" + op + "?sid=" + enc(sid);
	bool post = !strcmp(method, "POST");
	if (post) body = q.empty() ? q : q.substr(1);
	else url += q;
	int c = http(method, url, body, "application/x-www-form-urlencoded; charset=utf-8", out);
	{
		LK;
		g_offline = c == -1;
	}
	if (c) return c;
	r = X();
	if (!parseXml(out, r) || r.tag != "result") return 7;
	if (raw) raw->swap(out);
	c = atoi(r.a["code"].c_str());
	if (c == -4) kickOut(sid);
	return c;
}

static std::map<std::string, std::weak_ptr<Obj>>& g_items = *new std::map<std::string, std::weak_ptr<Obj>>;

static std::string kindOf(const std::string& cls, const X& x, const std::string& pflag) {
	auto a = [&](const char* k) { auto it = x.a.find(k); return it == x.a.end() ? std::string() : it->second; };
	if (cls == "home" && pflag == "list") return kindOf("content", x, "");
	if (cls == "home") return pflag.empty() || pflag == "grid" ? "CMCatItem" : "CMItem";
	if (cls != "content") return cls;
	std::string f = a("Flag");
	return f == "course" ? (atoi(a("Model").c_str()) ? "TCoursewareItem" : "TClassItem") : f == "qa" ? "TQAItem" : "TBrowserItem";
}

static std::string storeKey(const std::string& flag, const std::string& id) { return flag + "|" + id; }

P toObj(const X& x, const std::string& cls, const std::string& kcls, const std::string& pflag) {
	std::string c = kindOf(cls, x, pflag), key;
	bool content = cls == "content" || (cls == "home" && pflag == "list");
	LK;
	P o;
	auto id = x.a.find("ID"), fl = x.a.find("Flag");
	if (content && id != x.a.end()) {
		key = storeKey(fl == x.a.end() ? "" : fl->second, id->second);
		o = g_items[key].lock();
	}
	if (!o || o->cls != c) {
		o = std::make_shared<Obj>();
		o->cls = c;
		if (!key.empty()) g_items[key] = o;
	}
	for (auto& kv : x.a) o->f[kv.first] = kv.second;
	o->kids.clear();
	std::string flag = fl == x.a.end() ? "" : fl->second;
	for (auto& k : x.k) if (k.tag == "item") o->kids.push_back(toObj(k, kcls, kcls, flag));
	return o;
}

// The store's record of o's Flag and ID (null when none).
static P stored(const P& o) {
	LK;
	auto it = g_items.find(storeKey(fv(o, "Flag"), fv(o, "ID")));
	return it == g_items.end() ? nullptr : it->second.lock();
}

P storedOf(const P& o) { return stored(o); }

jboolean itemRefresh(JNIEnv* e, jobject t) {
	P o = self(e, t), s = stored(o);
	LK;
	if (s && s != o) for (auto& kv : s->f) o->f[kv.first] = kv.second;
	return s != nullptr;
}

jboolean itemUpdate(JNIEnv* e, jobject t) {
	P o = self(e, t), s = stored(o);
	LK;
	if (s && s != o) for (auto& kv : o->f) s->f[kv.first] = kv.second;
	return s != nullptr;
}

bool single(const P& o, const char* method, const std::string& op, const Params& p, int what) {
	std::string m = method;
	return start(o, [o, m, op, p, what](int g) {
		X r;
		int c = call(m.c_str(), op, p, r);
		if (c == 0) {
			LK;
			for (auto& kv : r.a) o->f[kv.first] = kv.second;
		}
		finish(o, g, what, c);
	});
}

// One record as an <item>, its children nested.
static void itemXml(std::string& s, const P& o) {
	s += "<item";
	for (auto& kv : o->f) {
		s += " " + kv.first + "=\"";
		for (char c : kv.second)
			s += c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '"' ? "&quot;" : c == '\n' ? "&#10;" : std::string(1, c);
		s += "\"";
	}
	if (o->kids.empty()) {
		s += "/>";
		return;
	}
	s += ">";
	for (auto& k : o->kids) itemXml(s, k);
	s += "</item>";
}

std::string toXml(const std::vector<P>& v) {
	std::string s = "<result>";
	LK;
	for (auto& o : v) itemXml(s, o);
	return s + "</result>";
}

static std::vector<P> items(const X& r, const P& o) {
	std::vector<P> v;
	LK;
	for (auto& k : r.k) if (k.tag == "item") v.push_back(toObj(k, o->itemCls, o->kidCls));
	return v;
}

static std::string cacheDir() {
	std::string d = filesDir(), u = cfg("Customer") + "_" + cfg("UserName");
	for (auto& ch : u) if (ch == '/' || ch == '.') ch = '_';
	return d.empty() ? d : d + "/cache/" + u;
}

static std::string cachePath(const std::string& op, const Params& p) {
	std::string n = op;
	for (auto& kv : p) n += "_" + enc(kv.second);
	std::string d = cacheDir();
	return d.empty() ? d : d + "/" + n + ".xml";
}

std::string readFile(const std::string& path) {
	std::ifstream f(path, std::ios::binary);
	std::stringstream s;
	s << f.rdbuf();
	return s.str();
}

static void mkdirs(const std::string& d) {
	for (size_t i = 1; i <= d.size(); i++)
		if (i == d.size() || d[i] == '/') mkdir(d.substr(0, i).c_str(), 0700);
}

void writeFile(const std::string& path, const std::string& data) {
	if (path.empty()) return;
	mkdirs(path.substr(0, path.rfind('/')));
	std::string tmp = path + ".tmp";
	{
		std::ofstream f(tmp, std::ios::binary | std::ios::trunc);
		f << data;
	}
	rename(tmp.c_str(), path.c_str());
}

// The cached first page of op into the list; false when there is none.
bool loadCache(const P& o, const std::string& op, const Params& p) {
	std::string path = cachePath(op, p);
	X r;
	if (path.empty() || !parseXml(readFile(path), r)) return false;
	std::vector<P> v = items(r, o);
	LK;
	o->kids.swap(v);
	o->end = true;
	o->refresh = true;
	return true;
}

static bool fetch(const P& o) {
	std::string op;
	Params p;
	int page;
	bool cacheFirst;
	{
		LK;
		op = o->op;
		p = o->params;
		page = o->page;
		cacheFirst = page == 1 && o->reqtype == 1;
	}
	return start(o, [o, op, p, page, cacheFirst](int g) {
		if (cacheFirst && loadCache(o, op, p)) finish(o, g, 2, 100);
		X r;
		std::string raw;
		int c = call("GET", op, p, r, page, false, &raw);
		if (c == 0 && page == 1) writeFile(cachePath(op, p), raw);
		{
			LK;
			if (o->gen != g) return;
			if (c == 0 || c == 4) {
				std::vector<P> v = items(r, o);
				if (page <= 1) o->kids.swap(v);
				else o->kids.insert(o->kids.end(), v.begin(), v.end());
				for (auto& kv : r.a) o->f[kv.first] = kv.second;  // single values of the reply (totals...)
				auto it = r.a.find("end");
				o->end = it == r.a.end() || it->second == "1";
				if (o->after) o->after(o);
			} else if (page > 1) o->page--;
		}
		finish(o, g, 2, c);
	});
}

bool listReq(JNIEnv* e, jobject t, const char* op, const Params& p, const char* cls, const char* kcls,
		std::function<void(const P&)> after) {
	P o = self(e, t);
	{
		LK;
		o->op = op;
		o->params = p;
		o->itemCls = cls;
		o->kidCls = kcls ? kcls : cls;
		o->after = after;
		o->page = 1;
		o->refresh = true;
	}
	return fetch(o);
}

bool listMore(const P& o) {
	{
		LK;
		if (o->running || o->end || o->op.empty()) return false;
		o->page++;
		o->refresh = false;
	}
	return fetch(o);
}

// ---- files and settings -------------------------------------------------------------------------

// CMGlobal.mApp.getFilesDir().getPath(), asked once.
std::string filesDir() {
	static std::string dir;
	static std::mutex dm;
	std::lock_guard<std::mutex> l(dm);
	if (!dir.empty() || !g_global) return dir;
	JNIEnv* e = jenv();
	jfieldID f = e->GetStaticFieldID(g_global, "mApp", "Landroid/app/Application;");
	jobject app = f ? e->GetStaticObjectField(g_global, f) : nullptr;
	if (app) {
		jclass c = e->GetObjectClass(app);
		jobject file = e->CallObjectMethod(app, e->GetMethodID(c, "getFilesDir", "()Ljava/io/File;"));
		if (file) {
			jclass fc = e->GetObjectClass(file);
			dir = S(e, (jstring)e->CallObjectMethod(file, e->GetMethodID(fc, "getPath", "()Ljava/lang/String;")));
		}
	}
	if (e->ExceptionCheck()) { e->ExceptionDescribe(); e->ExceptionClear(); dir.clear(); }
	return dir;
}

std::string userDir() {
	std::string d = cacheDir();
	if (d.empty()) return d;
	d.replace(d.rfind("/cache/"), 7, "/users/");
	mkdirs(d);
	return d;
}

void rmTree(const std::string& path) {
	nftw(path.c_str(), [](const char* p, const struct stat*, int, FTW*) { return remove(p); }, 16, FTW_DEPTH | FTW_PHYS);
}

static P& g_set = *new P(std::make_shared<Obj>());
static bool g_setLoaded = false;

// key=value lines; in the settings file \\, \n and \r are escaped.
static void parseKV(const std::string& text, bool esc, bool keep) {
	std::istringstream in(text);
	for (std::string l; std::getline(in, l);) {
		if (!l.empty() && l.back() == '\r') l.pop_back();
		size_t eq = l.find('=');
		if (l.empty() || l[0] == '#' || eq == std::string::npos) continue;
		std::string k = l.substr(0, eq), v;
		while (!k.empty() && isspace((unsigned char)k.back())) k.pop_back();
		for (size_t i = eq + 1; i < l.size(); i++)
			if (esc && l[i] == '\\' && i + 1 < l.size()) { char c = l[++i]; v += c == 'n' ? '\n' : c == 'r' ? '\r' : c; }
			else v += l[i];
		if (keep) g_set->f.emplace(k, v);
		else g_set->f[k] = v;
	}
}

// Loads itself on first use, once the files directory is known.
P settings() {
	if (!g_setLoaded) {
		std::string d = filesDir();
		LK;
		if (!g_setLoaded && !d.empty()) {
			g_setLoaded = true;
			parseKV(readFile(d + "/mlplayer.cfg"), true, true);
		}
	}
	return g_set;
}

void saveSettings() {
	std::string d = filesDir(), s;
	if (d.empty()) return;
	LK;
	for (auto& kv : settings()->f) {
		s += kv.first + "=";
		for (char c : kv.second) s += c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : std::string(1, c);
		s += "\n";
	}
	writeFile(d + "/mlplayer.cfg", s);
}

void applyKV(const std::string& text) {
	settings();
	LK;
	parseKV(text, false, false);
	saveSettings();
}

std::string cfg(const char* k) {
	P s = settings();
	LK;
	auto it = s->f.find(k);
	return it == s->f.end() ? "" : it->second;
}

void setcfg(const std::string& k, const std::string& v) {
	P s = settings();
	LK;
	s->f[k] = v;
}

// ---- uploads (multipart/form-data) ---------------------------------------------------------------

static std::string mimeOf(const std::string& path) {
	std::string x = path.substr(path.rfind('.') == std::string::npos ? path.size() : path.rfind('.') + 1);
	for (auto& ch : x) ch = tolower(ch);
	return x == "jpg" || x == "jpeg" ? "image/jpeg" : x == "png" ? "image/png" : x == "gif" ? "image/gif" :
		x == "amr" ? "audio/amr" : "application/octet-stream";
}

int upload(const std::string& op, const Params& p, const std::string& field, const std::string& path, X& r) {
	std::string base = serverUrl(), sid = cfg("SID"), out, file;
	if (base.empty()) return -1;
	if (!path.empty()) {
		std::ifstream f(path, std::ios::binary);
		if (!f) return -8;
		file = readFile(path);
	}
	std::string b = "----mlplayer" + std::to_string(time(nullptr)) + std::to_string(rand()), body;
	for (auto& kv : p)
		body += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv.first + "\"\r\n\r\n" + kv.second + "\r\n";
	if (!path.empty())
		body += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" +
			path.substr(path.rfind('/') + 1) + "\"\r\nContent-Type: " + mimeOf(path) + "\r\n\r\n" + file + "\r\n";
	body += "--" + b + "--\r\n";
	int c = http("POST", base + "/api/" + op + "?sid=" + enc(sid), body, "multipart/form-data; boundary=" + b, out);
	{
		LK;
		g_offline = c == -1;
	}
	if (c) return c;
	r = X();
	if (!parseXml(out, r) || r.tag != "result") return 7;
	c = atoi(r.a["code"].c_str());
	if (c == -4) kickOut(sid);
	return c;
}
