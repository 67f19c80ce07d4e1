// The natives of the business classes (com.soldenor.mlplayer.business), one line per field pair
// where possible; the mechanisms are in core.cpp. Server operations: stubs/server/README.md.
#include "core.h"

#include <algorithm>

// ---- items -------------------------------------------------------------------------------------

PLUMB(CMItem)
FS(CMItem, ID) FS(CMItem, Title) FS(CMItem, Desc) FS(CMItem, Type) FS(CMItem, Flag)
GET_S(CMItem, GetImage, Image) GET_S(CMItem, GetUrl, Url)
COPY(CMItem, CopyFromCMItem) CLONE(CMItem)

// A container node: its children are the records of the items appended to it.
PLUMB(CMCatItem)
FI(CMCatItem, Count)
COPY(CMCatItem, CopyFromCMCatItem) CLONE(CMCatItem)
GETITEM_OBJ(CMCatItem)
JF(jint, CMCatItem, GetItemCount)(JNIEnv* e, jobject t) { LK; return (jint)self(e, t)->kids.size(); }
JF(void, CMCatItem, Remove)(JNIEnv* e, jobject t, jint i) { removeAt(self(e, t), i); }
JF(void, CMCatItem, Clear)(JNIEnv* e, jobject t) { LK; self(e, t)->kids.clear(); }
JF(jboolean, CMCatItem, Append)(JNIEnv* e, jobject t, jobject it) {
	P o = self(e, t), k = self(e, it);
	LK;
	o->kids.push_back(k);
	return true;
}
JF(jboolean, CMCatItem, Insert)(JNIEnv* e, jobject t, jint i, jobject it) {
	P o = self(e, t), k = self(e, it);
	LK;
	if (i < 0 || i > (jint)o->kids.size()) return false;
	o->kids.insert(o->kids.begin() + i, k);
	return true;
}
JF(jboolean, CMCatItem, Update)(JNIEnv* e, jobject t, jobject it) {
	P o = self(e, t), k = self(e, it);
	LK;
	for (auto& c : o->kids) if (fv(c, "ID") == fv(k, "ID")) { c = k; return true; }
	return false;
}

PLUMB(CMCategoryItem)
FZ(CMCategoryItem, IsSelected) FI(CMCategoryItem, GroupID) FZ(CMCategoryItem, Enablesubscription)
COPY(CMCategoryItem, CopyFromCMCategoryItem) CLONE(CMCategoryItem)
static std::vector<P> selectedKids(const P& o) {
	std::vector<P> v;
	LK;
	for (auto& k : o->kids) if (isTrue(fv(k, "IsSelected"))) v.push_back(k);
	return v;
}
JF(jint, CMCategoryItem, FrontChildItemCount)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	LK;
	std::string n = fv(o, "FrontChildItemCount");
	return n.empty() ? (jint)o->kids.size() : std::min(atoi(n.c_str()), (int)o->kids.size());
}
JF(jint, CMCategoryItem, SelectedChildItemCount)(JNIEnv* e, jobject t) { return (jint)selectedKids(self(e, t)).size(); }
JF(jboolean, CMCategoryItem, GetSelectedChildItem)(JNIEnv* e, jobject t, jint i, jobject it) {
	std::vector<P> v = selectedKids(self(e, t));
	if (i < 0 || i >= (jint)v.size()) return false;
	bindTo(e, it, v[i]);
	return true;
}

PLUMB(TAdvertItem)
FI(TAdvertItem, Timeout) FS(TAdvertItem, Url)

// Count of open items of one type: its children, or the Count the server gives.
static int openCount(const P& o) {
	LK;
	return std::max((int)o->kids.size(), atoi(fv(o, "Count").c_str()));
}
JF(jint, TUnDoneItem, GetItemCount)(JNIEnv* e, jobject t) { return openCount(self(e, t)); }

// ---- settings ------------------------------------------------------------------------------------

JF(void, CMSettings, nativeConstructor)(JNIEnv* e, jobject t) { bindTo(e, t, settings()); }
JF(void, CMSettings, nativeDestructor)(JNIEnv* e, jobject t) { dtor(e, t); }
JF(jboolean, CMSettings, Load__)(JNIEnv*, jobject) { settings(); return true; }
JF(jboolean, CMSettings, Load__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv* e, jobject, jstring u, jstring p) {
	setcfg("UserName", S(e, u));
	setcfg("UserPass", S(e, p));
	saveSettings();
	return true;
}
JF(jboolean, CMSettings, Save)(JNIEnv*, jobject) { saveSettings(); return true; }
VS(CMSettings, ServerUrl) VS(CMSettings, CenterServerUrl) VS(CMSettings, UserId) VS(CMSettings, UserName)
VS(CMSettings, RealUsername) VS(CMSettings, UserPass) VS(CMSettings, SID) VS(CMSettings, Customer)
VS(CMSettings, XMPPPwd) VS(CMSettings, XMPPJid) VS(CMSettings, XMPPManager) VS(CMSettings, XMPPHostname)
VZ(CMSettings, NewContent) VZ(CMSettings, AutoLoadMore) VZ(CMSettings, SelServer) VZ(CMSettings, AutoLogin)
VZ(CMSettings, Shake) VI(CMSettings, BufTime) VI(CMSettings, PlayMode) VI(CMSettings, APId)
VI(CMSettings, FullScreenMode)
GET_I(CMSettings, GetVersion, Version) GET_I(CMSettings, GetRotation, Rotation)
GET_S(CMSettings, GetDefautlEnterpriseID, DefautlEnterpriseID)
GET_S(CMSettings, GetDefautlEnterpriseTitle, DefautlEnterpriseTitle)
GET_S(CMSettings, GetDefautlEnterpriseSlogan, DefautlEnterpriseSlogan)
GET_S(CMSettings, GetCer, Cer) SET_S(CMSettings, setCer, Cer, void)
JF(jstring, CMSettings, GetConfig)(JNIEnv* e, jobject, jstring k) { return J(e, cfg(S(e, k).c_str())); }
JF(void, CMSettings, SetConfig)(JNIEnv* e, jobject, jstring k, jstring v) {
	setcfg(S(e, k), S(e, v));
	saveSettings();
}
// The profile of the user who leaves is forgotten.
static void forgetUser() {
	if (P m = lastOf("CMMyInfo")) { LK; m->f.clear(); }
}
// Leaving the app keeps the session for the next start; logging out ends it.
JF(jboolean, CMSettings, Logout)(JNIEnv*, jobject) { saveSettings(); return true; }
JF(jboolean, CMSettings, LogoutWithClearSid)(JNIEnv*, jobject) {
	setcfg("SID", "");
	setcfg("UserPass", "");
	saveSettings();
	forgetUser();
	return true;
}
static jboolean clearCache() {
	std::string d = filesDir();
	if (!d.empty()) rmTree(d + "/cache");
	return true;
}
JF(jboolean, CMSettings, DeleteCache)(JNIEnv*, jobject) { return clearCache(); }
// The bundled settings (res/raw/mlplayer): key=value lines.
JF(jboolean, CMSettings, Upgrade)(JNIEnv* e, jobject, jstring text) { applyKV(S(e, text)); return true; }

// ---- general -------------------------------------------------------------------------------------

PLUMB(CMGeneral)
JF(jboolean, CMGeneral, IsOffline)(JNIEnv*, jobject) { LK; return g_offline; }
JF(jboolean, CMGeneral, IsSidExist)(JNIEnv*, jobject) { return !cfg("SID").empty(); }
JF(jboolean, CMGeneral, ResetPasswordEnabled)(JNIEnv*, jobject) { return isTrue(cfg("ResetPasswordEnabled")); }
JF(jboolean, CMGeneral, SmsFindPasswordEnabled)(JNIEnv*, jobject) { return isTrue(cfg("SmsFindPasswordEnabled")); }
JF(jboolean, CMGeneral, ClearCache)(JNIEnv*, jobject) { return clearCache(); }
// A path becomes a URL on the enterprise's server; http URLs get the session so pages open signed in.
JF(jstring, CMGeneral, FormatUrlBySID)(JNIEnv* e, jobject, jstring url) {
	std::string u = S(e, url);
	if (u.empty()) return J(e, u);
	if (u.find("://") == std::string::npos) u = serverUrl() + (u[0] == '/' ? "" : "/") + u;
	if (u.compare(0, 4, "http") || u.find("sid=") != std::string::npos) return J(e, u);
	u += (u.find('?') == std::string::npos ? "?sid=" : "&sid=") + enc(cfg("SID")) + "&user=" +
		enc(cfg("UserName")) + "&customer=" + enc(cfg("Customer"));
	return J(e, u);
}

// ---- login ---------------------------------------------------------------------------------------

PLUMBW(CMLogin)

// Enterprise lookup on the center server: the enterprise's server and its switches.
static int lookup(const P& info, const std::string& eid) {
	X r;
	int c = call("GET", "enterprise", {{"eid", eid}}, r, 0, true);
	if (c) return c;
	LK;
	for (auto& kv : r.a) info->f[kv.first] = kv.second;
	for (const char* k : {"ServerUrl", "SmsFindPasswordEnabled", "ResetPasswordEnabled"})
		if (r.a.count(k)) setcfg(k, r.a[k]);
	saveSettings();
	return 0;
}

// Updates the settings silently; the listener has no event for it.
JF(jboolean, CMLogin, GetEnterpriseInfo)(JNIEnv* e, jobject, jobject info) {
	P o = self(e, info);
	std::string eid = fv(o, "ID");
	return !eid.empty() && start(o, [o, eid](int) { lookup(o, eid); });
}

JF(void, CMLogin, Login)(JNIEnv* e, jobject t, jstring eid, jstring user, jstring pwd, jstring sms, jboolean, jstring cer) {
	P o = self(e, t);
	Params p{{"eid", S(e, eid)}, {"user", S(e, user)}, {"pwd", S(e, pwd)}, {"smscode", S(e, sms)}, {"cer", S(e, cer)}};
	start(o, [o, p](int g) {
		X r;
		int c = lookup(std::make_shared<Obj>(), p[0].second);
		if (c == 0 || c == 4) c = call("POST", "login", p, r);  // an unknown eid is the login's answer
		{
			LK;
			if (o->gen != g) return;
			o->f = r.a;
			o->kids.clear();
			for (auto& k : r.k) if (k.tag == "item") o->kids.push_back(toObj(k, "TADImages", "TADImages"));
			if (c == 0) {
				for (const char* k : {"SID", "UserId", "RealUsername", "Cer", "XMPPHostname", "XMPPJid", "XMPPPwd", "XMPPManager"})
					if (r.a.count(k)) setcfg(k, r.a[k]);
				setcfg("Customer", p[0].second);
				setcfg("UserName", p[1].second);
				setcfg("UserPass", p[2].second);
				std::string users = cfg("LoggedUsers"), u = "|" + p[1].second + "|";
				o->f["FirstLogin"] = users.find(u) == std::string::npos ? "1" : "0";
				if (o->f["FirstLogin"] == "1") setcfg("LoggedUsers", (users.empty() ? "|" : users) + p[1].second + "|");
				saveSettings();
			}
		}
		finish(o, g, 4, c, atoi(r.a["HasNewVersion"].c_str()));
	});
}

JF(jboolean, CMLogin, RequestSMSCode)(JNIEnv* e, jobject t, jstring user, jstring, jstring eid, jstring phone, jstring type) {
	P o = self(e, t);
	std::string id = S(e, eid);
	Params p{{"user", S(e, user)}, {"eid", id.empty() ? cfg("Customer") : id}, {"phone", S(e, phone)}, {"type", S(e, type)}};
	return start(o, [o, p](int g) {
		X r;
		finish(o, g, 5, call("POST", "smscode", p, r));
	});
}

JF(void, CMLogin, CancelLogin)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
JF(jboolean, CMLogin, IsRunning)(JNIEnv* e, jobject t) { LK; return self(e, t)->running; }
GET_I(CMLogin, GetChangepwd, Changepwd)
JF(jboolean, CMLogin, GetImagesItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
// After a login or a restored session: the user's local folder; the last user's profile goes.
JF(void, CMLogin, LoadFromDbs)(JNIEnv*, jobject) {
	userDir();
	forgetUser();
}
// True until the user's first login on this device has been made, and for the session it started.
JF(jboolean, CMLogin, isFirstLogin)(JNIEnv* e, jobject t, jstring user) {
	std::string u = S(e, user);
	return cfg("LoggedUsers").find("|" + u + "|") == std::string::npos ||
		(isTrue(getf(e, t, "FirstLogin")) && cfg("UserName") == u);
}

// ---- lists: category tree, advert, undone counts -----------------------------------------------

LIST(CMCategory) LISTENER1(CMCategory) REFRESH_UPDATE(CMCategory) GETITEM_BOTH(CMCategory, CMCategoryItem)
// The cached tree (100, an empty list when there is none); then the server's (0).
JF(jboolean, CMCategory, GetCacheData)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	{
		LK;
		o->op = "categories";
		o->params.clear();
		o->itemCls = o->kidCls = "CMCategoryItem";
		o->page = 1;
		o->refresh = o->end = true;
	}
	return start(o, [o](int g) {
		if (!loadCache(o, "categories", {})) { LK; o->kids.clear(); }
		finish(o, g, 2, 100);
	});
}
JF(jboolean, CMCategory, UpdateCategoryList)(JNIEnv* e, jobject t) { return listReq(e, t, "categories", {}, "CMCategoryItem"); }
JF(jboolean, CMCategory, UpdateData)(JNIEnv* e, jobject t) { return listReq(e, t, "categories", {}, "CMCategoryItem"); }

LIST(CMAdvert) LISTENER1(CMAdvert) REFRESH_UPDATE(CMAdvert) GETITEM_FILL(CMAdvert)
JF(jboolean, CMAdvert, GetAdvertList)(JNIEnv* e, jobject t) { return listReq(e, t, "advert", {}, "TAdvertItem"); }

// Writes the open counts into the category tree (app entries, menu rows) as their Count.
static void badges(const P& undone) {
	P cat = lastOf("CMCategory");
	if (!cat) return;
	std::map<std::string, int> n{{"exam", 0}, {"survey", 0}, {"train_signin", 0}};
	for (auto& k : undone->kids) n[fv(k, "Type")] = openCount(k);
	std::function<void(const P&)> walk = [&](const P& c) {
		for (auto& k : c->kids) {
			auto it = n.find(fv(k, "Type"));
			if (it != n.end()) k->f["Count"] = std::to_string(it->second);
			walk(k);
		}
	};
	walk(cat);
}

LIST(CMUnDone) LISTENER1(CMUnDone) REFRESH_UPDATE(CMUnDone) GETITEM_FILL(CMUnDone)
JF(jboolean, CMUnDone, GetUnDone)(JNIEnv* e, jobject t) { return listReq(e, t, "undone", {}, "TUnDoneItem", "CMItem", badges); }

// ---- my info -------------------------------------------------------------------------------------

PLUMBW(CMMyInfo)
JF(jboolean, CMMyInfo, UpdateData)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	return start(o, [o](int g) {
		X r;
		int c = call("GET", "myinfo", {}, r);
		if (c == 0) {
			LK;
			o->f = r.a;
			o->f["Fetched"] = "1";
		}
		finish(o, g, 2, c);
	});
}
JF(void, CMMyInfo, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
JF(jboolean, CMMyInfo, IsRunning)(JNIEnv* e, jobject t) { LK; return self(e, t)->running; }
GET_Z(CMMyInfo, isFetched, Fetched)
GET_S(CMMyInfo, GetUid, Uid) GET_S(CMMyInfo, GetFullName, FullName) GET_S(CMMyInfo, GetHeadimage, Headimage)
GET_S(CMMyInfo, GetSex, Sex) GET_S(CMMyInfo, GetTitle, Title) GET_S(CMMyInfo, GetPosition, Position)
GET_S(CMMyInfo, GetDep, Dep) GET_S(CMMyInfo, GetTags, Tags) GET_S(CMMyInfo, GetDetailUrl, DetailUrl)
GET_S(CMMyInfo, GetRankUrl, RankUrl) GET_S(CMMyInfo, GetIntegralUrl, IntegralUrl)
GET_I(CMMyInfo, GetCredit, Credit) GET_I(CMMyInfo, GetIntegral, Integral) GET_I(CMMyInfo, GetValue, Value)
GET_I(CMMyInfo, GetNextvalue, Nextvalue) GET_I(CMMyInfo, GetCurrentminvalue, Currentminvalue)
GET_I(CMMyInfo, GetPositionCourseCount, PositionCourseCount)
// True when the value equals the one stored at the previous call; the new value is stored.
static jboolean sameAsLast(const std::string& v, const char* key) {
	if (cfg(key) == v) return true;
	setcfg(key, v);
	saveSettings();
	return false;
}
JF(jboolean, CMMyInfo, CompareAlias)(JNIEnv* e, jobject t) { return sameAsLast(getf(e, t, "Uid"), "PushAlias"); }
JF(jboolean, CMMyInfo, CompareTags)(JNIEnv* e, jobject t) { return sameAsLast(getf(e, t, "Tags"), "PushTags"); }

// ---- plumbing reached at start, login and in the drawer -------------------------------------------

LIST(CMContenthandler) LISTENER2(CMContenthandler) REFRESH_UPDATE(CMContenthandler)
GETITEM_BOTH(CMContenthandler, CMItem)
GET_I(CMFavorites, GetTotalCount, TotalCount)
PLUMB(CMGetNewContent)
extern "C" JNIEXPORT void JNICALL Java_com_soldenor_mlplayer_CMPlayerUtility_nativeConstructor(JNIEnv* e, jobject t, jobject w) { ctor(e, t, w); }
extern "C" JNIEXPORT void JNICALL Java_com_soldenor_mlplayer_CMPlayerUtility_nativeDestructor(JNIEnv* e, jobject t) { dtor(e, t); }

// ---- content items (course, courseware, news): fields, and the ID-keyed store behind Refresh/Update

#define ITEM_RU(C) JF(jboolean, C, Refresh)(JNIEnv* e, jobject t) { return itemRefresh(e, t); } \
	JF(jboolean, C, Update)(JNIEnv* e, jobject t) { return itemUpdate(e, t); } \
	JF(void, C, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
PLUMBW(TBrowserItem) LISTENER2(TBrowserItem) ITEM_RU(TBrowserItem) CLONE(TBrowserItem)
COPY(TBrowserItem, CopyFromTBrowserItem)
FS(TBrowserItem, Url) FS(TBrowserItem, Tag) FI(TBrowserItem, VC) FI(TBrowserItem, PV) FS(TBrowserItem, Thumbs)
FI(TBrowserItem, Commentcount) FI(TBrowserItem, Coursewarecount) FS(TBrowserItem, Brief)
FZ(TBrowserItem, Enablecomment) FZ(TBrowserItem, Enablerating) FS(TBrowserItem, Favoritedate)
FI(TBrowserItem, Model) FS(TBrowserItem, Pubdate) FZ(TBrowserItem, IsRated) FS(TBrowserItem, MarkID)
FS(TBrowserItem, MarkTitle) FS(TBrowserItem, MarkPicUrl) FZ(TBrowserItem, Enabledownload)
FZ(TBrowserItem, IsHeadItem) FZ(TBrowserItem, MyCompany) FS(TBrowserItem, Largeimage)

PLUMBW(TClassItem) LISTENER2(TClassItem) CLONE(TClassItem) COPY(TClassItem, CopyFromTClassItem)
FS(TClassItem, TrainID) FI(TClassItem, StarCount) FS(TClassItem, CommonStar) FS(TClassItem, Credit)
FS(TClassItem, Specialtopic) FS(TClassItem, Laststudydate) FI(TClassItem, Studyduration)
FI(TClassItem, MyStar) FI(TClassItem, Studyprogress) FZ(TClassItem, IsFav)

PLUMBW(TCoursewareItem) LISTENER2(TCoursewareItem) CLONE(TCoursewareItem)
COPY(TCoursewareItem, CopyFromTCoursewareItem)
FS(TCoursewareItem, SetID) FS(TCoursewareItem, DownloadUrl) FS(TCoursewareItem, EntryFilePath)
FS(TCoursewareItem, LocalFilePath) FS(TCoursewareItem, Orientation) FS(TCoursewareItem, Teacher)
FS(TCoursewareItem, LearnHours) FI(TCoursewareItem, CheckStatus) FI(TCoursewareItem, ValidTime)
FZ(TCoursewareItem, Decompressed) FZ(TCoursewareItem, IsLearned)

// ---- content lists: home page sections, browsing ------------------------------------------------

JF(jboolean, CMHomePage, Request)(JNIEnv* e, jobject t) { return listReq(e, t, "homepage", {}, "home"); }
PLUMBW(CMBrowser)
static bool contents(JNIEnv* e, jobject t, const Params& p) { return listReq(e, t, "contents", p, "content"); }
JF(jboolean, CMBrowser, Request)(JNIEnv* e, jobject t, jstring type, jstring cat) {
	return contents(e, t, {{"type", S(e, type)}, {"category", S(e, cat)}});
}
JF(jboolean, CMBrowser, RequestOrderBy)(JNIEnv* e, jobject t, jstring type, jstring cat, jstring order) {
	return contents(e, t, {{"type", S(e, type)}, {"category", S(e, cat)}, {"order", S(e, order)}});
}
JF(jboolean, CMBrowser, RequestPisitionCourse)(JNIEnv* e, jobject t) { return contents(e, t, {{"type", "course"}, {"position", "1"}}); }
JF(jboolean, CMBrowser, RequestTrain)(JNIEnv* e, jobject t, jstring type, jstring train) {
	return contents(e, t, {{"type", S(e, type)}, {"train", S(e, train)}});
}
JF(jboolean, CMBrowser, RequestMarkClass)(JNIEnv* e, jobject t, jstring tag) { return contents(e, t, {{"type", "course"}, {"tag", S(e, tag)}}); }
JF(jboolean, CMBrowser, RequestNewsById)(JNIEnv* e, jobject t, jstring id) { return contents(e, t, {{"type", "news"}, {"id", S(e, id)}}); }
JF(jboolean, CMBrowser, RequestCoursewareById)(JNIEnv* e, jobject t, jstring id) { return contents(e, t, {{"type", "courseware"}, {"id", S(e, id)}}); }

// ---- training classes ---------------------------------------------------------------------------

LIST(CMMyTrainList) GETITEM_FILL(CMMyTrainList)
JF(jboolean, CMMyTrainList, RequestTrainApplyList)(JNIEnv* e, jobject t) { return listReq(e, t, "mytrains", {}, "TMyTrainItem"); }
PLUMBW(TMyTrainItem) LISTENER2(TMyTrainItem) ITEM_RU(TMyTrainItem) CLONE(TMyTrainItem)
COPY(TMyTrainItem, CopyFromTMyTrainItem)
FS(TMyTrainItem, Title) FI(TMyTrainItem, State) FS(TMyTrainItem, Icon) FS(TMyTrainItem, Desc)
FS(TMyTrainItem, Address) FS(TMyTrainItem, Remark) FS(TMyTrainItem, ID) FZ(TMyTrainItem, IsVacated)
FZ(TMyTrainItem, IsClassTeacher) FZ(TMyTrainItem, EnableVacate) FZ(TMyTrainItem, SurveyShow)
FS(TMyTrainItem, TrainTime) FS(TMyTrainItem, ClassTeacherName) FS(TMyTrainItem, TrainNumber)
FI(TMyTrainItem, UserCount) FS(TMyTrainItem, Mode) FS(TMyTrainItem, TabList) FS(TMyTrainItem, RoomJID)
FS(TMyTrainItem, RoomID) FS(TMyTrainItem, RoomPwd)

// ---- app version --------------------------------------------------------------------------------

PLUMBW(CMVersionVerify)
JF(void, CMVersionVerify, GetVersionMsg)(JNIEnv* e, jobject t) { single(self(e, t), "GET", "version", {{"version", cfg("Version")}}); }
JF(void, CMVersionVerify, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
FS(CMVersionVerify, VerNode) FS(CMVersionVerify, VerCode) FS(CMVersionVerify, DownUrl) FZ(CMVersionVerify, ForceUpdate)

// ---- push inbox (local): every message in the user's folder, newest first; pages of 20 -----------

PLUMB(TPushItem)
FS(TPushItem, ID) FS(TPushItem, Key) FS(TPushItem, Msg) FS(TPushItem, PubDate) FZ(TPushItem, IsRead) FS(TPushItem, Type)

static const int kPushPage = 20;
static std::string pushPath() {
	std::string d = userDir();
	return d.empty() ? d : d + "/pushmsg.xml";
}
static std::vector<P>& pushAll() {
	static std::vector<P>& all = *new std::vector<P>;
	static std::string loaded = "-";
	std::string path = pushPath();
	LK;
	if (loaded != path) {
		loaded = path;
		X r;
		all.clear();
		if (parseXml(readFile(path), r))
			for (auto& k : r.k) all.push_back(toObj(k, "TPushItem", "TPushItem"));
	}
	return all;
}
// The first pages of the inbox into the list and, after a change, saved; then delivered (what 2).
static jboolean pushShow(const P& o, int pages, bool save, bool refresh = true) {
	std::vector<P>& all = pushAll();
	{
		LK;
		if (save) writeFile(pushPath(), toXml(all));
		o->page = std::max(pages, 1);
		size_t n = std::min(all.size(), (size_t)o->page * kPushPage);
		o->kids.assign(all.begin(), all.begin() + n);
		o->end = n == all.size();
		o->refresh = refresh;
	}
	return start(o, [o](int g) { finish(o, g, 2, 0); });
}
PLUMBW(CMPushMsg)
JF(jboolean, CMPushMsg, LoadFromDB)(JNIEnv* e, jobject t) { return pushShow(self(e, t), 1, false); }
JF(jboolean, CMPushMsg, LoadMore)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	int next;
	{
		LK;
		if (o->end) return false;
		next = o->page + 1;
	}
	return pushShow(o, next, false, false);
}
JF(jboolean, CMPushMsg, IsEnd)(JNIEnv* e, jobject t) { LK; return self(e, t)->end; }
JF(jboolean, CMPushMsg, IsRefresh)(JNIEnv* e, jobject t) { LK; return self(e, t)->refresh; }
JF(jint, CMPushMsg, GetItemCount)(JNIEnv* e, jobject t) { LK; return (jint)self(e, t)->kids.size(); }
GETITEM_FILL(CMPushMsg)
JF(jboolean, CMPushMsg, Refresh)(JNIEnv* e, jobject t, jobject it) {
	P i = self(e, it);
	std::vector<P>& all = pushAll();
	LK;
	for (auto& m : all) if (fv(m, "ID") == fv(i, "ID")) { if (m != i) i->f = m->f; return true; }
	return false;
}
JF(jboolean, CMPushMsg, RemoveItem)(JNIEnv* e, jobject t, jint i) {
	P o = self(e, t), m;
	std::vector<P>& all = pushAll();
	{
		LK;
		if (i < 0 || i >= (jint)o->kids.size()) return false;
		m = o->kids[i];
		all.erase(std::remove(all.begin(), all.end(), m), all.end());
	}
	return pushShow(o, o->page, true);
}
JF(void, CMPushMsg, ClearCache)(JNIEnv* e, jobject t) {
	{ LK; pushAll().clear(); }
	pushShow(self(e, t), 1, true);
}
JF(jboolean, CMPushMsg, AddPushMsg)(JNIEnv* e, jobject t, jobject it) {
	P m = std::make_shared<Obj>(), src = self(e, it);
	time_t tt = time(nullptr);
	std::vector<P>& all = pushAll();
	{
		LK;
		m->cls = "TPushItem";
		m->f = src->f;
		m->f["IsRead"] = "0";
		if (fv(m, "PubDate").empty()) m->f["PubDate"] = std::to_string((long long)tt * 1000);  // epoch ms
		if (fv(m, "ID").empty()) m->f["ID"] = std::to_string(tt) + "_" + std::to_string(all.size());
		all.insert(all.begin(), m);
	}
	return pushShow(self(e, t), 1, true);
}
JF(jboolean, CMPushMsg, SetMsgRead)(JNIEnv* e, jobject t, jstring id) {
	std::string s = S(e, id);
	bool found = false;
	{
		std::vector<P>& all = pushAll();
		LK;
		for (auto& m : all) if (fv(m, "ID") == s) { m->f["IsRead"] = "1"; found = true; }
	}
	P o = self(e, t);
	int pages;
	{ LK; pages = o->page; }
	return found && pushShow(o, pages, true);
}
JF(jint, CMPushMsg, GetUnReadCount)(JNIEnv*, jobject) {
	std::vector<P>& all = pushAll();
	LK;
	return (jint)std::count_if(all.begin(), all.end(), [](const P& m) { return !isTrue(fv(m, "IsRead")); });
}

// ---- chat groups: my groups, search -------------------------------------------------------------

LIST(CMGroup) GETITEM_FILL(CMGroup)
JF(jboolean, CMGroup, RequestMyGroupList)(JNIEnv* e, jobject t) { return listReq(e, t, "groups", {{"mine", "1"}}, "TGroupInfoItem"); }
JF(jboolean, CMGroup, SearchGroup)(JNIEnv* e, jobject t, jstring key) { return listReq(e, t, "groups", {{"key", S(e, key)}}, "TGroupInfoItem"); }
PLUMBW(TGroupInfoItem)
JF(void, TGroupInfoItem, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
FS(TGroupInfoItem, ID) GET_S(TGroupInfoItem, GetJID, JID) GET_S(TGroupInfoItem, GetName, Name)
GET_S(TGroupInfoItem, GetPwd, Pwd) GET_S(TGroupInfoItem, GetIconUrl, IconUrl) GET_I(TGroupInfoItem, GetFlag, Flag)
GET_S(TGroupInfoItem, GetDescription, Description) GET_I(TGroupInfoItem, GetUserCount, UserCount)
GET_S(TGroupInfoItem, GetRoomNumber, RoomNumber) GET_S(TGroupInfoItem, GetOwner, Owner)
// -2 until the group's detail (or a list) has told the user's place in it.
JF(jint, TGroupInfoItem, GetIsOccupant)(JNIEnv* e, jobject t) {
	std::string v = getf(e, t, "IsOccupant");
	return v.empty() ? -2 : atoi(v.c_str());
}

// ---- chat groups: detail, membership, admins and edits; the members list ------------------------

// One operation on the item's group (its ID); the reply's attributes become the item's fields.
static jboolean groupOp(JNIEnv* e, jobject t, const char* method, const char* op, Params p = {}) {
	P o = self(e, t);
	p.insert(p.begin(), {"id", fv(o, "ID")});
	return single(o, method, op, p);
}
static jboolean groupUser(JNIEnv* e, jobject t, const char* op, jstring user, Params p = {}) {
	p.insert(p.begin(), {"user", S(e, user)});
	return groupOp(e, t, "POST", op, p);
}
JF(jboolean, TGroupInfoItem, RequestDetailInfo)(JNIEnv* e, jobject t) { return groupOp(e, t, "GET", "group"); }
JF(jboolean, TGroupInfoItem, CreateGroup)(JNIEnv* e, jobject t, jstring name, jstring desc) {
	return single(self(e, t), "POST", "groupcreate", {{"name", S(e, name)}, {"desc", S(e, desc)}});
}
JF(jboolean, TGroupInfoItem, RequestEnterGroup)(JNIEnv* e, jobject t, jstring key) { return groupOp(e, t, "POST", "groupjoin", {{"key", S(e, key)}}); }
JF(jboolean, TGroupInfoItem, ApplyEnterGroup)(JNIEnv* e, jobject t, jstring why) { return groupOp(e, t, "POST", "groupapply", {{"reason", S(e, why)}}); }
JF(jboolean, TGroupInfoItem, AcceptUserApply)(JNIEnv* e, jobject t, jstring u) { return groupUser(e, t, "groupaccept", u); }
JF(jboolean, TGroupInfoItem, RefuseUserApply)(JNIEnv* e, jobject t, jstring u, jstring why) {
	return groupUser(e, t, "grouprefuse", u, {{"reason", S(e, why)}});
}
JF(jboolean, TGroupInfoItem, InviteToGroup)(JNIEnv* e, jobject t, jstring ids) { return groupOp(e, t, "POST", "groupinvite", {{"users", S(e, ids)}}); }
JF(jboolean, TGroupInfoItem, KickGroupOccupant)(JNIEnv* e, jobject t, jstring u) { return groupUser(e, t, "groupkick", u); }
JF(jboolean, TGroupInfoItem, SetGroupAdmin)(JNIEnv* e, jobject t, jstring u) { return groupUser(e, t, "groupadmin", u, {{"admin", "1"}}); }
JF(jboolean, TGroupInfoItem, RemoveGroupAdmin)(JNIEnv* e, jobject t, jstring u) { return groupUser(e, t, "groupadmin", u, {{"admin", "0"}}); }
JF(jboolean, TGroupInfoItem, ExitGroup)(JNIEnv* e, jobject t) { return groupOp(e, t, "POST", "groupexit"); }
JF(jboolean, TGroupInfoItem, DisbandGroup)(JNIEnv* e, jobject t) { return groupOp(e, t, "POST", "groupdisband"); }
JF(jboolean, TGroupInfoItem, updateGruopInfoWithName)(JNIEnv* e, jobject t, jstring v) { return groupOp(e, t, "POST", "groupedit", {{"name", S(e, v)}}); }
JF(jboolean, TGroupInfoItem, updateGruopInfoWithDesc)(JNIEnv* e, jobject t, jstring v) { return groupOp(e, t, "POST", "groupedit", {{"desc", S(e, v)}}); }
JF(jboolean, TGroupInfoItem, updateGruopInfoWithPermis)(JNIEnv* e, jobject t, jstring v) { return groupOp(e, t, "POST", "groupedit", {{"flag", S(e, v)}}); }
JF(jboolean, CMContacts, RequestOccupantsList)(JNIEnv* e, jobject t, jstring id) { return listReq(e, t, "members", {{"room", S(e, id)}}, "TContactsItem"); }

// ---- home page items, content handler requests, learning records, shake -------------------------

PLUMB(THomePageItem)
FS(THomePageItem, Id) FS(THomePageItem, Title) FS(THomePageItem, Image) FS(THomePageItem, Analyze)
FI(THomePageItem, Count) FI(THomePageItem, Join) FS(THomePageItem, Type) FS(THomePageItem, CategoryId)
FS(THomePageItem, CategoryName) FS(THomePageItem, CategoryType)

// The list's first page as it was cached (100); false when nothing was cached.
JF(jboolean, CMContenthandler, DoGetCacheList)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	std::string op;
	Params p;
	{
		LK;
		op = o->op;
		p = o->params;
	}
	if (op.empty()) return false;
	return start(o, [o, op, p](int g) {
		if (loadCache(o, op, p)) finish(o, g, 2, 100);
	});
}
// A like of the listed item with that id (course, courseware or news): what 6, new count and result.
static jboolean likeListed(JNIEnv* e, jobject t, jstring id, const char* flag) {
	P o = self(e, t), it;
	std::string s = S(e, id);
	{
		LK;
		it = findId(o, s);
	}
	std::string f = flag ? flag : it ? fv(it, "Flag") : "";
	return start(o, [o, it, s, f](int g) {
		X r;
		int c = call("POST", "like", {{"id", s}, {"flag", f}}, r);
		int pv = atoi(r.a["PV"].c_str());
		if (c == 0 && it) {
			LK;
			it->f["PV"] = std::to_string(pv);
			it->f["IsRated"] = "1";
		}
		finish(o, g, 6, pv, c);
	});
}
JF(jboolean, CMContenthandler, Rating)(JNIEnv* e, jobject t, jstring id) { return likeListed(e, t, id, "course"); }
JF(jboolean, CMContenthandler, RatingCourseinfo)(JNIEnv* e, jobject t, jstring id) { return likeListed(e, t, id, nullptr); }

JF(jboolean, CMRecentContent, Update)(JNIEnv* e, jobject t) { return listReq(e, t, "records", {}, "content"); }
JF(jboolean, CMShake, Request)(JNIEnv* e, jobject t) { return listReq(e, t, "shake", {}, "content"); }

// ---- learning-time report: queued under the files directory while the server can't be reached

PLUMB(TReportCoursewareItem)
FS(TReportCoursewareItem, CourseID) FI(TReportCoursewareItem, Progress) FI(TReportCoursewareItem, Time)
COPY(TReportCoursewareItem, CopyFromTReportCoursewareItem) CLONE(TReportCoursewareItem)

LIST(CMReportData) LISTENER1(CMReportData) REFRESH_UPDATE(CMReportData) GETITEM_BOTH(CMReportData, CMItem)
static std::string reportQueuePath() {
	std::string d = userDir();
	return d.empty() ? d : d + "/reports.xml";
}
// Sends the queued reports and then this one, oldest first; those that find no server stay queued.
// The result is this report's.
JF(jboolean, CMReportData, Report)(JNIEnv* e, jobject t, jobject item) {
	P o = self(e, t), rep = std::make_shared<Obj>(), src = self(e, item);
	std::string path = reportQueuePath();
	{
		LK;
		rep->f = src->f;
	}
	return start(o, [o, rep, path](int g) {
		static std::mutex qm;
		std::lock_guard<std::mutex> q(qm);
		std::vector<P> queue, left;
		X saved;
		if (parseXml(readFile(path), saved))
			for (auto& k : saved.k) queue.push_back(toObj(k, "CMItem", "CMItem"));
		queue.push_back(rep);
		int c = 0;
		for (auto& r : queue) {
			Params p;
			{
				LK;
				p = {{"id", fv(r, "ID")}, {"course", fv(r, "CourseID")}, {"time", fv(r, "Time")},
					{"progress", fv(r, "Progress")}, {"type", fv(r, "Type")}};
			}
			X x;
			c = call("POST", "report", p, x);
			if (c == -1 || c == 1 || c == 2) left.push_back(r);
		}
		writeFile(path, toXml(left));
		finish(o, g, 3, c);
	});
}

// ---- course detail, likes, stars, favourites, comments and replies ------------------------------

// The courses of the course pages, kept so that the store holds them for Refresh and Update.
static std::map<std::string, P>& g_courses = *new std::map<std::string, P>;

// After a course page arrived: the course (the reply's own attributes) as a record of the store.
static void keepCourse(const P& o) {
	X x;
	x.tag = "item";
	for (auto& kv : o->f) if (isupper((unsigned char)kv.first[0])) x.a[kv.first] = kv.second;
	g_courses[x.a["ID"]] = toObj(x, "content", "content");
}

// Sets fields on an item's record and on the store's record of the same item.
static void setBoth(const P& o, const std::map<std::string, std::string>& f) {
	P s = storedOf(o);
	LK;
	for (auto& kv : f) {
		o->f[kv.first] = kv.second;
		if (s) s->f[kv.first] = kv.second;
	}
}

JF(jboolean, CMCourseInfo, RequestCourseAndClass)(JNIEnv* e, jobject t, jstring id) {
	return listReq(e, t, "course", {{"id", S(e, id)}}, "content", "content", keepCourse);
}
JF(jboolean, CMCourseInfo, GetClassItem)(JNIEnv* e, jobject t, jobject it) {
	P o = self(e, t), d = self(e, it);
	LK;
	auto c = g_courses.find(fv(o, "ID"));
	if (c == g_courses.end() && !fv(o, "ID").empty()) {  // a course of the download list kept from an earlier run
		if (d != o) for (auto& kv : o->f) if (isupper((unsigned char)kv.first[0])) d->f[kv.first] = kv.second;
		return true;
	}
	if (c == g_courses.end()) return false;
	if (d != c->second) for (auto& kv : c->second->f) d->f[kv.first] = kv.second;
	return true;
}
JF(jint, CMCourseInfo, CoursewareCount)(JNIEnv* e, jobject t) { LK; return (jint)self(e, t)->kids.size(); }
JF(jboolean, CMCourseInfo, GetCourseware)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
// Selects courseware i (1) for the download of the course, or not (0).
JF(void, CMCourseInfo, SetCoursewareFlag)(JNIEnv* e, jobject t, jint i, jint flag) {
	P o = self(e, t);
	LK;
	if (i >= 0 && i < (jint)o->kids.size()) o->kids[i]->f["CoursewareFlag"] = std::to_string(flag);
}

// A like of a course, courseware or news (once a user; -14 after): the new PV, callback 6.
static jboolean like(JNIEnv* e, jobject t) {
	P o = self(e, t);
	Params p{{"id", fv(o, "ID")}, {"flag", fv(o, "Flag")}};
	return start(o, [o, p](int g) {
		X r;
		int c = call("POST", "like", p, r);
		if ((c == 0 || c == -14) && r.a.count("PV")) setBoth(o, {{"PV", r.a["PV"]}, {"IsRated", "1"}});
		finish(o, g, 6, atoi(fv(o, "PV").c_str()), c);
	});
}
JF(jboolean, TBrowserItem, Rating)(JNIEnv* e, jobject t) { return like(e, t); }
JF(jboolean, TBrowserItem, RatingCourseinfo)(JNIEnv* e, jobject t) { return like(e, t); }

// A comment on the item (a courseware's go with its course); the new Commentcount, callback 2.
JF(jboolean, TBrowserItem, SendComment)(JNIEnv* e, jobject t, jstring text, jboolean toldTeacher) {
	P o = self(e, t);
	std::string set = fv(o, "SetID"), id = fv(o, "ID");
	Params p{{"flag", fv(o, "Flag")}, {"id", set.empty() ? id : set}, {"courseware", set.empty() ? "" : id},
		{"text", S(e, text)}, {"toldteacher", toldTeacher ? "1" : "0"}};
	return start(o, [o, p](int g) {
		X r;
		int c = call("POST", "comment", p, r);
		if (c == 0) setBoth(o, {{"Commentcount", r.a["Commentcount"]}});
		finish(o, g, 2, c);
	});
}

// The user's star rating of the course: the new CommonStar, StarCount and MyStar, callback 6.
JF(jboolean, TClassItem, CommitStar)(JNIEnv* e, jobject t, jint star) {
	P o = self(e, t);
	Params p{{"id", fv(o, "ID")}, {"star", std::to_string(star)}};
	return start(o, [o, p, star](int g) {
		X r;
		int c = call("POST", "star", p, r);
		if ((c == 0 || c == -14) && r.a.count("MyStar"))
			setBoth(o, {{"CommonStar", r.a["CommonStar"]}, {"StarCount", r.a["StarCount"]}, {"MyStar", r.a["MyStar"]}});
		finish(o, g, 6, star, c);
	});
}

JF(jboolean, CMFavorites, RequestList)(JNIEnv* e, jobject t) { return listReq(e, t, "favorites", {}, "content"); }
// Removes the course from the favourites when isFav, else adds it; the store's IsFav follows and
// the list is delivered again.
JF(jboolean, CMFavorites, ToggleFavorite)(JNIEnv* e, jobject t, jstring id, jboolean isFav) {
	P o = self(e, t);
	std::string cid = S(e, id);
	{
		LK;
		o->op = "favorites";
		o->params.clear();
		o->itemCls = o->kidCls = "content";
		o->after = nullptr;
		o->page = 1;
		o->refresh = o->end = true;
	}
	return start(o, [o, cid, isFav](int g) {
		X r, l;
		int c = call("POST", "favorite", {{"id", cid}, {"fav", isFav ? "0" : "1"}}, r);
		if (c == 0) {
			P k = std::make_shared<Obj>();
			k->f = {{"Flag", "course"}, {"ID", cid}};
			setBoth(k, {{"IsFav", r.a["IsFav"]}});
			int lc = call("GET", "favorites", {}, l, 1);
			LK;
			if (o->gen == g && (lc == 0 || lc == 4)) {
				o->kids.clear();
				for (auto& x : l.k) if (x.tag == "item") o->kids.push_back(toObj(x, "content", "content"));
				o->f["TotalCount"] = l.a["TotalCount"];
			}
		}
		finish(o, g, 2, c);
	});
}

PLUMB(TCommentItem) CLONE(TCommentItem) COPY(TCommentItem, CopyFromTCommentItem)
FS(TCommentItem, Department) FS(TCommentItem, Username) FS(TCommentItem, FullName) FS(TCommentItem, Comment)
FS(TCommentItem, Datetime) FI(TCommentItem, pv) FI(TCommentItem, reply) FZ(TCommentItem, IsLiked)
PLUMB(TRepalymentItem) CLONE(TRepalymentItem) COPY(TRepalymentItem, CopyFromTRepalymentItem)
FS(TRepalymentItem, ID) FS(TRepalymentItem, Department) FS(TRepalymentItem, Username)
FS(TRepalymentItem, FullName) FS(TRepalymentItem, Comment) FS(TRepalymentItem, Datetime)
FS(TRepalymentItem, HeadImage) FI(TRepalymentItem, reply)

// Comments of a course, courseware (id = its course), news or training; real argument order:
// flag, id, courseware id ("" for the item itself).
LIST(CMComment) REFRESH_UPDATE(CMComment) GETITEM_BOTH(CMComment, TCommentItem)
JF(void, CMComment, nativesetListener)(JNIEnv*, jobject, jobject, jobject, jobject) {}
static Params commentOn(JNIEnv* e, jstring flag, jstring id, jstring ware) {
	return {{"flag", S(e, flag)}, {"id", S(e, id)}, {"courseware", S(e, ware)}};
}
JF(jboolean, CMComment, RequestCommentList)(JNIEnv* e, jobject t, jstring flag, jstring id, jstring ware) {
	return listReq(e, t, "comments", commentOn(e, flag, id, ware), "TCommentItem", "TRepalymentItem");
}
JF(jboolean, CMComment, RequestBriefComment)(JNIEnv* e, jobject t, jstring flag, jstring id, jstring ware) {
	return listReq(e, t, "comments", commentOn(e, flag, id, ware), "TCommentItem", "TRepalymentItem");
}
JF(jboolean, CMComment, SendComment)(JNIEnv* e, jobject t, jstring flag, jstring id, jstring ware, jstring text, jboolean anonymous) {
	P o = self(e, t);
	Params p = commentOn(e, flag, id, ware);
	p.push_back({"text", S(e, text)});
	p.push_back({"anonymous", anonymous ? "1" : "0"});
	return start(o, [o, p](int g) {
		X r;
		finish(o, g, 3, call("POST", "comment", p, r));
	});
}
// A like of a comment (once a user; -14 after): the listed comment's pv and IsLiked, callback 6.
JF(jboolean, CMComment, CommentLike)(JNIEnv* e, jobject t, jstring flag, jstring id, jstring ware, jstring comment) {
	P o = self(e, t);
	std::string cid = S(e, comment);
	Params p = commentOn(e, flag, id, ware);
	p.push_back({"comment", cid});
	return start(o, [o, p, cid](int g) {
		X r;
		int c = call("POST", "commentlike", p, r);
		if ((c == 0 || c == -14) && r.a.count("pv")) {
			LK;
			if (P m = findId(o, cid)) {
				m->f["pv"] = r.a["pv"];
				m->f["IsLiked"] = "1";
			}
		}
		finish(o, g, 6, atoi(r.a["pv"].c_str()), c);
	});
}

// Replies of one comment; GetTotalCount is the server's count of them.
LIST(CMRepalycomment) REFRESH_UPDATE(CMRepalycomment) GETITEM_BOTH(CMRepalycomment, TRepalymentItem)
GET_I(CMRepalycomment, GetTotalCount, TotalCount)
JF(jboolean, CMRepalycomment, RequestRepalyCommentList)(JNIEnv* e, jobject t, jstring flag, jstring comment) {
	return listReq(e, t, "replies", {{"flag", S(e, flag)}, {"comment", S(e, comment)}}, "TRepalymentItem");
}
// Real argument order: flag, id, courseware id, comment id, text.
JF(jboolean, CMRepalycomment, ReplyComment)(JNIEnv* e, jobject t, jstring flag, jstring id, jstring ware, jstring comment, jstring text) {
	P o = self(e, t);
	Params p{{"flag", S(e, flag)}, {"id", S(e, id)}, {"courseware", S(e, ware)}, {"comment", S(e, comment)}, {"text", S(e, text)}};
	return start(o, [o, p](int g) {
		X r;
		finish(o, g, 3, call("POST", "reply", p, r));
	});
}

// ---- course downloads (CMCourseDownload): HTTP with resume, zip packages, the kept list ----------

#include <netdb.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>
#include <zlib.h>

#include <chrono>
#include <cstdio>
#include <cstring>
#include <thread>

// The list is one record whose kids are the courses: the course's fields and its chosen coursewares
// as kids, kept in <files>/dld/download.xml. A course's Status: 1 downloading, 2 paused, 3 complete,
// 4 waiting (Queued=1) or failed. A courseware's Size, Downed and Speed are byte counts, Done=1 once
// it is complete, Entry its entry file under <files>/dld/download/<courseware id>/.
static P& g_dl = *new P(std::make_shared<Obj>());
static std::string& g_dlDir = *new std::string;  // the files directory the list was read from
static bool g_dlBusy = false;

// The app's files directory now (a new one is a new installation: the list is read from it).
static std::string appFilesDir(JNIEnv* e) {
	std::string d;
	jclass g = e->FindClass("com/soldenor/mlplayer/CMGlobal");
	jfieldID f = g ? e->GetStaticFieldID(g, "mApp", "Landroid/app/Application;") : nullptr;
	jobject app = f ? e->GetStaticObjectField(g, f) : nullptr;
	if (app) {
		jclass c = e->GetObjectClass(app);
		jobject file = e->CallObjectMethod(app, e->GetMethodID(c, "getFilesDir", "()Ljava/io/File;"));
		jclass fc = file ? e->GetObjectClass(file) : nullptr;
		if (fc) d = S(e, (jstring)e->CallObjectMethod(file, e->GetMethodID(fc, "getPath", "()Ljava/lang/String;")));
	}
	if (e->ExceptionCheck()) { e->ExceptionDescribe(); e->ExceptionClear(); }
	return d;
}

static P dl(JNIEnv* e) {
	std::string d = appFilesDir(e);
	LK;
	if (d != g_dlDir && !d.empty()) {
		for (auto& c : g_dl->kids) c->f["Status"] = "0";  // downloads into the old folder stop
		g_dl->kids.clear();
		g_dlDir = d;
		X r;
		if (parseXml(readFile(d + "/dld/download.xml"), r))
			for (auto& k : r.k) {
				P c = toObj(k, "CMCourseInfo", "TCoursewareItem");
				if (c->f["Status"] == "1" || isTrue(c->f["Queued"])) c->f["Status"] = "2";  // the app stopped
				c->f["Queued"] = "0";
				for (auto& w : c->kids) w->f["Speed"] = "0";
				g_dl->kids.push_back(c);
			}
	}
	return g_dl;
}

static void dlSave() {
	std::string s = "<result>";
	LK;
	for (auto& c : g_dl->kids) {
		std::string a = toXml({c}), k = toXml(c->kids);
		s += a.substr(8, a.size() - 19) + ">" + k.substr(8, k.size() - 17) + "</item>";
	}
	if (!g_dlDir.empty()) writeFile(g_dlDir + "/dld/download.xml", s + "</result>");
}

static std::string wareDir(const std::string& id) { LK; return g_dlDir + "/dld/download/" + id; }

static P dlCourse(JNIEnv* e, int i) {
	P l = dl(e);
	LK;
	return i >= 0 && i < (int)l->kids.size() ? l->kids[i] : nullptr;
}

static P dlWare(JNIEnv* e, int i, int n) {
	P c = dlCourse(e, i);
	LK;
	return c && n >= 0 && n < (int)c->kids.size() ? c->kids[n] : nullptr;
}

// A courseware of the list that is completely downloaded, by id.
static P doneWare(JNIEnv* e, const std::string& id) {
	P l = dl(e);
	LK;
	for (auto& c : l->kids)
		for (auto& w : c->kids)
			if (fv(w, "ID") == id && isTrue(fv(w, "Done"))) return w;
	return nullptr;
}

// GET url into the file at path, asking for the bytes from `from` on. go(done, total) is asked after
// each chunk; false stops. 0 complete, 1 error, 2 stopped.
static int httpFile(const std::string& url, const std::string& path, long long from,
		const std::function<bool(long long, long long)>& go) {
	std::string target, hp;
	int fd;
	if (httpConnect(url, target, hp, fd)) return 1;
	std::string req = "GET " + target + " HTTP/1.1\r\nHost: " + hp + "\r\nConnection: close\r\nUser-Agent: mlplayer\r\n";
	if (from > 0) req += "Range: bytes=" + std::to_string(from) + "-\r\n";
	req += "\r\n";
	int rc = send(fd, req.data(), req.size(), MSG_NOSIGNAL) == (ssize_t)req.size() ? 0 : 1;
	std::string head;
	FILE* f = nullptr;
	long long done = from, total = 0;
	char buf[16384];
	for (ssize_t n; !rc && (n = recv(fd, buf, sizeof buf, 0)) != 0;) {
		if (n < 0) { rc = 1; break; }
		const char* p = buf;
		if (!f) {  // still in the header
			head.append(buf, n);
			size_t he = head.find("\r\n\r\n");
			if (he == std::string::npos) continue;
			int status = head.size() > 12 ? atoi(head.c_str() + 9) : 0;
			std::string h = head.substr(0, he);
			for (auto& ch : h) ch = tolower(ch);
			size_t cl = h.find("\r\ncontent-length:");
			if (status == 200) done = 0;
			else if (status != 206) { rc = 1; break; }
			if (cl != std::string::npos) total = done + atoll(h.c_str() + cl + 17);
			if (!(f = fopen(path.c_str(), done ? "ab" : "wb"))) { rc = 1; break; }
			p = buf + n - (head.size() - he - 4);
			n = head.size() - he - 4;
		}
		if (n && fwrite(p, 1, n, f) != (size_t)n) rc = 1;
		done += n;
		if (!rc && !go(done, total)) rc = 2;
	}
	close(fd);
	if (f && fclose(f)) rc = 1;
	if (!f && !rc) rc = 1;
	return rc ? rc : total && done != total ? 1 : 0;
}

static unsigned le(const std::string& s, size_t at, int n) {
	unsigned v = 0;
	for (int i = n - 1; i >= 0; i--) v = v << 8 | (unsigned char)s[at + i];
	return v;
}

// Unpacks the zip file into dir (stored and deflated entries, each checked against its CRC).
static bool unzip(const std::string& zip, const std::string& dir) {
	std::string z = readFile(zip);
	size_t eocd = z.size() < 22 ? std::string::npos : z.rfind("PK\x05\x06");
	if (eocd == std::string::npos || eocd + 22 > z.size()) return false;
	size_t at = le(z, eocd + 16, 4);
	for (unsigned i = 0, n = le(z, eocd + 10, 2); i < n; i++) {
		if (at + 46 > z.size() || le(z, at, 4) != 0x02014b50) return false;
		unsigned method = le(z, at + 10, 2), crc = le(z, at + 16, 4), csize = le(z, at + 20, 4), usize = le(z, at + 24, 4);
		unsigned nlen = le(z, at + 28, 2), loc = le(z, at + 42, 4);
		std::string name = z.substr(at + 46, nlen);
		at += 46 + nlen + le(z, at + 30, 2) + le(z, at + 32, 2);
		if (loc + 30 > z.size()) return false;
		size_t data = loc + 30 + le(z, loc + 26, 2) + le(z, loc + 28, 2);
		if (name.empty() || name.back() == '/') continue;
		if (name[0] == '/' || name.find("..") != std::string::npos || data + csize > z.size()) return false;
		std::string out;
		if (method == 0) out = z.substr(data, csize);
		else if (method == 8 && usize) {
			out.resize(usize);
			z_stream s{};
			if (inflateInit2(&s, -MAX_WBITS) != Z_OK) return false;
			s.next_in = (Bytef*)&z[data];
			s.avail_in = csize;
			s.next_out = (Bytef*)&out[0];
			s.avail_out = usize;
			int r = inflate(&s, Z_FINISH);
			inflateEnd(&s);
			if (r != Z_STREAM_END) return false;
		} else if (method != 8) return false;
		if (out.size() != usize || crc32(0, (const Bytef*)out.data(), out.size()) != crc) return false;
		writeFile(dir + "/" + name, out);
	}
	return true;
}

static bool endsWith(const std::string& s, const char* t) {
	size_t n = strlen(t);
	return s.size() >= n && !strcasecmp(s.c_str() + s.size() - n, t);
}

// Downloads one courseware of course c, going on from the bytes already on disk; a zip package is
// unpacked beside it. 0 complete, 1 failed, 2 stopped (paused or deleted).
static int fetchWare(const P& c, const P& w, const std::string& dir) {
	std::string url, id;
	{
		LK;
		url = fv(w, "DownloadUrl").empty() ? fv(w, "Url") : fv(w, "DownloadUrl");
		id = fv(w, "ID");
	}
	if (!url.empty() && url[0] == '/') url = serverUrl() + url;
	std::string name = url.substr(0, url.find_first_of("?#"));
	name = name.substr(name.rfind('/') + 1);
	if (name.empty()) name = id;
	std::string path = dir + "/" + name;
	struct stat st;
	long long from = stat(path.c_str(), &st) ? 0 : st.st_size;
	if (!from) writeFile(path, "");  // makes the folders
	auto t0 = std::chrono::steady_clock::now();
	long long d0 = from;
	int r = httpFile(url, path, from, [&](long long done, long long total) {
		auto now = std::chrono::steady_clock::now();
		long long ms = std::chrono::duration_cast<std::chrono::milliseconds>(now - t0).count();
		LK;
		w->f["Downed"] = std::to_string(done);
		w->f["Size"] = std::to_string(total);
		if (ms >= 500) {
			w->f["Speed"] = std::to_string((done - d0) * 1000 / ms);
			t0 = now;
			d0 = done;
		}
		return fv(c, "Status") == "1";
	});
	if (r || !endsWith(name, ".zip")) {
		LK;
		w->f["Entry"] = name;
		return r;
	}
	bool ok = unzip(path, dir);
	remove(path.c_str());  // a broken package is fetched anew next time
	LK;
	w->f["Entry"] = fv(w, "EntryFilePath").empty() ? "index.html" : fv(w, "EntryFilePath");
	return ok ? 0 : 1;
}

// The worker: the course downloading now, else the first waiting one, a courseware at a time.
static void dlWork() {
	for (;;) {
		P c, w;
		std::string dir;
		{
			LK;
			for (auto& k : g_dl->kids) if (!c && fv(k, "Status") == "1") c = k;
			for (auto& k : g_dl->kids) if (!c && isTrue(fv(k, "Queued"))) c = k;
			if (!c) { g_dlBusy = false; return; }
			c->f["Status"] = "1";
			c->f["Queued"] = "0";
			for (auto& k : c->kids) if (!w && !isTrue(fv(k, "Done"))) w = k;
			if (!w) { c->f["Status"] = "3"; dlSave(); continue; }
			dir = wareDir(fv(w, "ID"));
		}
		int r = fetchWare(c, w, dir);
		LK;
		w->f["Speed"] = "0";
		if (r == 0) w->f["Done"] = "1";
		if (r == 1) c->f["Status"] = "4";
		if (std::find(g_dl->kids.begin(), g_dl->kids.end(), c) == g_dl->kids.end()) rmTree(dir);
		dlSave();
	}
}

// Course i downloads now, or waits while another one does.
static bool dlStart(JNIEnv* e, int i) {
	P c = dlCourse(e, i);
	LK;
	if (!c || fv(c, "Status") == "3" || fv(c, "Status") == "1") return false;
	bool other = false;
	for (auto& k : g_dl->kids) other |= fv(k, "Status") == "1";
	c->f["Status"] = other ? "4" : "1";
	c->f["Queued"] = other ? "1" : "0";
	dlSave();
	if (!g_dlBusy) {
		try {
			std::thread(dlWork).detach();
		} catch (...) {
			return false;
		}
		g_dlBusy = true;
	}
	return true;
}

JF(void, CMCourseDownload, nativeConstructor)(JNIEnv* e, jobject t) { bindTo(e, t, dl(e)); }
JF(void, CMCourseDownload, nativeDestructor)(JNIEnv* e, jobject t) { dtor(e, t); }
JF(jint, CMCourseDownload, GetItemCount)(JNIEnv* e, jobject) { P l = dl(e); LK; return (jint)l->kids.size(); }
JF(jboolean, CMCourseDownload, GetItem)(JNIEnv* e, jobject, jint i, jobject info) { return fillAt(e, dl(e), i, info); }
// The course of info with the coursewares flagged for download; its index, or -1.
JF(jint, CMCourseDownload, Append)(JNIEnv* e, jobject, jobject info) {
	P src = self(e, info), c = std::make_shared<Obj>(), l = dl(e);
	int i;
	{
		LK;
		c->cls = "CMCourseInfo";
		c->f = src->f;
		for (auto& k : src->kids) {
			if (!isTrue(fv(k, "CoursewareFlag"))) continue;
			P w = std::make_shared<Obj>();
			w->cls = "TCoursewareItem";
			w->f = k->f;
			w->f["Size"] = w->f["Downed"] = w->f["Speed"] = "0";
			c->kids.push_back(w);
		}
		if (c->kids.empty() || fv(c, "ID").empty() || g_dlDir.empty()) return -1;
		c->f["Status"] = "2";
		l->kids.push_back(c);
		i = (int)l->kids.size() - 1;
	}
	dlStart(e, i);
	return i;
}
JF(void, CMCourseDownload, Delete)(JNIEnv* e, jobject, jint i) {
	P l = dl(e);
	LK;
	if (i < 0 || i >= (int)l->kids.size()) return;
	P c = l->kids[i];
	c->f["Status"] = "0";  // a running download stops
	l->kids.erase(l->kids.begin() + i);
	for (auto& w : c->kids) rmTree(wareDir(fv(w, "ID")));
	dlSave();
}
JF(jint, CMCourseDownload, IndexOf)(JNIEnv* e, jobject, jstring id) {
	P l = dl(e);
	std::string s = S(e, id);
	LK;
	for (size_t i = 0; i < l->kids.size(); i++) if (fv(l->kids[i], "ID") == s) return (jint)i;
	return -1;
}
JF(jint, CMCourseDownload, Status)(JNIEnv* e, jobject, jint i) { P c = dlCourse(e, i); return c ? atoi(fv(c, "Status").c_str()) : 0; }
JF(jboolean, CMCourseDownload, Start)(JNIEnv* e, jobject, jint i) { return dlStart(e, i); }
JF(void, CMCourseDownload, Stop)(JNIEnv* e, jobject) {
	P l = dl(e);
	LK;
	for (auto& c : l->kids) if (fv(c, "Status") == "1") c->f["Status"] = "2";
	dlSave();
}
JF(jboolean, CMCourseDownload, isComplete)(JNIEnv* e, jobject, jint i, jint n) { P w = dlWare(e, i, n); return w && isTrue(fv(w, "Done")); }
static jstring wareNumber(JNIEnv* e, jint i, jint n, const char* k) {
	P w = dlWare(e, i, n);
	std::string v = w ? fv(w, k) : "";
	return J(e, v.empty() ? "0" : v);
}
JF(jstring, CMCourseDownload, GetCourseWareSize)(JNIEnv* e, jobject, jint i, jint n) { return wareNumber(e, i, n, "Size"); }
JF(jstring, CMCourseDownload, GetCourseWareDownedSize)(JNIEnv* e, jobject, jint i, jint n) { return wareNumber(e, i, n, "Downed"); }
JF(jstring, CMCourseDownload, GetCourseWareSpeed)(JNIEnv* e, jobject, jint i, jint n) { return wareNumber(e, i, n, "Speed"); }
JF(jboolean, CMCourseDownload, IsDonwloaded)(JNIEnv* e, jobject, jobject item) { return item && doneWare(e, getf(e, item, "ID")) != nullptr; }
JF(jstring, CMCourseDownload, GetEntryFilePath)(JNIEnv* e, jobject, jstring id) {
	P w = doneWare(e, S(e, id));
	return J(e, w ? fv(w, "Entry") : "");
}
JF(jstring, CMCourseDownload, GetLocalFilePath)(JNIEnv* e, jobject, jstring id) {
	std::string s = S(e, id);
	P w = doneWare(e, s);
	return J(e, w ? wareDir(s) + "/" + fv(w, "Entry") : "");
}

// ---- the WE courseware tool's package -----------------------------------------------------------

PLUMBW(CMWetools)
JF(void, CMWetools, GetWetool)(JNIEnv* e, jobject t) { single(self(e, t), "GET", "wetool", {}); }
GET_S(CMWetools, GetWeUrl, WeUrl) GET_S(CMWetools, GetWesize, Wesize) GET_S(CMWetools, GetWeversion, Weversion)

// ---- search: results grouped by type; the last five keys in the user's folder -------------------

static const size_t kSearchKeys = 5;
static std::vector<std::string>& searchKeys() {
	static std::vector<std::string>& keys = *new std::vector<std::string>;
	return keys;
}
static std::string keysPath() {
	std::string d = userDir();
	return d.empty() ? d : d + "/searchkeys.txt";
}
static void loadKeys() {
	std::string s = readFile(keysPath());
	LK;
	searchKeys().clear();
	for (size_t i = 0, n; i < s.size(); i = n + 1) {
		n = s.find('\n', i);
		if (n == std::string::npos) n = s.size();
		if (n > i) searchKeys().push_back(s.substr(i, n - i));
	}
}
static void saveKeys() {
	std::string s;
	{
		LK;
		for (auto& k : searchKeys()) s += k + "\n";
	}
	writeFile(keysPath(), s);
}
// The key goes first; an earlier equal key and the oldest beyond five go.
static void addKey(const std::string& key) {
	loadKeys();
	{
		LK;
		std::vector<std::string>& v = searchKeys();
		v.erase(std::remove(v.begin(), v.end(), key), v.end());
		v.insert(v.begin(), key);
		if (v.size() > kSearchKeys) v.resize(kSearchKeys);
	}
	saveKeys();
}
// The groups of a further page join the groups of the same type already listed.
static void mergeGroups(const P& o) {
	std::vector<P> v;
	LK;
	for (auto& g : o->kids) {
		auto it = std::find_if(v.begin(), v.end(), [&](const P& x) { return fv(x, "Type") == fv(g, "Type"); });
		if (it == v.end()) v.push_back(g);
		else (*it)->kids.insert((*it)->kids.end(), g->kids.begin(), g->kids.end());
	}
	o->kids.swap(v);
}
// A new key's search drops the last key's results first, so that a failed search shows none.
static bool search(JNIEnv* e, jobject t, const Params& p) {
	addKey(p.back().second);
	{
		P o = self(e, t);
		LK;
		o->kids.clear();
	}
	return listReq(e, t, "search", p, "CMCatItem", "content", mergeGroups);
}

LIST(CMSearchList) LISTENER1(CMSearchList) REFRESH_UPDATE(CMSearchList) GETITEM_BOTH(CMSearchList, CMItem)
JF(jboolean, CMSearchList, Search)(JNIEnv* e, jobject t, jstring type, jstring key) {
	return search(e, t, {{"type", S(e, type)}, {"key", S(e, key)}});
}
JF(jboolean, CMSearchList, SearchTrainQa)(JNIEnv* e, jobject t, jstring train, jstring key) {
	return search(e, t, {{"type", "qa"}, {"train", S(e, train)}, {"key", S(e, key)}});
}
// Drops the results (and a search under way).
JF(void, CMSearchList, ClearAll)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	cancel(o);
	LK;
	o->kids.clear();
	o->end = true;
}
JF(jboolean, CMSearchList, LoadKey)(JNIEnv*, jobject) { loadKeys(); return true; }
JF(jint, CMSearchList, GetKeyCount)(JNIEnv*, jobject) { LK; return (jint)searchKeys().size(); }
JF(jstring, CMSearchList, GetKeyItem)(JNIEnv* e, jobject, jint i) {
	std::string k;
	{
		LK;
		if (i >= 0 && i < (jint)searchKeys().size()) k = searchKeys()[i];
	}
	return J(e, k);
}
JF(void, CMSearchList, ClearKey)(JNIEnv*, jobject) {
	{ LK; searchKeys().clear(); }
	saveKeys();
}

// ---- contacts: directory search, look-ups, training members; recent contacts kept locally

GET_S(TContactsItem, GetName, Name) GET_S(TContactsItem, GetIcon, Icon) GET_S(TContactsItem, GetJid, Jid)
GET_I(TContactsItem, GetIsManager, IsManager) GET_S(TContactsItem, GetMobilenumber, Mobilenumber)
GET_S(TContactsItem, GetPhonenumber, Phonenumber) GET_S(TContactsItem, GetShortnumber, Shortnumber)
GET_S(TContactsItem, GetEmail, Email) GET_S(TContactsItem, GetOrg, Org) GET_S(TContactsItem, GetDep, Dep)

LIST(CMContacts) LISTENER1(CMContacts) REFRESH_UPDATE(CMContacts) GETITEM_FILL(CMContacts)
static bool contacts(JNIEnv* e, jobject t, const char* op, const Params& p) { return listReq(e, t, op, p, "TContactsItem"); }
JF(jboolean, CMContacts, QuickSearch)(JNIEnv* e, jobject t, jstring key) { return contacts(e, t, "contacts", {{"key", S(e, key)}}); }
JF(jboolean, CMContacts, Search)(JNIEnv* e, jobject t, jstring key) { return contacts(e, t, "contacts", {{"key", S(e, key)}}); }
JF(jboolean, CMContacts, RequestById)(JNIEnv* e, jobject t, jstring id) { return contacts(e, t, "contact", {{"id", S(e, id)}}); }
JF(jboolean, CMContacts, RequestByJid)(JNIEnv* e, jobject t, jstring jid) { return contacts(e, t, "contact", {{"jid", S(e, jid)}}); }
JF(jboolean, CMContacts, RequestByUserName)(JNIEnv* e, jobject t, jstring name) { return contacts(e, t, "contact", {{"username", S(e, name)}}); }
JF(jboolean, CMContacts, RequestTrainList)(JNIEnv* e, jobject t, jstring train) { return contacts(e, t, "members", {{"train", S(e, train)}}); }

// The user's recent contacts, newest first.
static const size_t kRecentContacts = 20;
static std::string recentPath() {
	std::string d = userDir();
	return d.empty() ? d : d + "/recentcontacts.xml";
}
static std::vector<P> recentContacts() {
	X r;
	std::vector<P> v;
	if (parseXml(readFile(recentPath()), r))
		for (auto& k : r.k) v.push_back(toObj(k, "TContactsItem", "TContactsItem"));
	return v;
}
static bool sameContact(const P& a, const P& b) { return fv(a, "ID") == fv(b, "ID"); }
JF(jboolean, CMContacts, getRecentContacts)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	{
		LK;
		o->op.clear();  // nothing more to request
		o->page = 1;
		o->refresh = o->end = true;
	}
	return start(o, [o](int g) {
		std::vector<P> v = recentContacts();
		{
			LK;
			if (o->gen == g) o->kids.swap(v);
		}
		finish(o, g, 2, 0);
	});
}
JF(jboolean, CMContacts, addRecentContact)(JNIEnv* e, jobject, jobject item) {
	P i = self(e, item), c = std::make_shared<Obj>();
	std::vector<P> v = recentContacts();
	{
		LK;
		c->cls = "TContactsItem";
		c->f = i->f;
		v.erase(std::remove_if(v.begin(), v.end(), [&](const P& k) { return sameContact(k, c); }), v.end());
		v.insert(v.begin(), c);
		if (v.size() > kRecentContacts) v.resize(kRecentContacts);
	}
	writeFile(recentPath(), toXml(v));
	return true;
}
JF(jboolean, CMContacts, isAdded)(JNIEnv* e, jobject, jobject item) {
	P i = self(e, item);
	std::vector<P> v = recentContacts();
	return std::any_of(v.begin(), v.end(), [&](const P& k) { return sameContact(k, i); });
}

// ---- questions and answers, my avatar -----------------------------------------------------------

// A wrapper filled from a list shares the list's record, which holds no callback of its own: the
// wrapper that starts a request on it gets that request's callbacks.
static P callbackTo(JNIEnv* e, jobject t) {
	P o = self(e, t);
	jclass wc = e->FindClass("java/lang/ref/WeakReference");
	jobject w = e->NewObject(wc, e->GetMethodID(wc, "<init>", "(Ljava/lang/Object;)V"), t);
	ctor(e, t, w);
	e->DeleteLocalRef(w);
	e->DeleteLocalRef(wc);
	return o;
}

LIST(CMQACategory) GETITEM_FILL(CMQACategory)
JF(jboolean, CMQACategory, UpdateData)(JNIEnv* e, jobject t) { return listReq(e, t, "qacategories", {}, "CMQACategoryItem"); }

// Questions are content records (Flag "qa"): lists, search and items share them by ID.
LIST(CMQAList) GETITEM_FILL(CMQAList)
JF(jboolean, CMQAList, Refresh)(JNIEnv* e, jobject t, jobject i) { return refreshItem(e, self(e, t), i); }
static bool questions(JNIEnv* e, jobject t, const char* scope, jstring id = nullptr, const char* key = "train") {
	Params p{{"scope", scope}};
	if (id) p.push_back({key, S(e, id)});
	return listReq(e, t, "questions", p, "content");
}
JF(jboolean, CMQAList, GetNew)(JNIEnv* e, jobject t) { return questions(e, t, "new"); }
JF(jboolean, CMQAList, GetAllQAByCategoryId)(JNIEnv* e, jobject t, jstring c) { return questions(e, t, "new", c, "category"); }
JF(jboolean, CMQAList, GetAllByTrainID)(JNIEnv* e, jobject t, jstring id) { return questions(e, t, "new", id); }
JF(jboolean, CMQAList, GetMyQuestion)(JNIEnv* e, jobject t) { return questions(e, t, "mine"); }
JF(jboolean, CMQAList, GetMyQuestionByTrainID)(JNIEnv* e, jobject t, jstring id) { return questions(e, t, "mine", id); }
JF(jboolean, CMQAList, GetMyAnswer)(JNIEnv* e, jobject t) { return questions(e, t, "answered"); }
JF(jboolean, CMQAList, GetMyAnswerByTrainID)(JNIEnv* e, jobject t, jstring id) { return questions(e, t, "answered", id); }
JF(jboolean, CMQAList, GetMyAttention)(JNIEnv* e, jobject t) { return questions(e, t, "followed"); }
JF(jboolean, CMQAList, GetMyAttentionByTrainID)(JNIEnv* e, jobject t, jstring id) { return questions(e, t, "followed", id); }

// One upload of op whose reply attributes go into the record; ends with callback(3, code).
static bool sendWith(const P& o, const std::string& op, const Params& p, const std::string& path) {
	return start(o, [o, op, p, path](int g) {
		X r;
		int c = upload(op, p, "image", path, r);
		if (c == 0) {
			LK;
			for (auto& kv : r.a) if (kv.first != "code" && kv.first != "end") o->f[kv.first] = kv.second;
		}
		finish(o, g, 3, c);
	});
}
static jboolean ask(JNIEnv* e, jobject t, const char* key, jstring id, jint anon, jint value, jstring text, jstring img, jstring experts) {
	return sendWith(self(e, t), "ask", {{key, S(e, id)}, {"anonymous", std::to_string(anon)}, {"reward", std::to_string(value)},
		{"question", S(e, text)}, {"experts", S(e, experts)}}, S(e, img));
}
JF(jboolean, CMQAList, AskQuestion)(JNIEnv* e, jobject t, jstring c, jint anon, jint value, jstring text, jstring img, jstring ex) {
	return ask(e, t, "category", c, anon, value, text, img, ex);
}
JF(jboolean, CMQAList, AskQuestionByTrainID)(JNIEnv* e, jobject t, jstring id, jint anon, jint value, jstring text, jstring img, jstring ex) {
	return ask(e, t, "train", id, anon, value, text, img, ex);
}

// A field whose name holds "_": its JNI name escapes it as "_1".
#define FSU(C, J, F) GET_S(C, Get##J, F) SET_S(C, Set##J, F, jboolean)
PLUMBW(TQAItem) CLONE(TQAItem) COPY(TQAItem, CopyFromTQAItem)
JF(void, TQAItem, nativeSetListener)(JNIEnv*, jobject, jobject, jobject, jobject) {}
JF(jboolean, TQAItem, Refresh)(JNIEnv* e, jobject t) { return itemRefresh(e, t); }
JF(jboolean, TQAItem, Update)(JNIEnv* e, jobject t) { return itemUpdate(e, t); }
JF(void, TQAItem, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
FS(TQAItem, Trainid) FS(TQAItem, Question) FS(TQAItem, Thumburl) FSU(TQAItem, Pic_1url, Pic_url) FS(TQAItem, Qcategoryid)
FS(TQAItem, Qcategorytitle) FSU(TQAItem, Questioner_1fullname, Questioner_fullname) FSU(TQAItem, Questioner_1icon, Questioner_icon)
FSU(TQAItem, Questioner_1username, Questioner_username) FS(TQAItem, Pubdate) FI(TQAItem, Answercount) FI(TQAItem, PV) FI(TQAItem, VC)
FI(TQAItem, Value) FZ(TQAItem, Isresolved) FZ(TQAItem, Isanonymity) FZ(TQAItem, IsTop) FI(TQAItem, Attention)
JF(jboolean, TQAItem, RequestInfo)(JNIEnv* e, jobject t) {
	P o = callbackTo(e, t);
	return single(o, "GET", "question", {{"id", fv(o, "ID")}});
}
// AnswerQuestion(question id, anonymous 0/1, text[, image path]), the order its callers use.
static jboolean answer(JNIEnv* e, jobject t, jstring qid, jint anon, jstring text, jstring img) {
	P o = callbackTo(e, t);
	return sendWith(o, "answer", {{"id", S(e, qid)}, {"anonymous", std::to_string(anon)}, {"answer", S(e, text)}}, S(e, img));
}
JF(jboolean, TQAItem, AnswerQuestion__Ljava_lang_String_2ILjava_lang_String_2)(JNIEnv* e, jobject t, jstring a, jint b, jstring c) {
	return answer(e, t, a, b, c, nullptr);
}
JF(jboolean, TQAItem, AnswerQuestion__Ljava_lang_String_2ILjava_lang_String_2Ljava_lang_String_2)(JNIEnv* e, jobject t, jstring a, jint b, jstring c, jstring d) {
	return answer(e, t, a, b, c, d);
}
// Follow or unfollow: the new Attention goes to the rating listener (new value, result).
JF(jboolean, TQAItem, AttentionQuestion)(JNIEnv* e, jobject t) {
	P o = callbackTo(e, t);
	std::string id = fv(o, "ID");
	return start(o, [o, id](int g) {
		X r;
		int c = call("POST", "follow", {{"id", id}}, r);
		if (c == 0) { LK; o->f["Attention"] = r.a["Attention"]; }
		finish(o, g, 6, atoi(fv(o, "Attention").c_str()), c);
	});
}

PLUMB(TAnswerItem)
FS(TAnswerItem, ID) FS(TAnswerItem, Answer) FSU(TAnswerItem, Answerer_1username, Answerer_username) FSU(TAnswerItem, Answerer_1fullname, Answerer_fullname)
FSU(TAnswerItem, Answerer_1icon, Answerer_icon) FS(TAnswerItem, Pubdate) FI(TAnswerItem, Isliked) FZ(TAnswerItem, IsInternalLecturer)
FI(TAnswerItem, PV) FI(TAnswerItem, Answerflag) FSU(TAnswerItem, Pic_1url, Pic_url) FS(TAnswerItem, Thumburl)
GET_S(TAnswerItem, GetAnswerItemID, ID) GET_S(TAnswerItem, GetAnswerItemFullName, Answerer_fullname)
GET_S(TAnswerItem, GetAnswerItemAnswer, Answer) GET_S(TAnswerItem, GetAnswerItemUserName, Answerer_username)
GET_S(TAnswerItem, GetAnswerItemIcon, Answerer_icon) GET_S(TAnswerItem, GetAnswerItemThumburl, Thumburl)
GET_S(TAnswerItem, GetAnswerItemPicurl, Pic_url) GET_S(TAnswerItem, GetAnswerItemPubdate, Pubdate)

// The answers of a question: the best one (Answerflag 1, first on page 1) is kept beside the list.
// Keyed by the list's record, which the weak pointer tells from a later record at the same address.
static std::map<const Obj*, std::pair<std::weak_ptr<Obj>, P>>& g_best = *new std::map<const Obj*, std::pair<std::weak_ptr<Obj>, P>>;
static P bestOf(const P& o) {
	LK;
	auto it = g_best.find(o.get());
	return it == g_best.end() || it->second.first.lock() != o ? nullptr : it->second.second;
}
LIST(CMQuestionDetail) GETITEM_FILL(CMQuestionDetail)
JF(jboolean, CMQuestionDetail, GetDetail)(JNIEnv* e, jobject t, jstring qid) {
	return listReq(e, t, "answers", {{"id", S(e, qid)}}, "TAnswerItem", nullptr, [](const P& o) {
		LK;
		if (o->page <= 1) g_best.erase(o.get());
		for (auto it = o->kids.begin(); it != o->kids.end(); ++it)
			if (fv(*it, "Answerflag") == "1") { g_best[o.get()] = {o, *it}; o->kids.erase(it); break; }
	});
}
JF(jboolean, CMQuestionDetail, HasAnswerFlag)(JNIEnv* e, jobject t) { return bestOf(self(e, t)) != nullptr; }
JF(jboolean, CMQuestionDetail, GetHasFlagAnswerItem)(JNIEnv* e, jobject t, jobject it) {
	P b = bestOf(self(e, t));
	if (b && it) bindTo(e, it, b);
	return b != nullptr;
}
JF(jint, CMQuestionDetail, GetAnswerCount)(JNIEnv* e, jobject t) { return atoi(getf(e, t, "Count").c_str()); }
JF(jboolean, CMQuestionDetail, Refresh)(JNIEnv* e, jobject t, jobject i) { return refreshItem(e, self(e, t), i); }
// A like goes to the rating listener (new like count, result): -14 when liked before.
JF(jboolean, CMQuestionDetail, LikeAnswer)(JNIEnv* e, jobject t, jstring qid, jstring aid) {
	P o = self(e, t);
	std::string q = S(e, qid), a = S(e, aid);
	return start(o, [o, q, a](int g) {
		X r;
		int c = call("POST", "likeanswer", {{"id", q}, {"answer", a}}, r);
		P k = findId(o, a);
		if (!k && bestOf(o) && fv(bestOf(o), "ID") == a) k = bestOf(o);
		if ((c == 0 || c == -14) && k) {  // -14: liked before
			LK;
			k->f["Isliked"] = "1";
			k->f["PV"] = r.a["PV"];
		}
		finish(o, g, 6, atoi(r.a["PV"].c_str()), c);
	});
}
JF(jboolean, CMQuestionDetail, SetBestAnswer)(JNIEnv* e, jobject t, jstring qid, jstring aid) {
	P o = self(e, t);
	std::string q = S(e, qid), a = S(e, aid);
	return start(o, [o, q, a](int g) {
		X r;
		finish(o, g, 3, call("POST", "bestanswer", {{"id", q}, {"answer", a}}, r));
	});
}

// The avatar goes up as the part "image"; the reply's Headimage is the new URL.
JF(jboolean, CMMyInfo, UpheadPhoto)(JNIEnv* e, jobject t, jstring path) {
	return sendWith(self(e, t), "uploadhead", {}, S(e, path));
}

// ---- trainings: class info, leave, applications, audits, sign-in --------------------------------

// A request whose reply attributes update the record (single) on an item's own id.
static jboolean trainReq(JNIEnv* e, jobject t, const char* method, const char* op, Params p, int what) {
	p.insert(p.begin(), {"id", getf(e, t, "ID")});
	return single(self(e, t), method, op, p, what);
}
JF(jboolean, TMyTrainItem, RequestInfo)(JNIEnv* e, jobject t) { return trainReq(e, t, "GET", "train", {}, 2); }
JF(jboolean, TMyTrainItem, Vacate)(JNIEnv* e, jobject t, jstring reason) { return trainReq(e, t, "POST", "vacate", {{"reason", S(e, reason)}}, 3); }

LIST(CMTrainApplyList) LISTENER1(CMTrainApplyList) REFRESH_UPDATE(CMTrainApplyList) GETITEM_FILL(CMTrainApplyList)
JF(jboolean, CMTrainApplyList, RequestTrainApplyList)(JNIEnv* e, jobject t, jstring flag) {
	return listReq(e, t, "trainapplies", {{"flag", S(e, flag)}}, "TTrainApplyItem");
}
JF(jboolean, CMTrainApplyList, RemoveSuccessItem)(JNIEnv* e, jobject t, jint i) { removeAt(self(e, t), i); return true; }
PLUMBW(TTrainApplyItem) LISTENER2(TTrainApplyItem) ITEM_RU(TTrainApplyItem) COPY(TTrainApplyItem, CopyFromTTrainApplyItem)
FS(TTrainApplyItem, ID) FS(TTrainApplyItem, Title) FS(TTrainApplyItem, Desc) FS(TTrainApplyItem, ValidTime)
FS(TTrainApplyItem, ImageURL) FZ(TTrainApplyItem, NeedAudit) FI(TTrainApplyItem, AppliedNum) FI(TTrainApplyItem, EnableApply)
FI(TTrainApplyItem, EnableReview) FI(TTrainApplyItem, EnableCancelApply) FZ(TTrainApplyItem, IsTeacher)
FS(TTrainApplyItem, TrainID) FS(TTrainApplyItem, TrainTime) FS(TTrainApplyItem, Address) FS(TTrainApplyItem, ClassTeacherName)
FS(TTrainApplyItem, PlanPerson) FS(TTrainApplyItem, AppliedTime) FS(TTrainApplyItem, ApplyTime) FI(TTrainApplyItem, IsPass)
FS(TTrainApplyItem, Flag)
JF(jboolean, TTrainApplyItem, RequestInfo)(JNIEnv* e, jobject t) { return trainReq(e, t, "GET", "trainapply", {}, 2); }
JF(jboolean, TTrainApplyItem, Apply)(JNIEnv* e, jobject t) { return trainReq(e, t, "POST", "trainapply", {{"action", "apply"}}, 3); }
JF(jboolean, TTrainApplyItem, CancelApply)(JNIEnv* e, jobject t) { return trainReq(e, t, "POST", "trainapply", {{"action", "cancel"}}, 3); }

LIST(CMTrainAuditList) LISTENER1(CMTrainAuditList) REFRESH_UPDATE(CMTrainAuditList) GETITEM_BOTH(CMTrainAuditList, TTrainAuditItem)
JF(jboolean, CMTrainAuditList, RequesList)(JNIEnv* e, jobject t, jstring type) { return listReq(e, t, "audits", {{"type", S(e, type)}}, "TTrainAuditItem"); }
PLUMBW(TTrainAuditItem) LISTENER1(TTrainAuditItem) ITEM_RU(TTrainAuditItem) CLONE(TTrainAuditItem)
COPY(TTrainAuditItem, CopyFromTTrainAuditItem)
FS(TTrainAuditItem, ApplyID) FS(TTrainAuditItem, ApplyTitle) FS(TTrainAuditItem, ApplicantID) FS(TTrainAuditItem, ApplicantDep)
FS(TTrainAuditItem, ApplicantName) FS(TTrainAuditItem, ApplyTime) FS(TTrainAuditItem, AppliedTime) FI(TTrainAuditItem, State)
FS(TTrainAuditItem, RejectReason) FS(TTrainAuditItem, Flag)
// The new State and RejectReason come back into the list's record, which every bind reads.
JF(jboolean, TTrainAuditItem, Audit)(JNIEnv* e, jobject t, jboolean pass, jstring reason) {
	return trainReq(e, t, "POST", "audit", {{"pass", pass ? "1" : "0"}, {"reason", S(e, reason)}}, 3);
}

LIST(CMTrainAuditProcessList) LISTENER1(CMTrainAuditProcessList) REFRESH_UPDATE(CMTrainAuditProcessList)
GETITEM_BOTH(CMTrainAuditProcessList, TTrainAuditProcessItem)
JF(jboolean, CMTrainAuditProcessList, RequesList)(JNIEnv* e, jobject t, jstring id, jstring type) {
	return listReq(e, t, "auditprocess", {{"id", S(e, id)}, {"type", S(e, type)}}, "TTrainAuditProcessItem");
}
PLUMB(TTrainAuditProcessItem) CLONE(TTrainAuditProcessItem) COPY(TTrainAuditProcessItem, CopyFromTTrainAuditProcessItem)
FI(TTrainAuditProcessItem, State) FS(TTrainAuditProcessItem, AuditUID) FS(TTrainAuditProcessItem, AuditName)
FS(TTrainAuditProcessItem, TrainIDorApplyID) FS(TTrainAuditProcessItem, AuditDep) FS(TTrainAuditProcessItem, AuditTime)
FS(TTrainAuditProcessItem, Reason)

LIST(CMTrainSignInList) LISTENER1(CMTrainSignInList) REFRESH_UPDATE(CMTrainSignInList) GETITEM_FILL(CMTrainSignInList)
JF(jboolean, CMTrainSignInList, RequestTrainApplyList)(JNIEnv* e, jobject t, jstring flag) {
	return listReq(e, t, "signins", {{"flag", S(e, flag)}}, "TTrainSignInItem");
}
JF(jboolean, CMTrainSignInList, RequestApplyListByTrainID)(JNIEnv* e, jobject t, jstring train) {
	return listReq(e, t, "signins", {{"train", S(e, train)}}, "TTrainSignInItem");
}
JF(jboolean, CMTrainSignInList, RemoveSuccessItem)(JNIEnv* e, jobject t, jint i) { removeAt(self(e, t), i); return true; }
PLUMBW(TTrainSignInItem) LISTENER2(TTrainSignInItem) ITEM_RU(TTrainSignInItem) COPY(TTrainSignInItem, CopyFromTTrainSignInItem)
FS(TTrainSignInItem, ID) FS(TTrainSignInItem, Title) FS(TTrainSignInItem, ImageURL) FZ(TTrainSignInItem, IsClassTeacher)
FS(TTrainSignInItem, Address) FS(TTrainSignInItem, Time) FI(TTrainSignInItem, Mode) FS(TTrainSignInItem, SignInTime)
FS(TTrainSignInItem, TrainID) FI(TTrainSignInItem, SignInNum) FS(TTrainSignInItem, Flag)
JF(jboolean, TTrainSignInItem, RequestInfo)(JNIEnv* e, jobject t) { return trainReq(e, t, "GET", "signin", {}, 2); }
JF(jboolean, TTrainSignInItem, SignInTrain)(JNIEnv* e, jobject t) { return trainReq(e, t, "POST", "signin", {{"action", "sign"}}, 3); }

// The head teacher's sign form: members not signed (kind 0) or signed (1); reminders, the time of
// the last one kept in the settings per user and session.
LIST(CMMyTrainSignList) GETITEM_FILL(CMMyTrainSignList)
JF(jboolean, CMMyTrainSignList, GetTrainSignList)(JNIEnv* e, jobject t, jint kind, jstring id) {
	return listReq(e, t, "signform", {{"kind", std::to_string(kind)}, {"id", S(e, id)}}, "CMItem");
}
GET_I(CMMyTrainSignList, GetTotalCount, TotalCount) GET_I(CMMyTrainSignList, GetTrainMemberCount, MemberCount)
static std::string signPushKey(const std::string& id) { return "SignPush." + cfg("UserName") + "." + id; }
JF(jstring, CMMyTrainSignList, GetPushDuration)(JNIEnv* e, jobject, jstring id) {
	std::string last = cfg(signPushKey(S(e, id)).c_str());
	return J(e, std::to_string(last.empty() ? 86400 : (long long)time(nullptr) - atoll(last.c_str())));
}
JF(jboolean, CMMyTrainSignList, PushMemberSign)(JNIEnv* e, jobject t, jstring sign) {
	P o = self(e, t);
	std::string id = S(e, sign);
	return start(o, [o, id](int g) {
		X r;
		int c = call("POST", "signremind", {{"id", id}}, r);
		if (c == 0) {
			setcfg(signPushKey(id), std::to_string((long long)time(nullptr)));
			saveSettings();
		}
		finish(o, g, 3, c);
	});
}

// ---- passwords, feedback ------------------------------------------------------------------------

// The third value is the SMS code, or the e-mail where the enterprise has no SMS recovery.
PLUMBW(CMRetrievePass)
JF(void, CMRetrievePass, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
JF(void, CMRetrievePass, FindPWD)(JNIEnv* e, jobject t, jstring user, jstring phone, jstring third) {
	bool sms = isTrue(cfg("SmsFindPasswordEnabled"));
	single(self(e, t), "POST", "findpwd", {{"user", S(e, user)}, {"phone", S(e, phone)}, {sms ? "code" : "email", S(e, third)}}, 3);
}
GET_S(CMRetrievePass, getPMsg, PMsg)

PLUMBW(CMResetPassword)
JF(void, CMResetPassword, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
JF(void, CMResetPassword, ChangePWD)(JNIEnv* e, jobject t, jstring user, jstring code, jstring pwd) {
	single(self(e, t), "POST", "resetpwd", {{"user", S(e, user)}, {"code", S(e, code)}, {"pwd", S(e, pwd)}}, 3);
}
// The stored password follows a successful change, so the next automatic sign-in still works.
JF(void, CMResetPassword, Commit)(JNIEnv* e, jobject t, jstring old, jstring pwd) {
	P o = self(e, t);
	std::string np = S(e, pwd);
	Params p{{"old", S(e, old)}, {"pwd", np}};
	start(o, [o, p, np](int g) {
		X r;
		int c = call("POST", "changepwd", p, r);
		if (c == 0) {
			setcfg("UserPass", np);
			saveSettings();
		}
		finish(o, g, 3, c);
	});
}

PLUMBW(CMFeedback)
JF(void, CMFeedback, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
JF(jboolean, CMFeedback, CommitFeedback)(JNIEnv* e, jobject t, jstring text, jstring contact) {
	return single(self(e, t), "POST", "feedback", {{"text", S(e, text)}, {"contact", S(e, contact)}}, 3);
}

// ---- tasks, statistics --------------------------------------------------------------------------

LIST(CMTaskList) LISTENER1(CMTaskList) REFRESH_UPDATE(CMTaskList) GETITEM_BOTH(CMTaskList, CMItem)
JF(jboolean, CMTaskList, GetTaskList)(JNIEnv* e, jobject t) { return listReq(e, t, "tasks", {}, "CMItem"); }
// Removes the item at i; a refresh then rebuilds the Java list without it, as CMPushMsg's does.
static jboolean removeShown(JNIEnv* e, jobject t, jint i) {
	P o = self(e, t);
	{
		LK;
		if (i < 0 || i >= (jint)o->kids.size()) return false;
		o->kids.erase(o->kids.begin() + i);
		o->refresh = true;
	}
	return start(o, [o](int g) { finish(o, g, 2, 0); });
}
JF(jboolean, CMTaskList, RemoveItem)(JNIEnv* e, jobject t, jint i) { return removeShown(e, t, i); }

// Groups (CMCatItem) of figures (TStatisticItem: Title, Value, Unit).
LIST(CMStatistic) LISTENER1(CMStatistic) REFRESH_UPDATE(CMStatistic) GETITEM_BOTH(CMStatistic, CMItem)
JF(jboolean, CMStatistic, Request)(JNIEnv* e, jobject t) { return listReq(e, t, "statistics", {}, "CMCatItem", "TStatisticItem"); }
JF(jboolean, CMStatistic, RequestMyStatistic)(JNIEnv* e, jobject t) { return listReq(e, t, "mystatistics", {}, "CMCatItem", "TStatisticItem"); }
GET_S(CMStatistic, GetAdminRange, AdminRange)
PLUMB(TStatisticItem) FS(TStatisticItem, Unit) FS(TStatisticItem, Value) COPY(TStatisticItem, CopyFromTStatisticItem)

// ---- new content: what was published since the last update; Kind 1 course, 2 news, 3 exam,
// 4 exercise, 5 survey --------------------------------------------------------------------------------

// On the calling thread (the service's timer): the class has no listener. Each user asks from the
// time the server gave at their last update.
JF(jboolean, CMGetNewContent, Update)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	std::string key = "NewContentSince_" + cfg("UserName");
	X r;
	int c = call("GET", "newcontent", {{"since", cfg(key.c_str())}}, r);
	if (c != 0 && c != 4) return false;
	LK;
	o->kids.clear();
	for (auto& k : r.k) if (k.tag == "item") o->kids.push_back(toObj(k, "content", "content"));
	setcfg(key, r.a["Now"]);
	saveSettings();
	return true;
}
JF(jint, CMGetNewContent, GetItemCount)(JNIEnv* e, jobject t) { LK; return (jint)self(e, t)->kids.size(); }
JF(jint, CMGetNewContent, GetItemType)(JNIEnv* e, jobject t, jint i) {
	P o = self(e, t);
	LK;
	return i >= 0 && i < (jint)o->kids.size() ? atoi(fv(o->kids[i], "Kind").c_str()) : 0;
}
JF(jboolean, CMGetNewContent, GetBrowserItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
JF(jboolean, CMGetNewContent, GetExamItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
JF(jboolean, CMGetNewContent, GetExerciseItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
JF(jboolean, CMGetNewContent, GetSurveyItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }

// ---- exams and exercises: lists, question sets, drafts, failed commits, wrong questions

// A question set (CMWrongQuestion, CMExam, CMExercise) holds its questions as children: ID, Type,
// Question, RightAnswer, Description, Answer, MyAnswer (an earlier attempt), Checked (answer shown),
// Wrong (in the wrong-question book), Right; their options are their children: Text, Check,
// MyAnswer. A choice question's Answer is the letters of its checked options (A the first), as the
// server's RightAnswer. Fields of the set: Mode (exam, view, exercise, wrong), Id, CurIndex,
// Committed. Files in the user's folder: exam_<id>.xml (exam draft, and a failed commit's answers),
// examlocal.xml (time left and question of each exam), examfailed.xml (failed commits),
// exercise_<id>.xml (exercise answers) and wrong_<id>.xml (the exercise's wrong-question book).

static int ival(const P& o, const char* k) { return atoi(fv(o, k).c_str()); }
static std::string upath(const std::string& name) {
	std::string d = userDir();
	return d.empty() ? d : d + "/" + name;
}
// The first record of a local file, with its children; null when there is none.
static P loadRec(const std::string& name) {
	X r;
	if (!parseXml(readFile(upath(name)), r) || r.k.empty()) return nullptr;
	return toObj(r.k[0], "", "TQuestionItem");
}
static std::vector<P> loadList(const std::string& name) {
	X r;
	std::vector<P> v;
	if (parseXml(readFile(upath(name)), r))
		for (auto& k : r.k) v.push_back(toObj(k, "CMItem", "CMItem"));
	return v;
}
static void saveList(const std::string& name, const std::vector<P>& v) { writeFile(upath(name), toXml(v)); }
static std::vector<P>::iterator byId(std::vector<P>& v, const std::string& id) {
	return std::find_if(v.begin(), v.end(), [&](const P& o) { return fv(o, "ID") == id; });
}

static P qAt(const P& set, int i) {
	LK;
	return i >= 0 && i < (int)set->kids.size() ? set->kids[i] : nullptr;
}
static P qCur(const P& set) { return qAt(set, ival(set, "CurIndex")); }
static bool answered(const P& q) { return q && !fv(q, "Answer").empty(); }
static bool answerRight(const P& q) { return answered(q) && fv(q, "Answer") == fv(q, "RightAnswer"); }
static int countIf(const P& set, bool (*pred)(const P&)) {
	if (!set) return 0;
	LK;
	return (int)std::count_if(set->kids.begin(), set->kids.end(), pred);
}
// Forgets the answer given (keeps Wrong unless all).
static void clearAnswer(const P& q, bool all) {
	for (const char* k : {"Answer", "Checked", "Right"}) q->f[k] = "";
	if (all) q->f["Wrong"] = "";
	for (auto& o : q->kids) o->f["Check"] = "0";
}
static P copyOf(const P& o) {
	P c = std::make_shared<Obj>(*o);
	c->cb.reset();
	for (auto& k : c->kids) k = copyOf(k);
	return c;
}

// The questions of a reply into the set; options mark the user's earlier answer (MyAnswer).
static void fillSet(const P& o, const X& r) {
	std::vector<P> v;
	for (auto& k : r.k) if (k.tag == "item") v.push_back(toObj(k, "TQuestionItem", "TOption"));
	LK;
	for (auto& q : v)
		for (size_t i = 0; i < q->kids.size(); i++)
			q->kids[i]->f["MyAnswer"] = fv(q, "MyAnswer").find(char('A' + i)) == std::string::npos ? "0" : "1";
	o->kids.swap(v);
	o->f["Duration"] = r.a.count("Duration") ? r.a.at("Duration") : "";
}
// Answers kept on the device (draft, exercise status) into the set's questions, by question ID.
static void mergeAnswers(const P& o, const P& saved) {
	if (!saved) return;
	LK;
	for (auto& q : o->kids)
		for (auto& s : saved->kids) {
			if (fv(s, "ID") != fv(q, "ID")) continue;
			for (const char* k : {"Answer", "Checked", "Wrong", "Right"}) q->f[k] = fv(s, k);
			for (size_t i = 0; i < q->kids.size() && i < s->kids.size(); i++) q->kids[i]->f["Check"] = fv(s->kids[i], "Check");
		}
}
// Loads the set of op for id; after runs on the filled set before callback(2, code).
static void loadSet(JNIEnv* e, jobject t, const char* op, const std::string& id, const char* mode,
		std::function<void(const P&)> after = nullptr) {
	P o = self(e, t);
	{
		LK;
		o->kids.clear();
		o->f = {{"Mode", mode}, {"Id", id}, {"CurIndex", "0"}};
	}
	std::string name = op;
	start(o, [o, name, id, after](int g) {
		X r;
		int c = call("GET", name, {{"id", id}}, r);
		if (c == 0) {
			LK;
			if (o->gen != g) return;
			fillSet(o, r);
			if (after) after(o);
		}
		finish(o, g, 2, c);
	});
}

// The time left (RemainTime, seconds) and question (CurrIndex) of each exam, kept on the device.
static void examLocal(const P& it) {
	std::vector<P> v = loadList("examlocal.xml");
	auto l = byId(v, fv(it, "ID"));
	LK;
	it->f["RemainTime"] = l != v.end() ? fv(*l, "RemainTime") : std::to_string(ival(it, "Duration") * 60);
	it->f["CurrIndex"] = l != v.end() ? fv(*l, "CurrIndex") : "0";
}
// Puts rec in place of the record with its ID (add), or drops that record; true when it was there.
static bool putById(std::vector<P>& v, const P& rec, bool add) {
	auto old = byId(v, fv(rec, "ID"));
	bool found = old != v.end();
	if (found) v.erase(old);
	if (add) v.push_back(rec);
	return found;
}
static void forgetExamLocal(const std::string& id) {
	std::vector<P> v = loadList("examlocal.xml");
	P rec = std::make_shared<Obj>();
	rec->f["ID"] = id;
	if (putById(v, rec, false)) saveList("examlocal.xml", v);
}
static void examLocals(const P& list) {
	std::vector<P> v;
	{ LK; v = list->kids; }
	for (auto& k : v) examLocal(k);
}

PLUMB(TExamListItem) COPY(TExamListItem, CopyFromTExamListItem) CLONE(TExamListItem)
FS(TExamListItem, Category) FS(TExamListItem, Pubdate) FS(TExamListItem, Dstime) FS(TExamListItem, ExpireDate)
FS(TExamListItem, Completetime) FS(TExamListItem, Times) FS(TExamListItem, Testscores) FS(TExamListItem, Rankurl)
FI(TExamListItem, Questioncount) FI(TExamListItem, Requirecount) FI(TExamListItem, Fullmark)
FI(TExamListItem, Passmark) FI(TExamListItem, Duration) FI(TExamListItem, RemainTime) FI(TExamListItem, Ranking)
FI(TExamListItem, EnableExam) FI(TExamListItem, Usercompletecount) FI(TExamListItem, Uncompletecount)
FI(TExamListItem, TotalNumber) FI(TExamListItem, CurrNumber) FI(TExamListItem, CurrIndex)
FZ(TExamListItem, IsCompleted) FZ(TExamListItem, ViewAnswer)

LIST(CMExamList) GETITEM_FILL(CMExamList)
// Flag true: the exams the user committed; false: those still to do.
JF(jboolean, CMExamList, GetList)(JNIEnv* e, jobject t, jboolean done) {
	return listReq(e, t, "exams", {{"completed", done ? "1" : "0"}}, "TExamListItem", nullptr, examLocals);
}
// Flag true: all the training's exams for the user, to do and committed (its one exams tab).
JF(jboolean, CMExamList, GetTrainList)(JNIEnv* e, jobject t, jstring train, jboolean done) {
	return listReq(e, t, "exams", {{"completed", done ? "" : "0"}, {"train", S(e, train)}}, "TExamListItem", nullptr, examLocals);
}
JF(jboolean, CMExamList, GetExamById)(JNIEnv* e, jobject t, jstring id) {
	return listReq(e, t, "exams", {{"id", S(e, id)}}, "TExamListItem", nullptr, examLocals);
}
JF(jboolean, CMExamList, RemoveItem)(JNIEnv* e, jobject t, jint i) { return removeShown(e, t, i); }
JF(jboolean, CMExamList, Refresh)(JNIEnv* e, jobject t, jobject i) {
	refreshItem(e, self(e, t), i);
	examLocal(self(e, i));
	return true;
}
// Keeps the item's time left and question on the device, and in the list's record.
JF(jboolean, CMExamList, Update)(JNIEnv* e, jobject t, jobject i) {
	P it = self(e, i);
	updateItem(e, self(e, t), i);
	std::vector<P> v = loadList("examlocal.xml");
	P l = std::make_shared<Obj>();
	{
		LK;
		l->f = {{"ID", fv(it, "ID")}, {"RemainTime", fv(it, "RemainTime")}, {"CurrIndex", fv(it, "CurrIndex")}};
	}
	putById(v, l, true);
	saveList("examlocal.xml", v);
	return true;
}

// The exercise's progress on the device: questions done, right, in the wrong-question book, and
// the question to resume at.
static void exerciseLocal(const P& it) {
	std::string id = fv(it, "ID");
	P status = loadRec("exercise_" + enc(id) + ".xml"), book = loadRec("wrong_" + enc(id) + ".xml");
	LK;
	it->f["CompleteCount"] = std::to_string(countIf(status, answered));
	it->f["RightCount"] = std::to_string(countIf(status, answerRight));
	it->f["WrongCount"] = std::to_string(book ? book->kids.size() : 0);
	it->f["CurIndex"] = status ? fv(status, "CurIndex") : "0";
}
static void exerciseLocals(const P& list) {
	std::vector<P> v;
	{ LK; v = list->kids; }
	for (auto& k : v) exerciseLocal(k);
}

PLUMB(TExerciseListItem) COPY(TExerciseListItem, CopyFromTExerciseListItem) CLONE(TExerciseListItem)
GET_S(TExerciseListItem, GetExerciseListItemTitle, Title) GET_S(TExerciseListItem, GetExerciseListItemPubdate, Pubdate)
GET_S(TExerciseListItem, GetExerciseListItemCategory, Category) GET_S(TExerciseListItem, GetExerciseListItemDesc, Desc)
GET_S(TExerciseListItem, GetExerciseListItemID, ID)
FS(TExerciseListItem, Category) FS(TExerciseListItem, Pubdate) FS(TExerciseListItem, TrainID)
FI(TExerciseListItem, Questioncount) FI(TExerciseListItem, Usercompletecount) FI(TExerciseListItem, CompleteCount)
FI(TExerciseListItem, RightCount) FI(TExerciseListItem, WrongCount) FI(TExerciseListItem, CurIndex)

LIST(CMExerciseList) GETITEM_FILL(CMExerciseList)
JF(jboolean, CMExerciseList, GetList)(JNIEnv* e, jobject t) { return listReq(e, t, "exercises", {}, "TExerciseListItem", nullptr, exerciseLocals); }
JF(jboolean, CMExerciseList, GetTrainList)(JNIEnv* e, jobject t, jstring train) {
	return listReq(e, t, "exercises", {{"train", S(e, train)}}, "TExerciseListItem", nullptr, exerciseLocals);
}
JF(jboolean, CMExerciseList, GetExerciseById)(JNIEnv* e, jobject t, jstring id) {
	return listReq(e, t, "exercises", {{"id", S(e, id)}}, "TExerciseListItem", nullptr, exerciseLocals);
}
JF(jboolean, CMExerciseList, Refresh)(JNIEnv* e, jobject t, jobject i) {
	refreshItem(e, self(e, t), i);
	exerciseLocal(self(e, i));
	return true;
}

// Questions and options (also the survey's: TQuestionItem and TOption extend them).
PLUMB(TSurveyItem)
GET_I(TSurveyItem, GetType, Type) GET_S(TSurveyItem, GetCategory, Category) GET_S(TSurveyItem, GetQuestion, Question)
GET_S(TSurveyItem, GetAnswer, Answer)
GET_S(TQuestionItem, GetMyAnswer, MyAnswer) GET_S(TQuestionItem, GetRightAnswer, RightAnswer)
GET_S(TQuestionItem, GetDescription, Description) GET_Z(TQuestionItem, GetQuestionItemChecked, Checked)
GET_Z(TQuestionItem, GetsChecked, Checked) SET_Z(TQuestionItem, SetsChecked, Checked, jboolean) GET_Z(TQuestionItem, GetsWrong, Wrong)
PLUMB(TSurveyOption)
FS(TSurveyOption, ID) FS(TSurveyOption, Text) FS(TSurveyOption, Score) FZ(TSurveyOption, Check)
GET_Z(TOption, GetMyAnswer, MyAnswer)

// ---- the question set
PLUMBW(CMWrongQuestion)
JF(void, CMWrongQuestion, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
JF(jboolean, CMWrongQuestion, IsRunning)(JNIEnv* e, jobject t) { LK; return self(e, t)->running; }
JF(jint, CMWrongQuestion, size)(JNIEnv* e, jobject t) { LK; return (jint)self(e, t)->kids.size(); }
GET_I(CMWrongQuestion, GetCurIndex, CurIndex) SET_I(CMWrongQuestion, SetCurIndex, CurIndex, void)
JF(jboolean, CMWrongQuestion, isFirst)(JNIEnv* e, jobject t) { return ival(self(e, t), "CurIndex") <= 0; }
JF(jboolean, CMWrongQuestion, isLast)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	LK;
	return ival(o, "CurIndex") >= (int)o->kids.size() - 1;
}
JF(jboolean, CMWrongQuestion, GetQuestionItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
JF(jint, CMWrongQuestion, GetItemOptionCount)(JNIEnv* e, jobject t) {
	P q = qCur(self(e, t));
	LK;
	return q ? (jint)q->kids.size() : 0;
}
JF(jboolean, CMWrongQuestion, GetItemOption)(JNIEnv* e, jobject t, jint i, jobject it) {
	P q = qCur(self(e, t));
	return q && fillAt(e, q, i, it);
}
JF(jstring, CMWrongQuestion, GetRightAnswer)(JNIEnv* e, jobject t) {
	P q = qCur(self(e, t));
	return J(e, q ? fv(q, "RightAnswer") : "");
}
JF(void, CMWrongQuestion, SetAnswer__Ljava_lang_String_2)(JNIEnv* e, jobject t, jstring a) {
	P q = qCur(self(e, t));
	LK;
	if (q) q->f["Answer"] = S(e, a);
}
// Checks or unchecks option i; a single choice or true/false question keeps one option checked.
JF(void, CMWrongQuestion, SetAnswer__IZ)(JNIEnv* e, jobject t, jint i, jboolean on) {
	P q = qCur(self(e, t));
	LK;
	if (!q || i < 0 || i >= (jint)q->kids.size()) return;
	int type = ival(q, "Type");
	std::string a;
	for (jint k = 0; k < (jint)q->kids.size(); k++) {
		std::string& c = q->kids[k]->f["Check"];
		if (k == i) c = on ? "1" : "0";
		else if (on && (type == 1 || type == 3)) c = "0";
		if (c == "1") a += char('A' + k);
	}
	q->f["Answer"] = a;
}
JF(jboolean, CMWrongQuestion, isOptionAnswerRight__)(JNIEnv* e, jobject t) { LK; return answerRight(qCur(self(e, t))); }
JF(jboolean, CMWrongQuestion, isOptionAnswerRight__I)(JNIEnv* e, jobject t, jint i) { LK; return answerRight(qAt(self(e, t), i)); }
static void setCur(JNIEnv* e, jobject t, const char* k, const std::string& v) {
	P q = qCur(self(e, t));
	LK;
	if (q) q->f[k] = v;
}
JF(jboolean, CMWrongQuestion, isWrong)(JNIEnv* e, jobject t) { P q = qCur(self(e, t)); return q && isTrue(fv(q, "Wrong")); }
JF(void, CMWrongQuestion, SetWrong)(JNIEnv* e, jobject t, jboolean v) { setCur(e, t, "Wrong", v ? "1" : "0"); }
// A right answer takes the question out of the wrong-question book.
JF(void, CMWrongQuestion, setRight)(JNIEnv* e, jobject t) {
	setCur(e, t, "Right", "1");
	setCur(e, t, "Wrong", "0");
}
JF(void, CMWrongQuestion, SetIsChecked)(JNIEnv* e, jobject t, jboolean v) { setCur(e, t, "Checked", v ? "1" : "0"); }
JF(void, CMWrongQuestion, SetExerciseAnswer)(JNIEnv* e, jobject t, jboolean v) { setCur(e, t, "ExerciseAnswer", v ? "1" : "0"); }
JF(void, CMWrongQuestion, UpdateWrongTime)(JNIEnv* e, jobject t, jint v) { setCur(e, t, "WrongTime", std::to_string(v)); }
JF(jint, CMWrongQuestion, GetDoneCount)(JNIEnv* e, jobject t) { return countIf(self(e, t), answered); }
JF(jboolean, CMWrongQuestion, IsQuestionComplete)(JNIEnv* e, jobject t, jint i) { LK; return answered(qAt(self(e, t), i)); }

static std::string setFile(const P& o, const char* prefix) { return prefix + enc(fv(o, "Id")) + ".xml"; }
static bool isMode(const P& o, const char* m) { return fv(o, "Mode") == m; }
// Restarts the exercise: every answer and mark goes; the wrong-question book stays.
JF(jboolean, CMWrongQuestion, ClearAnswer)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	{
		LK;
		for (auto& q : o->kids) clearAnswer(q, true);
		o->f["CurIndex"] = "0";
	}
	if (isMode(o, "exercise")) writeFile(upath(setFile(o, "exercise_")), toXml({o}));
	return true;
}
// The exam's answers so far; none once committed.
JF(jboolean, CMWrongQuestion, SaveStatus)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	if (!isMode(o, "exam") || isTrue(fv(o, "Committed"))) return false;
	writeFile(upath(setFile(o, "exam_")), toXml({o}));
	return true;
}
// The exercise's answers; questions answered wrong join its wrong-question book, right ones leave it.
JF(jboolean, CMWrongQuestion, SaveExerciseStatus)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	if (!isMode(o, "exercise")) return false;
	writeFile(upath(setFile(o, "exercise_")), toXml({o}));
	std::string name = setFile(o, "wrong_");
	P book = loadRec(name);
	if (!book) book = std::make_shared<Obj>();
	{
		LK;
		for (auto& q : o->kids) {
			auto in = byId(book->kids, fv(q, "ID"));
			if (isTrue(fv(q, "Wrong"))) {
				P c = copyOf(q);
				clearAnswer(c, false);
				if (in != book->kids.end()) *in = c;
				else book->kids.push_back(c);
			} else if (isTrue(fv(q, "Right")) && in != book->kids.end()) book->kids.erase(in);
		}
	}
	writeFile(upath(name), toXml({book}));
	return true;
}
// The wrong-question book keeps the questions still marked wrong, their answers cleared.
JF(jboolean, CMWrongQuestion, SaveWrongStatus)(JNIEnv* e, jobject t) {
	P o = self(e, t), book = std::make_shared<Obj>();
	if (!isMode(o, "wrong")) return false;
	{
		LK;
		for (auto& q : o->kids)
			if (isTrue(fv(q, "Wrong"))) {
				book->kids.push_back(copyOf(q));
				clearAnswer(book->kids.back(), false);
			}
	}
	writeFile(upath(setFile(o, "wrong_")), toXml({book}));
	return true;
}
// Commits the exam's answers: answer_<question id> = letters or text. A failed commit keeps
// them in the draft for CMExam.LoadFromDB.
JF(void, CMWrongQuestion, Commit)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	Params p;
	{
		LK;
		p.push_back({"id", fv(o, "Id")});
		for (auto& q : o->kids) p.push_back({"answer_" + fv(q, "ID"), fv(q, "Answer")});
	}
	start(o, [o, p](int g) {
		X r;
		int c = call("POST", "examcommit", p, r);
		std::string draft = upath(setFile(o, "exam_"));
		if (c == 0) {
			remove(draft.c_str());
			forgetExamLocal(fv(o, "Id"));
			LK;
			o->f["Committed"] = "1";
		} else writeFile(draft, toXml({o}));
		finish(o, g, 3, c);
	});
}

JF(void, CMExam, StartExam)(JNIEnv* e, jobject t, jstring id) {
	std::string i = S(e, id);
	loadSet(e, t, "examstart", i, "exam", [i](const P& o) { mergeAnswers(o, loadRec("exam_" + enc(i) + ".xml")); });
}
JF(void, CMExam, ViewExamQuestion)(JNIEnv* e, jobject t, jstring id) { loadSet(e, t, "examview", S(e, id), "view"); }
JF(void, CMExam, setExamId)(JNIEnv* e, jobject t, jstring id) {
	P o = self(e, t);
	LK;
	o->f["Id"] = S(e, id);
	o->f["Mode"] = "exam";
}
// The draft of the exam set with setExamId, as a failed commit left it.
JF(void, CMExam, LoadFromDB)(JNIEnv* e, jobject t) {
	P o = self(e, t), d = loadRec(setFile(o, "exam_"));
	LK;
	o->kids = d ? d->kids : std::vector<P>();
}
// Seconds left: the time kept on the device, else the whole duration.
JF(jint, CMExam, GetDuration)(JNIEnv* e, jobject t) {
	P o = self(e, t), it = std::make_shared<Obj>();
	{
		LK;
		it->f = {{"ID", fv(o, "Id")}, {"Duration", fv(o, "Duration")}};
	}
	examLocal(it);
	return ival(it, "RemainTime");
}

JF(void, CMExercise, GetExerciseQuestion)(JNIEnv* e, jobject t, jstring id) {
	std::string i = S(e, id);
	loadSet(e, t, "exercise", i, "exercise", [i](const P& o) {
		P s = loadRec("exercise_" + enc(i) + ".xml");
		mergeAnswers(o, s);
	});
}
// The exercise's wrong-question book, at once (no callback).
JF(void, CMExercise, GetWrongQuestion)(JNIEnv* e, jobject t, jstring id) {
	P o = self(e, t), book = loadRec("wrong_" + enc(S(e, id)) + ".xml");
	LK;
	o->f = {{"Mode", "wrong"}, {"Id", S(e, id)}, {"CurIndex", "0"}};
	o->kids = book ? book->kids : std::vector<P>();
}
JF(jint, CMExercise, GetRightCountExcise)(JNIEnv* e, jobject, jstring id) {
	return countIf(loadRec("exercise_" + enc(S(e, id)) + ".xml"), answerRight);
}
JF(jint, CMExercise, GetWrongCountExcise)(JNIEnv* e, jobject, jstring id) {
	P book = loadRec("wrong_" + enc(S(e, id)) + ".xml");
	return book ? (jint)book->kids.size() : 0;
}

// ---- exam commits that failed, kept on the device for another commit
PLUMB(CMExamFailedList) GETITEM_FILL(CMExamFailedList)
SET_S(CMExamFailedListItem, SetCommitTime, CommitTime, jboolean)
JF(void, CMExamFailedList, LoadFromDB)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	std::vector<P> v = loadList("examfailed.xml");
	LK;
	o->kids.swap(v);
}
JF(jint, CMExamFailedList, GetItemCount)(JNIEnv* e, jobject t) { LK; return (jint)self(e, t)->kids.size(); }
// Replaces (add) or drops the entry with the item's ID, in the list and its file.
static jboolean failedPut(JNIEnv* e, jobject t, jobject item, bool add) {
	P o = self(e, t), it = self(e, item);
	std::vector<P> v = loadList("examfailed.xml");
	bool found = putById(v, copyOf(it), add);
	saveList("examfailed.xml", v);
	LK;
	o->kids.swap(v);
	return add || found;
}
JF(jboolean, CMExamFailedList, AddExamFailed)(JNIEnv* e, jobject t, jobject it) { return failedPut(e, t, it, true); }
JF(jboolean, CMExamFailedList, RemoveItem)(JNIEnv* e, jobject t, jobject it) { return failedPut(e, t, it, false); }

// ---- chat pictures and the group picture: uploads -----------------------------------------------

JF(jboolean, TGroupInfoItem, UploadHead)(JNIEnv* e, jobject t, jstring path) {
	P o = self(e, t);
	return sendWith(o, "groupicon", {{"id", fv(o, "ID")}}, S(e, path));
}
// A chat picture onto the server (hudong.SendPhoto, on the sending thread): its URL, null on failure.
extern "C" JNIEXPORT jstring JNICALL Java_com_soldenor_mlplayer_hudong_SendPhoto_upload(JNIEnv* e, jclass, jstring path) {
	X r;
	return upload("chatpicture", {}, "image", S(e, path), r) ? nullptr : J(e, r.a["Url"]);
}

// ---- surveys: lists, the question set with its draft, commits -----------------------------------
// A survey is a question set as an exam is (see above): Type 1 single, 2 multiple, 3 yes/no,
// 4 fill-in, 5 subject; a choice answer is the letters of the checked options. The answers in
// progress are kept in the user's folder as survey_<id>.xml until committed.

PLUMB(TSurveyListItem) COPY(TSurveyListItem, CopyFromTSurveyListItem) CLONE(TSurveyListItem)
FS(TSurveyListItem, Subject) FS(TSurveyListItem, Expiredate) FZ(TSurveyListItem, Iscomplete)
FI(TSurveyListItem, Invitecount) FI(TSurveyListItem, Completecount) FS(TSurveyListItem, Completetime)
FI(TSurveyListItem, Questioncount) FS(TSurveyListItem, Analyze)

LIST(CMSurveyList) REFRESH_UPDATE(CMSurveyList) GETITEM_BOTH(CMSurveyList, TSurveyListItem)
// Flag true: the surveys the user answered; false: those still to answer.
JF(jboolean, CMSurveyList, GetList__Z)(JNIEnv* e, jobject t, jboolean done) {
	return listReq(e, t, "surveys", {{"completed", done ? "1" : "0"}}, "TSurveyListItem");
}
JF(jboolean, CMSurveyList, GetTrainSurveyList)(JNIEnv* e, jobject t, jstring train, jboolean done) {
	return listReq(e, t, "surveys", {{"completed", done ? "1" : "0"}, {"train", S(e, train)}}, "TSurveyListItem");
}
JF(jboolean, CMSurveyList, GetSurveyById__Ljava_lang_String_2)(JNIEnv* e, jobject t, jstring id) {
	return listReq(e, t, "surveys", {{"id", S(e, id)}}, "TSurveyListItem");
}
JF(jboolean, CMSurveyList, GetSurveyById__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv* e, jobject t, jstring id, jstring train) {
	return listReq(e, t, "surveys", {{"id", S(e, id)}, {"train", S(e, train)}}, "TSurveyListItem");
}
JF(jint, CMSurveyList, GetUnDoCount)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	LK;
	return (jint)std::count_if(o->kids.begin(), o->kids.end(), [](const P& k) { return !isTrue(fv(k, "Iscomplete")); });
}
JF(jboolean, CMSurveyList, RemoveItem)(JNIEnv* e, jobject t, jint i) { return removeShown(e, t, i); }

PLUMBW(CMSurvey)
JF(void, CMSurvey, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
// The survey's questions, with the answers kept from an earlier visit.
static void getSurvey(JNIEnv* e, jobject t, const std::string& id, const std::string& train) {
	P o = self(e, t);
	{
		LK;
		o->kids.clear();
		o->f = {{"Mode", "survey"}, {"Id", id}, {"Train", train}, {"CurIndex", "0"}};
	}
	start(o, [o, id, train](int g) {
		X r;
		int c = call("GET", "survey", {{"id", id}, {"train", train}}, r);
		if (c == 0) {
			P draft = loadRec(setFile(o, "survey_"));
			LK;
			if (o->gen != g) return;
			fillSet(o, r);
			mergeAnswers(o, draft);
			if (draft) o->f["CurIndex"] = std::to_string(std::min(ival(draft, "CurIndex"), std::max((int)o->kids.size() - 1, 0)));
		}
		finish(o, g, 2, c);
	});
}
JF(void, CMSurvey, GetSurvey__Ljava_lang_String_2)(JNIEnv* e, jobject t, jstring id) { getSurvey(e, t, S(e, id), ""); }
JF(void, CMSurvey, GetSurvey__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv* e, jobject t, jstring id, jstring train) {
	getSurvey(e, t, S(e, id), S(e, train));
}
JF(jint, CMSurvey, GetItemCount)(JNIEnv* e, jobject t) { LK; return (jint)self(e, t)->kids.size(); }
GET_I(CMSurvey, GetCurIndex, CurIndex)
JF(jboolean, CMSurvey, isFirst)(JNIEnv* e, jobject t) { return ival(self(e, t), "CurIndex") <= 0; }
JF(jboolean, CMSurvey, isLast)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	LK;
	return ival(o, "CurIndex") >= (int)o->kids.size() - 1;
}
static jboolean step(JNIEnv* e, jobject t, int d) {
	P o = self(e, t);
	LK;
	int i = ival(o, "CurIndex") + d;
	if (i < 0 || i >= (int)o->kids.size()) return false;
	o->f["CurIndex"] = std::to_string(i);
	return true;
}
JF(jboolean, CMSurvey, Next)(JNIEnv* e, jobject t) { return step(e, t, 1); }
JF(jboolean, CMSurvey, Prev)(JNIEnv* e, jobject t) { return step(e, t, -1); }
JF(jboolean, CMSurvey, GetCurItem)(JNIEnv* e, jobject t, jobject it) { return fillAt(e, self(e, t), ival(self(e, t), "CurIndex"), it); }
JF(jboolean, CMSurvey, GetItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
// Options, answers and completeness are those of the current question, as for the exam's set.
JF(jint, CMSurvey, GetItemOptionCount)(JNIEnv* e, jobject t) {
	return Java_com_soldenor_mlplayer_business_CMWrongQuestion_GetItemOptionCount(e, t);
}
JF(jboolean, CMSurvey, GetItemOption)(JNIEnv* e, jobject t, jint i, jobject it) {
	return Java_com_soldenor_mlplayer_business_CMWrongQuestion_GetItemOption(e, t, i, it);
}
JF(void, CMSurvey, SetAnswer__Ljava_lang_String_2)(JNIEnv* e, jobject t, jstring a) {
	Java_com_soldenor_mlplayer_business_CMWrongQuestion_SetAnswer__Ljava_lang_String_2(e, t, a);
}
JF(void, CMSurvey, SetAnswer__IZ)(JNIEnv* e, jobject t, jint i, jboolean on) {
	Java_com_soldenor_mlplayer_business_CMWrongQuestion_SetAnswer__IZ(e, t, i, on);
}
JF(jboolean, CMSurvey, GetCurIsAchieve)(JNIEnv* e, jobject t) { LK; return answered(qCur(self(e, t))); }
// The answers so far, until the survey is committed.
JF(jboolean, CMSurvey, SaveStatus)(JNIEnv* e, jobject t) {
	P o = self(e, t);
	if (!isMode(o, "survey") || isTrue(fv(o, "Committed"))) return false;
	writeFile(upath(setFile(o, "survey_")), toXml({o}));
	return true;
}
// Commits answer_<question id> = letters or text; the draft goes once the server has them.
static void commitSurvey(JNIEnv* e, jobject t, const std::string& train) {
	P o = self(e, t);
	Params p;
	{
		LK;
		p.push_back({"id", fv(o, "Id")});
		p.push_back({"train", train});
		for (auto& q : o->kids) p.push_back({"answer_" + fv(q, "ID"), fv(q, "Answer")});
	}
	start(o, [o, p](int g) {
		X r;
		int c = call("POST", "surveycommit", p, r);
		if (c == 0) {
			std::string draft = upath(setFile(o, "survey_"));
			remove(draft.c_str());
			LK;
			o->f["Committed"] = "1";
		}
		finish(o, g, 3, c);
	});
}
JF(void, CMSurvey, CommitAnswer)(JNIEnv* e, jobject t) { commitSurvey(e, t, fv(self(e, t), "Train")); }
JF(void, CMSurvey, CommitAnswerTrainId)(JNIEnv* e, jobject t, jstring train) { commitSurvey(e, t, S(e, train)); }
