// Stand-in for ShareSDK's QQ platform: sharing fails as on a device without the client.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    public static class ShareParams extends Platform.ShareParams {
    }

    @Override
    protected Throwable clientMissing() {
        return new QQClientNotExistException();
    }
}
