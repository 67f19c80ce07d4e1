package com.soldenor.mlplayer.utils;

import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMSettings;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocalScormWebServer extends SimpleWebServer {
    /**
     * Maps placeholder text, as it appears in the template including its leading '@', to its
     * replacement text.
     */
    private Map<String, String> mFilters;
    /**
     * When true, root requests get the filled-in main.html template instead of the folder's own
     * files.
     */
    private boolean noFrameset = false;

    protected LocalScormWebServer(String host, int port, List<File> wwwroots, boolean quiet, Map<String, String> filters, boolean noFrameset) {
        super(host, port, wwwroots, quiet);
        mFilters = filters;
        this.noFrameset = noFrameset;
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response response;
        String uri = session.getUri();
        // Only "" and "/" are intercepted, and with noFrameset false a root request skips template
        // building.
        if( uri.isEmpty() || uri.equals("/") ) {
            String htmlContent = null;
            if(noFrameset) { // 单页
                htmlContent = BuildMainHtml("main.html");
            }

            if(htmlContent != null && !htmlContent.isEmpty()) {
                response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", htmlContent);
                response.addHeader("Accept-Ranges", "bytes");
                return response;
            }
        }
        response = super.serve(session);
        return response;
    }

    private String BuildMainHtml(String html) {
        String line;
        StringBuilder build = new StringBuilder();
        try {
            int idx;
            InputStream input = CMGlobal.mApp.getAssets().open(html);
            BufferedReader rdr = new BufferedReader(new InputStreamReader(input));
            while ((line = rdr.readLine()) != null) {
                while ((idx = line.indexOf('@')) >= 0) {
                    build.append(line.substring(0, idx));
                    line = line.substring(idx);
                    boolean replaced = false;
                    for (String filter : mFilters.keySet()) {
                        if (line.startsWith(filter)) {
                            build.append(mFilters.get(filter));
                            line = line.substring(filter.length());   // 把表达式也干掉！不含表达式，原样输出
                            replaced = true;
                            break;
                        }
                    }
                    if(!replaced) {
                        build.append('@');
                        line = line.substring(1);
                    }
                }
                // readLine strips line terminators, so every output line, the last included, ends
                // with "\n" whatever the original endings were.
                build.append(line).append("\n");
            }
            rdr.close();
            return build.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Host and port are fixed, so only one instance can be bound at a time. The server is returned
     * unstarted, and the caller must start it before it answers requests.
     */
    public static LocalScormWebServer RunSimpleWebServer(String root, Map<String, String> filters, boolean noFrameset) {
        // set options
        Map<String, String> options = new HashMap<>();
        String host = "127.0.0.1";
        int port = 8000;
        boolean quiet = true;
        List<File> rootDirs = new ArrayList<>();
        rootDirs.add(new File(root));

        options.put("host", host);
        options.put("port", "" + port);
        options.put("quiet", String.valueOf(quiet));
        StringBuilder sb = new StringBuilder();
        for (File dir : rootDirs) {
            if (sb.length() > 0) {
                sb.append(":");
            }
            try {
                sb.append(dir.getCanonicalPath());
            } catch (IOException ignored) {
            }
        }
        options.put("home", sb.toString());
        return new LocalScormWebServer(host, port, rootDirs, quiet, filters, noFrameset);
    }

    public static boolean noFrameSet(String sUrl) {
        boolean noframeset = false;
        String root = "file://" + CMGlobal.getInstance().GetDataDir() + "/dld/download";
        if(sUrl.startsWith(root)) {
            int len = root.length() + 2 + CMSettings.GetInstance().GetUserName().length(); // 前后各一个/
            len = sUrl.indexOf('/', len);
            String ims = sUrl.substring(7, len);// 保留一个斜线
            ims += "/imsmanifest.xml";
            String ver = "";
            FileInputStream fis = null;
            try{
                fis = new FileInputStream(new File(ims));
                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser myparser = xmlFactoryObject.newPullParser();
                myparser.setInput(fis, null);
                String name;
                int event = myparser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT){
                    name = myparser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // Every schema start tag is checked, so if there are several, the last
                            // one decides. Read or parse errors are logged and the value decided
                            // so far is kept.
                            if (name.equals("schema")) {
                                ver = myparser.nextText();
                                noframeset = "ADL SCORM".equals(ver);
                            }
                            break;
                    }
                    event = myparser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return noframeset;
    }

    /**
     * Looks for a "value" attribute at the manifest start tag of the course manifest. Returns "" for
     * non-file URLs, URLs outside the download root, or a manifest that can't be read or parsed.
     */
    public static String  GetScormVer(String sUrl) {
        String ver = "";
        if (sUrl.startsWith("file://")) {
            String root = "file://" + CMGlobal.getInstance().GetDataDir() + "/dld/download";
            if(sUrl.startsWith(root)) {
                int len = root.length() + 1;            // 后面有一个/
                len = sUrl.indexOf('/', len);
                String ims = sUrl.substring(7, len);// 保留一个斜线
                ims += "/imsmanifest.xml";
                FileInputStream fis = null;
                try{
                    fis = new FileInputStream(new File(ims));
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(fis, null);
                    String name;
                    int event = myparser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT){
                        name = myparser.getName();
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                // If several manifest start tags appear, the last one's value
                                // attribute wins, and a missing attribute resets ver to "".
                                if (name.equals("manifest")) {
                                    ver = myparser.getAttributeValue(null, "value");
                                    if(ver == null) {
                                        ver = "";
                                    }
                                }
                                break;
                        }
                        event = myparser.next();
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ver;
    }
}
