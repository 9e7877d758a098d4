// Stand-in for ShareSDK's error when the QQ client app is not installed.
package cn.sharesdk.tencent.qq;

public class QQClientNotExistException extends Exception {
}
