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
		o->cls0 = o->cls1 = "CMCategoryItem";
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
PLUMB(CMCourseDownload)
JF(jint, CMCourseDownload, GetItemCount)(JNIEnv* e, jobject t) { LK; return (jint)self(e, t)->kids.size(); }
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

// ---- content lists: home page sections, browsing (S11, S12, S13) ---------------------------------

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

// ---- training classes (S63) ----------------------------------------------------------------------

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

// ---- app version (S7) ----------------------------------------------------------------------------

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

// ---- chat groups (S57): my groups, search -------------------------------------------------------

LIST(CMGroup) GETITEM_FILL(CMGroup)
JF(jboolean, CMGroup, RequestMyGroupList)(JNIEnv* e, jobject t) { return listReq(e, t, "groups", {{"mine", "1"}}, "TGroupInfoItem"); }
JF(jboolean, CMGroup, SearchGroup)(JNIEnv* e, jobject t, jstring key) { return listReq(e, t, "groups", {{"key", S(e, key)}}, "TGroupInfoItem"); }
PLUMBW(TGroupInfoItem)
JF(void, TGroupInfoItem, Cancel)(JNIEnv* e, jobject t) { cancel(self(e, t)); }
FS(TGroupInfoItem, ID) GET_S(TGroupInfoItem, GetJID, JID) GET_S(TGroupInfoItem, GetName, Name)
GET_S(TGroupInfoItem, GetPwd, Pwd) GET_S(TGroupInfoItem, GetIconUrl, IconUrl) GET_I(TGroupInfoItem, GetFlag, Flag)
GET_S(TGroupInfoItem, GetDescription, Description) GET_I(TGroupInfoItem, GetUserCount, UserCount)
GET_S(TGroupInfoItem, GetRoomNumber, RoomNumber) GET_S(TGroupInfoItem, GetOwner, Owner)
GET_I(TGroupInfoItem, GetIsOccupant, IsOccupant)

// ---- passwords, feedback (S4, S5, S6, S35) -------------------------------------------------------

// S4: the third value is the SMS code, or the e-mail where the enterprise has no SMS recovery.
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

// ---- tasks, statistics (S32, S33, S34) -----------------------------------------------------------

LIST(CMTaskList) LISTENER1(CMTaskList) REFRESH_UPDATE(CMTaskList) GETITEM_BOTH(CMTaskList, CMItem)
JF(jboolean, CMTaskList, GetTaskList)(JNIEnv* e, jobject t) { return listReq(e, t, "tasks", {}, "CMItem"); }
JF(jboolean, CMTaskList, RemoveItem)(JNIEnv* e, jobject t, jint i) {
	P o = self(e, t);
	LK;
	if (i < 0 || i >= (jint)o->kids.size()) return false;
	removeAt(o, i);
	return true;
}

// Groups (CMCatItem) of figures (TStatisticItem: Title, Value, Unit).
LIST(CMStatistic) LISTENER1(CMStatistic) REFRESH_UPDATE(CMStatistic) GETITEM_BOTH(CMStatistic, CMItem)
JF(jboolean, CMStatistic, Request)(JNIEnv* e, jobject t) { return listReq(e, t, "statistics", {}, "CMCatItem", "TStatisticItem"); }
JF(jboolean, CMStatistic, RequestMyStatistic)(JNIEnv* e, jobject t) { return listReq(e, t, "mystatistics", {}, "CMCatItem", "TStatisticItem"); }
GET_S(CMStatistic, GetAdminRange, AdminRange)
PLUMB(TStatisticItem) FS(TStatisticItem, Unit) FS(TStatisticItem, Value) COPY(TStatisticItem, CopyFromTStatisticItem)

// ---- new content (S28): what was published since the last update; Type 1 course, 2 news, 3 exam,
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
	return i >= 0 && i < (jint)o->kids.size() ? atoi(fv(o->kids[i], "Type").c_str()) : 0;
}
JF(jboolean, CMGetNewContent, GetBrowserItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
JF(jboolean, CMGetNewContent, GetExamItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
JF(jboolean, CMGetNewContent, GetExerciseItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
JF(jboolean, CMGetNewContent, GetSurveyItem)(JNIEnv* e, jobject t, jint i, jobject it) { return fillAt(e, self(e, t), i, it); }
