// Stand-in for ShareSDK's Wechat platform: sharing fails as on a device without the client.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    public static class ShareParams extends Platform.ShareParams {
    }

    @Override
    protected Throwable clientMissing() {
        return new WechatClientNotExistException();
    }
}
