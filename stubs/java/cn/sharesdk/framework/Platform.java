/* Stand-in for ShareSDK (cn.sharesdk), a sharing service that can't be had here: share logs the platform and its parameters. */
package cn.sharesdk.framework;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Platform {
    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    /**
     * Unlike ShareSDK, whose share hands the content to the platform and reports the outcome to a
     * listener, nothing is sent anywhere here.
     */
    public void share(ShareParams shareParams) {
        Log.i("ShareSDK", "share to " + name + ": " + shareParams.params);
    }

    public static class ShareParams {
        private final Map<String, Object> params = new LinkedHashMap<>();

        public void setTitle(String title) {
            params.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            params.put("titleUrl", titleUrl);
        }

        public void setComment(String comment) {
            params.put("comment", comment);
        }

        public void setImageUrl(String imageUrl) {
            params.put("imageUrl", imageUrl);
        }

        public void setText(String text) {
            params.put("text", text);
        }

        public void setShareType(int shareType) {
            params.put("shareType", shareType);
        }
    }
}
