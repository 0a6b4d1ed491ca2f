// Stand-in for ShareSDK's Platform (cn.sharesdk.framework): no client app of WeChat, QQ or Weibo
// is reachable here, so every share or sign-in is answered with onCancel. It keeps the last
// ShareParams it was given. Only a test's call to completeNextWith makes the next action complete.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

public class Platform {
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    // 测试设置：下一次操作以此用户id完成
    private static String nextUserId;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private ShareParams lastShareParams;

    Platform(String name) {
        this.name = name;
    }

    /**
     * For tests only: the next share or sign-in on any platform completes, signed in as userId.
     */
    public static synchronized void completeNextWith(String userId) {
        nextUserId = userId;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public ShareParams getLastShareParams() {
        return lastShareParams;
    }

    /**
     * Does nothing in this stub, while in ShareSDK the flag decides whether sign-in skips the
     * platform's own client app.
     */
    public void SSOSetting(boolean disabled) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        lastShareParams = params;
        answer(ACTION_SHARE);
    }

    /**
     * account is ignored here; in ShareSDK it names the user whose information is fetched, and
     * null means the signed-in user.
     */
    public void showUser(String account) {
        answer(ACTION_USER_INFOR);
    }

    private void answer(int action) {
        String userId;
        synchronized (Platform.class) {
            userId = nextUserId;
            nextUserId = null;
        }
        Log.i("ShareSDK", name + " action " + action + (userId == null ? " cancelled" : " completed"));
        if (listener == null) {
            return;
        }
        if (userId != null) {
            db.userId = userId;
            // The result map is always empty here, while ShareSDK passes the data the platform
            // sent back.
            listener.onComplete(this, action, new HashMap<String, Object>());
        } else {
            listener.onCancel(this, action);
        }
    }

    public static class ShareParams {
        private String text;
        private String title;
        private String url;
        private String titleUrl;
        private String imageUrl;
        private Bitmap imageData;
        private int shareType;

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public Bitmap getImageData() {
            return imageData;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public int getShareType() {
            return shareType;
        }
    }
}
