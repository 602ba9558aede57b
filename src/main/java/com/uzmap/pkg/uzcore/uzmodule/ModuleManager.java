package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.util.LogUtil;
import com.uzmap.pkg.uzcore.WebViewContract;
import com.uzmap.pkg.uzcore.io.AssetCache;
import com.uzmap.pkg.uzcore.uzmodule.web.JsBridgeModule;
import com.uzmap.pkg.uzcore.uzmodule.web.LocalStorage;
import com.uzmap.pkg.uzcore.uzmodule.web.ModuleTags;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A frame's modules. The assets' uzmap/module.json lists them as a JSON array of
 * {"name": ..., "class": ...}, each class a UZModule with a (WebViewContract) constructor. The
 * manager also holds the bridge as the module of its name, and adds it and the page storage to the
 * frame's page.
 */
public class ModuleManager {

    /** The name of the page storage's JavaScript interface. */
    public static final String STORAGE_NAME = "uzStorage";

    private final WebViewContract mWebView;
    /**
     * Insertion order: modules are cleaned, released and given results in module.json order.
     */
    private final Map<String, UZModule> modules = new LinkedHashMap<String, UZModule>();

    public ModuleManager(WebViewContract webView) {
        mWebView = webView;
    }

    /**
     * Creates the listed modules when the widget's config was read, then the bridge. The root path
     * is the widget's; the module list always comes from the assets.
     */
    public void init(boolean loaded, String rootPath) {
        Context context = mWebView.getView().getContext();
        // Config unread: only the bridge and the storage are added.
        if (loaded) {
            try {
                // A malformed entry ends the loop, skipping the entries after it; a class that
                // fails to load skips only itself.
                JSONArray list = new JSONArray(AssetCache.readModuleJson(context));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject entry = list.getJSONObject(i);
                    create(entry.getString("name"), entry.getString("class"));
                }
            } catch (Exception e) {
                LogUtil.log("module.json: " + e);
            }
        }
        JsBridgeModule api = new JsBridgeModule(mWebView);
        // A listed module of the same name is replaced, the bridge keeping that module's place.
        add(api.getModuleName(), api);
        mWebView.addJavascriptInterface(api, api.getModuleName());
        mWebView.addJavascriptInterface(LocalStorage.getInstance(context), STORAGE_NAME);
    }

    private void create(String name, String className) {
        try {
            // The class needs a public (WebViewContract) constructor; one that is no UZModule
            // fails the cast and is only logged.
            UZModule module = (UZModule) Class.forName(className)
                    .getConstructor(WebViewContract.class).newInstance(mWebView);
            module.setModuleName(name);
            add(name, module);
        } catch (Exception e) {
            LogUtil.log("module " + name + " (" + className + "): " + e);
        }
    }

    /** Holds the module under its name and tags its module methods. */
    private void add(String name, UZModule module) {
        // Set before the module becomes reachable through the map.
        module.mManager = this;
        modules.put(name, module);
        // getMethods includes inherited public methods, so those taking one UZModuleContext are
        // tagged too.
        for (Method m : module.getClass().getMethods()) {
            if (isModuleMethod(m)) {
                ModuleTags.tag(name, m.getName());
            }
        }
    }

    private static boolean isModuleMethod(Method m) {
        Class<?>[] types = m.getParameterTypes();
        return types.length == 1 && types[0] == UZModuleContext.class;
    }

    /**
     * Calls the module's public method of that name taking a UZModuleContext; null when there is
     * none. What the method throws is thrown on.
     */
    public Object invoke(String name, String method, UZModuleContext context) {
        UZModule module = modules.get(name);
        if (module == null) {
            return null;
        }
        try {
            // Only public methods, found by exact name and parameter type; overloads with other
            // parameters are never called.
            return module.getClass().getMethod(method, UZModuleContext.class).invoke(module, context);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            // Unwrapped so callers see the module's own exception; checked ones arrive wrapped in
            // a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * The module's methods as a JSON object of name to tag, null for an unknown module.
     */
    public String resolve(String name) {
        UZModule module = modules.get(name);
        if (module == null) {
            return null;
        }
        // A module with no such methods gives "{}".
        JSONObject methods = new JSONObject();
        for (Method m : module.getClass().getMethods()) {
            if (isModuleMethod(m)) {
                try {
                    methods.put(m.getName(), ModuleTags.tag(name, m.getName()));
                } catch (Exception ignore) {
                }
            }
        }
        return methods.toString();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (UZModule module : modules.values()) {
            // Every module sees every result and must check requestCode itself.
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** A new page: every module, the bridge among them, cleans up. */
    public void reset() {
        for (UZModule module : modules.values()) {
            module.onClean();
        }
    }

    public void release() {
        for (UZModule module : modules.values()) {
            module.release();
        }
        // Afterwards invoke and resolve return null for every name.
        modules.clear();
    }
}
