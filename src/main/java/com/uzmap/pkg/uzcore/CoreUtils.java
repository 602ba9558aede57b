package com.uzmap.pkg.uzcore;

/**
 * The user-facing texts.
 */
public final class CoreUtils {

    /**
     * Shown to users exactly as written; change a text here to change it everywhere it is used.
     */
    public static final String DOWNLOAD_TITLE = "正在下载";
    public static final String CANCEL = "取消";
    public static final String OPEN_FAILED = "无法打开该文件";
    public static final String DOWNLOAD_FAILED = "下载失败";
    public static final String SETTINGS_OPEN_FAILED = "无法打开设置页面";
    public static final String SCANNER_MISSING = "未找到扫码应用";
    public static final String NEW_VERSION = "发现新版本：";

    /**
     * What a failed require prints after the module name.
     */
    public static String getDefaultMessage() {
        // Starts with a space so it reads straight after the module name.
        return " 模块未找到，请检查是否已添加该模块";
    }
}
