/* Stand-in for ShareSDK (cn.sharesdk), a sharing service that can't be had here: see Platform. */
package cn.sharesdk.framework;

public class ShareSDK {
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
