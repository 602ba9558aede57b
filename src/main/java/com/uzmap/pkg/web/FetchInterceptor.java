/*
 * Serves the engine's image and code fetch hooks. requestImage sends network URLs to the shared
 * HTTP client and local ones to the bitmap loader, and both paths end in deliverBitmap or
 * deliverBytes. shouldInterceptCode maps the URL's scheme and reads the code, decrypting only when
 * setDecryptEnabled(true) was called and the path is marked encrypted. The constructor fetches the
 * two shared singletons once, before any request uses them.
 */
package com.uzmap.pkg.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.apicloud.deepengine.apiadapt.CodeRequest;
import com.apicloud.deepengine.apiadapt.CodeRespon;
import com.apicloud.deepengine.apiadapt.FetcherIntercept;
import com.apicloud.deepengine.apiadapt.ImageRequest;
import com.apicloud.deepengine.apiadapt.ImageRespon;
import com.uzmap.pkg.drawable.BitmapLoader;
import com.uzmap.pkg.uzapp.AppState;
import com.uzmap.pkg.uzcore.UZCoreEnv;
import com.uzmap.pkg.uzcore.config.FontRegistry;
import com.uzmap.pkg.uzcore.io.CodeReader;
import com.uzmap.pkg.uzcore.scheme.PathRules;
import com.uzmap.pkg.uzcore.scheme.SchemeUtil;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;

import java.util.Map;

/**
 * 为引擎提供图片加载与代码请求解密的拦截层
 */
public class FetchInterceptor implements FetcherIntercept {
    /**
     * Both are filled by initDependencies from the constructor, and every request path
     * dereferences them.
     */
    private BitmapLoader imageLoader;
    private APICloudHttpClient httpClient;

    //文件解密
    private boolean decrypt = false;

    public FetchInterceptor(Context ctx) {
        initDependencies(ctx);
    }

    private Bitmap loadLocalBitmap(String url, boolean thumbnail, int width, int height) {
        //读取本地图片
        return imageLoader.loadSampled(url, height, width);
    }

    /**
     * Explicit request sizes win. Otherwise a thumbnail is capped at 320 x 320 and a full image
     * gets 0 for both. For example, an unsized thumbnail gives 320/320, while a request sized 200
     * x 100 gives maxWidth 200 and maxHeight 100.
     */
    private APICloudHttpClient.ImageOption buildImageOption(ImageRequest request) {
        int maxWidth, maxHeight;
        String url = request.toString();
        if (!request.hasSizeOption()) {
            //未指定尺寸时，仅缩略图限制为320
            if (request.thumbnail) {
                maxHeight = maxWidth = 320;
            } else {
                maxHeight = maxWidth = 0;
            }
        } else {
            maxWidth = request.width;
            maxHeight = request.height;
        }

        APICloudHttpClient.ImageOption option = new APICloudHttpClient.ImageOption(url);
        option.scaleType = ImageView.ScaleType.CENTER;
        option.maxHeight = maxHeight;
        option.maxWidth = maxWidth;
        return option;
    }

    /**
     * The result arrives in one of two ways. A cached bitmap may be returned at once by getImage
     * and delivered below. Otherwise the listener reports later with a bitmap, raw bytes or an
     * error status, and an error becomes a failure on the response.
     */
    private void loadNetworkImage(final ImageRequest request, final ImageRespon respon) {
        APICloudHttpClient.ImageOption option = buildImageOption(request);
        //网络图片回调
        APICloudHttpClient.BitmapListener listener = new APICloudHttpClient.BitmapListener() {
            @Override
            public void onError(int statusCode) {
                logMessage("load image failed: " + statusCode + ", " + request);
                deliverBitmap(respon, null);
            }

            @Override
            public void onFinish(Bitmap bitmap, boolean fromNet) {
                if (bitmap != null) {
                    logMessage("load image suc: " + request + ", from network: " + fromNet);
                    deliverBitmap(respon, bitmap);
                }
            }

            @Override
            public void onFinish(byte[] data) {
                if (data != null) {
                    logMessage("load data suc: " + request + ", from network.");
                    deliverBytes(respon, data);
                }
            }
        };

        Bitmap bitmap = httpClient.getImage(option, listener, request.justBuffer);
        if (bitmap != null) {
            //从缓存拿到了，直接返回
            deliverBitmap(respon, bitmap);
            logMessage("load image from cache: " + request);
        }
    }

    /**
     * A null bitmap becomes onFailed(null), both for an unreadable local image and for a network
     * error.
     */
    private void deliverBitmap(ImageRespon respon, Bitmap bmp) {
        if (bmp != null) {
            respon.onSuccess(bmp);
            logMessage("  image size: " + bmp.getWidth() + " × " + bmp.getHeight());
        } else {
            respon.onFailed(null);
        }
    }

    private void deliverBytes(ImageRespon respon, byte[] data) {
        if (data != null) {
            respon.onSuccess(data);
            logMessage("  data size: " + data.length);
        } else {
            respon.onFailed();
        }
    }

    private void logMessage(String msg) {
    }

    //数据源初始化
    public FetchInterceptor initDependencies(Context ctx) {
        if (imageLoader == null) {
            imageLoader = BitmapLoader.getInstance();
        }

        if (httpClient == null) {
            httpClient = APICloudHttpClient.instance();
        }
        return this;
    }

    public void setDecryptEnabled(boolean yes) {
        decrypt = yes;
    }

    /**
     * Either condition is enough. shouldInterceptCode passes the negation as CodeReader's third
     * argument.
     */
    public boolean isReady() {
        return isAppPermitted() || isRuntimeReady();
    }

    public boolean isAppPermitted() {
        return AppState.isPermitted();
    }

    public boolean isRuntimeReady() {
        return UZCoreEnv.get().isReady();
    }

    public Map<String, Typeface> extFont() {
        return FontRegistry.getFonts();
    }

    @Override
    public void requestImage(ImageRequest request, ImageRespon respon) {
        String url = request.toString();
        if (URLUtil.isNetworkUrl(url)) {
            loadNetworkImage(request, respon);
        } else {
            //本地图片，直接返回
            Bitmap bitmap = loadLocalBitmap(url, request.thumbnail, request.width, request.height);
            deliverBitmap(respon, bitmap);
            logMessage("load image local: " + url);
        }
    }

    public String schemeConvert(String url) {
        return SchemeUtil.convert(url);
    }

    @Override
    public CodeRespon shouldInterceptCode(CodeRequest request) {
        String url = schemeConvert(request.toString());
        boolean aes = decrypt;
        if (aes) {
            aes = PathRules.isEncrypted(PathRules.normalize(url));
        }
        byte[] code = CodeReader.read(url, aes, !isReady());
        if (code != null) {
            return new CodeRespon(new String(code));
        }
        return null;
    }
}
