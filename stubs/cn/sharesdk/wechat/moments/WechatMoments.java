// Stand-in for ShareSDK's WechatMoments platform: sharing fails as on a device without the client.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public class WechatMoments extends Platform {
    public static final String NAME = "WechatMoments";

    public static class ShareParams extends Platform.ShareParams {
    }

    @Override
    protected Throwable clientMissing() {
        return new WechatClientNotExistException();
    }
}
