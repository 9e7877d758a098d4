// Stand-in for ShareSDK's Platform: no sharing client app is installed here, so share() reports
// to the listener, on the main thread, the error the platform gives without its client, unless a
// test says the share went through.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_WEBPAGE = 4;
    private static final int ACTION_SHARE = 9;

    private static boolean answerShared;
    private PlatformActionListener listener;

    // Only tests call this; it stays in force until a test sets it back to false.
    public static void answerSharedForTest(boolean shared) {
        answerShared = shared;
    }

    public static class ShareParams {
        public String title, text, url, titleUrl, imageUrl;
        public int shareType;

        public void setTitle(String title) { this.title = title; }
        public void setText(String text) { this.text = text; }
        public void setUrl(String url) { this.url = url; }
        public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public void setShareType(int shareType) { this.shareType = shareType; }
    }

    // The error this platform reports when its client app is not installed.
    protected abstract Throwable clientMissing();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * The params are never read: the outcome depends only on answerSharedForTest, whatever is
     * shared, and with no listener nothing happens at all.
     */
    public void share(ShareParams params) {
        final PlatformActionListener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answerShared) l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                else l.onError(Platform.this, ACTION_SHARE, clientMissing());
            }
        });
    }
}
