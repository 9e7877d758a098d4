/*
 * Inflates the view_customtitle layout into itself and keeps references to its left and right
 * buttons, title text, right-side text and left icon. Screens change the title and icons through
 * the setters and get the controls through the public fields or getters to attach their own
 * behavior. All lookups happen once, in the constructor.
 */
package net.tellafen.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.tellafen.R;

public class CustomTitleView extends FrameLayout {

	public Button iv_left_button;
	public Button iv_right_button;
	public TextView tv_title_title;
	public TextView tv_right_button;
	private ImageView iv_lefticon;

	public CustomTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with this view as the root adds the layout as its children, which is why
		// initView can then find them with this.findViewById.
		LayoutInflater.from(context).inflate(R.layout.view_customtitle, this);
		initView();
	}

	// 初始化控件
	private void initView() {
		iv_left_button = (Button) this.findViewById(R.id.iv_left_button);
		iv_right_button = (Button) this.findViewById(R.id.iv_right_button);
		tv_title_title = (TextView) this.findViewById(R.id.tv_title_title);
		tv_right_button = (TextView) this.findViewById(R.id.tv_right_button);
		iv_lefticon = (ImageView) findViewById(R.id.iv_lefticon);
	}

	// 标题
	public void setIv_title_title(String title_name) {
		this.tv_title_title.setText(title_name);
	}

	// 左键图标
	public void setIv_left_button(int pic_name) {
		// The left icon is drawn on the separate iv_lefticon image, not on iv_left_button, so the
		// left button's own background is left unchanged; pic_name is a drawable resource id.
		this.iv_lefticon.setBackground(getResources().getDrawable(pic_name));
	}

	// 右键图标
	public void setIv_right_button(int pic_name) {
		// Unlike the left side, the right icon replaces the background of the right button itself.
		this.iv_right_button.setBackground(getResources().getDrawable(pic_name));
	}

	public Button getIv_right_button() {
		return iv_right_button;
	}

	public Button getIv_left_button() {
		return iv_left_button;
	}

	public ImageView getIvLeftImg() {
		return iv_lefticon;
	}
	
	public TextView getTvRightButton(){
		return tv_right_button;
	}
}
