/* SCORM run-time API for single-page courses: window.API (SCORM 1.2) and window.API_1484_11
 * (SCORM 2004). The course page runs in a frame and finds them on its parent window. Values are
 * kept in the WebView's localStorage, one entry per course page, so a course resumes where it
 * stopped. */
(function (w) {
    var key, data = {}, state = 0, lastError = '0';
    var messages = { '0': 'No error', '101': 'General exception', '301': 'Not initialized',
        '401': 'Not implemented', '403': 'Element value not initialized' };
    function load() {
        var frame = document.getElementById('course');
        key = 'scorm:' + (frame ? frame.getAttribute('src') : location.pathname);
        try { data = JSON.parse(w.localStorage.getItem(key) || '{}'); } catch (e) { data = {}; }
    }
    function save() {
        try { w.localStorage.setItem(key, JSON.stringify(data)); return true; } catch (e) { lastError = '101'; return false; }
    }
    function init() {
        load(); state = 1; lastError = '0';
        if (!data['cmi.core.lesson_status']) data['cmi.core.lesson_status'] = 'not attempted';
        if (!data['cmi.completion_status']) data['cmi.completion_status'] = 'unknown';
        data['cmi.core.entry'] = data['cmi.entry'] = data['cmi.suspend_data'] ? 'resume' : 'ab-initio';
        return 'true';
    }
    function finish() {
        if (state !== 1) { lastError = '301'; return 'false'; }
        state = 2; return save() ? 'true' : 'false';
    }
    function get(name) {
        if (state !== 1) { lastError = '301'; return ''; }
        lastError = data.hasOwnProperty(name) ? '0' : '403';
        return data.hasOwnProperty(name) ? String(data[name]) : '';
    }
    function set(name, value) {
        if (state !== 1) { lastError = '301'; return 'false'; }
        data[name] = String(value); lastError = '0'; return 'true';
    }
    function commit() {
        if (state !== 1) { lastError = '301'; return 'false'; }
        return save() ? 'true' : 'false';
    }
    function error() { return lastError; }
    function text(code) { return messages[code] || ''; }
    w.API = { LMSInitialize: init, LMSFinish: finish, LMSGetValue: get, LMSSetValue: set,
        LMSCommit: commit, LMSGetLastError: error, LMSGetErrorString: text, LMSGetDiagnostic: text };
    w.API_1484_11 = { Initialize: init, Terminate: finish, GetValue: get, SetValue: set,
        Commit: commit, GetLastError: error, GetErrorString: text, GetDiagnostic: text };
})(window);
