/*
 * Builds and at once shows a dialog with no title and a transparent background from the
 * window_share layout, placed at the top of the screen at a vertical offset the caller passes in.
 * After construction, callers reach the five option views through the getters and act on them. The
 * constructor's order matters: remove the title, set the content, look up the views, position the
 * window, then show.
 */
package net.tellafen.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.tellafen.R;

public class CustomDialog extends Dialog {
	private Window window = null;
	private LinearLayout ll_qq, ll_WXfriends, ll_WXmoment, ll_Qzone, ll_sina;

	public CustomDialog(Context context, int y) {
		super(context);
		window = this.getWindow();

		/*
		 * 去掉Dialog顶部的title，需要在setContentView()之前调用
		 */
		window.requestFeature(Window.FEATURE_NO_TITLE);

		/*
		 * 设置Dialog内容显示的View
		 */
		this.setContentView(R.layout.window_share);

		// Must run after setContentView; before it, the layout is not inflated and every
		// findViewById would return null.
		initView();

		windowDeploy(y);

		// Showing inside the constructor means creating the dialog also displays it, so callers
		// get a visible dialog whose option views are already looked up.
		show();
	}

	// 初始化布局
	private void initView() {
		ll_qq = (LinearLayout) findViewById(R.id.ll_qq);
		ll_WXfriends = (LinearLayout) findViewById(R.id.ll_WXfriends);
		ll_WXmoment = (LinearLayout) findViewById(R.id.ll_WXmoment);
		ll_Qzone = (LinearLayout) findViewById(R.id.ll_Qzone);
		ll_sina = (LinearLayout) findViewById(R.id.ll_sina);
	}

	public View getShareQQListenner() {
		return ll_qq;
	}

	public View getShareWXFriendsListenner() {
		return ll_WXfriends;
	}

	public View getShareWXMomentListenner() {
		return ll_WXmoment;
	}

	public View getShareQzoneListenner() {
		return ll_Qzone;
	}

	public View getShareSinaWeico() {
		return ll_sina;
	}

	private void windowDeploy(int y) {
		window.setGravity(Gravity.TOP); // 此处可以设置dialog显示的位置
		window.setBackgroundDrawableResource(android.R.color.transparent); // 设置窗口背景
		WindowManager.LayoutParams wl = window.getAttributes();
		// With gravity set to TOP, y counts down from the top edge, so y = 200 puts the dialog 200
		// pixels below the top of the screen.
		wl.y = y; // 新位置Y坐标, 此处可以设置dialog高度
		wl.dimAmount = 0f; // 去背景遮盖
		window.setAttributes(wl);
		// ●设置窗口弹出动画
		window.setWindowAnimations(R.style.AnimationFade); // 添加动画
	}
}
