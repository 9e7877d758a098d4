// Stand-in for ShareSDK's QZone platform, which shares through the QQ client: sharing fails as on a
// device without that client.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qq.QQClientNotExistException;

public class QZone extends Platform {
    public static final String NAME = "QZone";

    public static class ShareParams extends Platform.ShareParams {
    }

    @Override
    protected Throwable clientMissing() {
        return new QQClientNotExistException();
    }
}
