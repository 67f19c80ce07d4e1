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

// ---- exams and exercises (S36-S41): lists, question sets, drafts, failed commits, wrong questions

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
JF(jboolean, CMExamList, GetTrainList)(JNIEnv* e, jobject t, jstring train, jboolean done) {
	return listReq(e, t, "exams", {{"completed", done ? "1" : "0"}, {"train", S(e, train)}}, "TExamListItem", nullptr, examLocals);
}
JF(jboolean, CMExamList, GetExamById)(JNIEnv* e, jobject t, jstring id) {
	return listReq(e, t, "exams", {{"id", S(e, id)}}, "TExamListItem", nullptr, examLocals);
}
JF(jboolean, CMExamList, RemoveItem)(JNIEnv* e, jobject t, jint i) { removeAt(self(e, t), i); return true; }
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
// Commits the exam's answers (S39): answer_<question id> = letters or text. A failed commit keeps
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
