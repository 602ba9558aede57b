/*
 * Reads a widget's config.xml, from the app assets or from a directory, into one object holding
 * id, version, name, start page, access origins and preferences. Each factory fixes the root url
 * first and then parses. If reading or parsing fails, the error is printed and the object is still
 * returned, with its defaults and with loaded left false. The start url is the root url joined
 * with the start page, and the origins feed the security policy.
 */
package com.uzmap.pkg.uzcore.config;

import android.content.Context;
import android.util.Xml;

import com.uzmap.pkg.uzcore.security.SecurityPolicy;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The widget's config.xml: id, version, name, start page (content src), access origins and
 * preferences.
 */
public class WidgetConfig {

    public static final String ASSET_ROOT = "file:///android_asset/widget/";

    /** True once a config.xml was read. */
    public boolean loaded;
    public String id;
    public String name;
    public String version;
    public String startPage = "index.html";
    private final String rootPath;
    /**
     * Keeps document order and duplicates; the policy from getSecurityPolicy holds this same list
     * instance.
     */
    private final List<String> origins = new ArrayList<String>();
    /**
     * When a preference name repeats, the value from the last one in the file wins.
     */
    private final Map<String, String> preferences = new HashMap<String, String>();

    private WidgetConfig(String rootPath) {
        this.rootPath = rootPath;
    }

    /** The bundled widget, from the assets' widget/config.xml. */
    public static WidgetConfig fromAssets(Context context) {
        WidgetConfig config = new WidgetConfig(ASSET_ROOT);
        try {
            config.parse(context.getAssets().open("widget/config.xml"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /** A synced widget, from config.xml in its dir (a path ending in "/"). */
    public static WidgetConfig fromDir(String dir) {
        WidgetConfig config = new WidgetConfig("file://" + dir);
        try {
            config.parse(new FileInputStream(dir + "config.xml"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    private void parse(InputStream in) throws Exception {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Only start tags matter, and they match by name at any depth; a later widget, name or
            // content tag overwrites the earlier values.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("widget".equals(tag)) {
                    id = parser.getAttributeValue(null, "id");
                    version = parser.getAttributeValue(null, "version");
                } else if ("name".equals(tag)) {
                    name = parser.nextText().trim();
                } else if ("content".equals(tag)) {
                    startPage = parser.getAttributeValue(null, "src");
                } else if ("access".equals(tag)) {
                    origins.add(parser.getAttributeValue(null, "origin"));
                } else if ("preference".equals(tag)) {
                    preferences.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                }
            }
            // Reached only when the whole document parsed without throwing.
            loaded = true;
        } finally {
            // The stream is closed on failure too, and the exception still reaches the factory's
            // catch.
            in.close();
        }
    }

    /** The url of the widget's root, ending in "/". */
    public String getRootPath() {
        return rootPath;
    }

    public String getStartUrl() {
        return rootPath + startPage;
    }

    public String getPreference(String name) {
        return preferences.get(name);
    }

    public UZWidgetInfo getWidgetInfo() {
        return new UZWidgetInfo(id, name, version);
    }

    public SecurityPolicy getSecurityPolicy() {
        return new SecurityPolicy(origins);
    }
}
