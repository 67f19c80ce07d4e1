// The JNI core of the app (libmlplayer-jni): records behind the Java peers, the class cache, worker
// threads and callbacks, the HTTP client, the XML parser, the settings and the generic list engine.
// Every native of com.soldenor.mlplayer.business is defined with the macros at the end of this file.
#pragma once
#include <jni.h>
#include <cstdlib>
#include <functional>
#include <map>
#include <memory>
#include <mutex>
#include <string>
#include <vector>

struct Obj;
typedef std::shared_ptr<Obj> P;
typedef std::vector<std::pair<std::string, std::string>> Params;

// A parsed XML element: tag, attributes and child elements (text is dropped).
struct X {
	std::string tag;
	std::map<std::string, std::string> a;
	std::vector<X> k;
};

// The static callback(Object weakRef, int what, int arg1, int arg2) of a Java owner.
struct Cb {
	jobject weak;
	jclass cls;
	jmethodID mid;
	~Cb();
};

// A record: fields by name, ordered children, and the request state of a list or request object.
struct Obj {
	std::string cls;                       // Java class that wraps this record
	std::map<std::string, std::string> f;  // field name (getter name less "Get") -> value
	std::vector<P> kids;                   // children, or the items of a list
	std::shared_ptr<Cb> cb;
	int gen = 0, page = 0, reqtype = 0;    // gen changes on every request and on Cancel
	bool running = false, refresh = true, end = true;
	std::string op, itemCls, kidCls;      // last list request; classes of its items and their children
	Params params;
	std::function<void(const P&)> after;   // run on the list after each page arrives
};

extern std::recursive_mutex M;
#define LK std::lock_guard<std::recursive_mutex> lk_(M)

JNIEnv* jenv();
std::string S(JNIEnv* e, jstring s);
jstring J(JNIEnv* e, const std::string& s);

// Peers: the record of a Java object (made when it has none), building and filling wrappers.
P self(JNIEnv* e, jobject t);
P lastOf(const char* cls);             // the newest live owner of a class (singletons)
jobject wrap(JNIEnv* e, const P& o, const char* dflt = "CMItem");
void bindTo(JNIEnv* e, jobject t, const P& o);  // t's slot then holds o itself
jboolean fillAt(JNIEnv* e, const P& o, int i, jobject item);
jobject objAt(JNIEnv* e, const P& o, int i);
void ctor(JNIEnv* e, jobject t, jobject weak);
void dtor(JNIEnv* e, jobject t);
jobject cloneOf(JNIEnv* e, jobject t);
jobject copyFrom(JNIEnv* e, jobject t, jobject other);
std::string getf(JNIEnv* e, jobject t, const char* k);
std::string fv(const P& o, const char* k);  // a field of o, "" when absent
void setf(JNIEnv* e, jobject t, const char* k, const std::string& v);
P findId(const P& root, const std::string& id);
jboolean refreshItem(JNIEnv* e, const P& list, jobject item);
jboolean updateItem(JNIEnv* e, const P& list, jobject item);
void removeAt(const P& o, int i);

// Requests: each runs on its own worker thread and ends with finish(), which calls the callback
// unless the request was cancelled or replaced meanwhile.
bool start(const P& o, std::function<void(int gen)> fn);
void finish(const P& o, int gen, int what, int a1, int a2 = 0);
void cancel(const P& o);
// One server operation (listed in stubs/server/README.md); returns the IMCommon.TResult code.
int call(const char* method, const std::string& op, const Params& p, X& r, int page = 0,
		bool center = false, std::string* raw = nullptr);
// A socket connected to url's host, with the client's send and receive time-outs; path and host:port
// of the URL out. 0, or -1 no network, 1 error, 2 timeout.
int httpConnect(const std::string& url, std::string& path, std::string& hp, int& fd);
std::string enc(const std::string& s);  // URL encoding of UTF-8 text
std::string serverUrl();               // the enterprise's server, else the center server
// A reply element as a record. The class "content" is chosen by Flag/Model (course, courseware, news,
// question) and such records are kept in the ID-keyed store; "home" is a home section: a CMCatItem
// whose entries are CMCatItem (grid), content (list) or CMItem (banner).
P toObj(const X& x, const std::string& cls, const std::string& kcls, const std::string& pflag = "");
jboolean itemRefresh(JNIEnv* e, jobject t);  // item.Refresh(): the store's fields into the wrapper
jboolean itemUpdate(JNIEnv* e, jobject t);   // item.Update(): the wrapper's fields into the store
// One request whose reply attributes become the record's fields; ends with callback(what, code).
bool single(const P& o, const char* method, const std::string& op, const Params& p, int what = 2);
// Lists: first page of op (cache first when SetRequestType(1)), next page, cache of the first page.
bool listReq(JNIEnv* e, jobject t, const char* op, const Params& p, const char* cls,
		const char* kcls = nullptr, std::function<void(const P&)> after = nullptr);
bool listMore(const P& o);
bool loadCache(const P& o, const std::string& op, const Params& p);

// Settings and local files; records as XML (<result><item .../>...</result>, children nested) for
// local stores.
std::string readFile(const std::string& path);
void writeFile(const std::string& path, const std::string& data);
bool parseXml(const std::string& s, X& root);
std::string toXml(const std::vector<P>& v);
P settings();
std::string cfg(const char* k);
void setcfg(const std::string& k, const std::string& v);
void saveSettings();
void applyKV(const std::string& text);
std::string filesDir();
std::string userDir();
void rmTree(const std::string& path);
bool isTrue(const std::string& v);
extern bool g_offline;

// Native names and field pairs. JF(type, Class, Method) opens a native of business.Class.
#define JF(R, C, M) extern "C" JNIEXPORT R JNICALL Java_com_soldenor_mlplayer_business_##C##_##M
#define GET_S(C, M, F) JF(jstring, C, M)(JNIEnv* e, jobject t) { return J(e, getf(e, t, #F)); }
#define GET_I(C, M, F) JF(jint, C, M)(JNIEnv* e, jobject t) { return atoi(getf(e, t, #F).c_str()); }
#define GET_Z(C, M, F) JF(jboolean, C, M)(JNIEnv* e, jobject t) { return isTrue(getf(e, t, #F)); }
#define SET_S(C, M, F, R) JF(R, C, M)(JNIEnv* e, jobject t, jstring v) { setf(e, t, #F, S(e, v)); return (R)1; }
#define SET_I(C, M, F, R) JF(R, C, M)(JNIEnv* e, jobject t, jint v) { setf(e, t, #F, std::to_string(v)); return (R)1; }
#define SET_Z(C, M, F, R) JF(R, C, M)(JNIEnv* e, jobject t, jboolean v) { setf(e, t, #F, v ? "1" : "0"); return (R)1; }
// Get<F>/Set<F> pairs; the setter returns boolean (items) or void (V*, settings).
#define FS(C, F) GET_S(C, Get##F, F) SET_S(C, Set##F, F, jboolean)
#define FI(C, F) GET_I(C, Get##F, F) SET_I(C, Set##F, F, jboolean)
#define FZ(C, F) GET_Z(C, Get##F, F) SET_Z(C, Set##F, F, jboolean)
#define VS(C, F) GET_S(C, Get##F, F) SET_S(C, Set##F, F, void)
#define VI(C, F) GET_I(C, Get##F, F) SET_I(C, Set##F, F, void)
#define VZ(C, F) GET_Z(C, Get##F, F) SET_Z(C, Set##F, F, void)
// Constructor/destructor pairs: without and with the WeakReference for callbacks.
#define PLUMB(C) JF(void, C, nativeConstructor)(JNIEnv* e, jobject t) { ctor(e, t, nullptr); } \
	JF(void, C, nativeDestructor)(JNIEnv* e, jobject t) { dtor(e, t); }
#define PLUMBW(C) JF(void, C, nativeConstructor)(JNIEnv* e, jobject t, jobject w) { ctor(e, t, w); } \
	JF(void, C, nativeDestructor)(JNIEnv* e, jobject t) { dtor(e, t); }
#define CLONE(C) JF(jobject, C, Clone)(JNIEnv* e, jobject t) { return cloneOf(e, t); }
#define COPY(C, M) JF(jobject, C, M)(JNIEnv* e, jobject t, jobject o) { return copyFrom(e, t, o); }
// The list protocol shared by every list class.
#define LIST(C) PLUMBW(C) \
	JF(void, C, SetRequestType)(JNIEnv* e, jobject t, jint v) { LK; self(e, t)->reqtype = v; } \
	JF(void, C, Remove)(JNIEnv* e, jobject t, jint i) { removeAt(self(e, t), i); } \
	JF(jboolean, C, RequestMore)(JNIEnv* e, jobject t) { return listMore(self(e, t)); } \
	JF(jboolean, C, IsRunning)(JNIEnv* e, jobject t) { LK; return self(e, t)->running; } \
	JF(void, C, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); } \
	JF(jboolean, C, IsRefresh)(JNIEnv* e, jobject t) { LK; return self(e, t)->refresh; } \
	JF(jboolean, C, IsEnd)(JNIEnv* e, jobject t) { LK; return self(e, t)->end; } \
	JF(jint, C, GetItemCount)(JNIEnv* e, jobject t) { LK; return (jint)self(e, t)->kids.size(); }
#define LISTENER1(C) JF(void, C, nativeSetListener)(JNIEnv*, jobject, jobject) {}
#define LISTENER2(C) JF(void, C, nativeSetListener)(JNIEnv*, jobject, jobject, jobject) {}
#define REFRESH_UPDATE(C) \
	JF(jboolean, C, Refresh)(JNIEnv* e, jobject t, jobject i) { return refreshItem(e, self(e, t), i); } \
	JF(jboolean, C, Update)(JNIEnv* e, jobject t, jobject i) { return updateItem(e, self(e, t), i); }
// GetItem(int, T) fills a caller-made T; GetItem(int) builds the wrapper. Both: mangled names.
#define GETITEM_FILL(C) JF(jboolean, C, GetItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
#define GETITEM_OBJ(C) JF(jobject, C, GetItem)(JNIEnv* e, jobject t, jint i) { return objAt(e, self(e, t), i); }
#define GETITEM_BOTH(C, T) \
	JF(jboolean, C, GetItem__ILcom_soldenor_mlplayer_business_##T##_2)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); } \
	JF(jobject, C, GetItem__I)(JNIEnv* e, jobject t, jint i) { return objAt(e, self(e, t), i); }
// The ID-keyed store's record of o's Flag and ID (null when none).
P storedOf(const P& o);
// A POST of op as multipart/form-data: every value of p as a field, and the file at path (when not
// empty) as the part named field. Returns the IMCommon.TResult code like call(); -8 when the file
// cannot be read.
int upload(const std::string& op, const Params& p, const std::string& field, const std::string& path, X& r);
