package com.uzmap.pkg.uzcore.storage;

import com.uzmap.pkg.uzcore.RuntimeContext;

import java.io.File;

/**
 * Where the apps' files live.
 */
public final class PathManager {

    private static final PathManager INSTANCE = new PathManager();

    public static PathManager getInstance() {
        return INSTANCE;
    }

    /**
     * The files dir of the app with that id, ending in "/".
     */
    public String getAppDir(String appId) {
        // Id "A1" gives "<filesDir>/apps/A1/"; every call creates the dir when missing.
        File dir = new File(RuntimeContext.getInstance().getContext().getFilesDir(), "apps/" + appId);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
