/*
 * Shows a fixed message with confirm and cancel buttons. The message is stored at construction and
 * applied when the dialog builds its view; both buttons route to onClick, which forwards to the
 * listener. The dialog never dismisses itself, so closing is left to the listener's methods.
 */
package net.tellafen.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.tellafen.R;

/**
 * 带提示文字和 确定/取消 两个按钮的对话框
 */
public class CommonDialog extends Dialog implements View.OnClickListener {
    private final String message;
    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doConfirm();

        void doCancel();
    }

    public CommonDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature request must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        ((TextView) findViewById(R.id.tv_message)).setText(message);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    @Override
    public void onClick(View v) {
        // Any click other than confirm counts as cancel. The listener is called without a null
        // check, so it must be set before a button can be pressed.
        if (v.getId() == R.id.btn_confirm) {
            clickListenerInterface.doConfirm();
        } else {
            clickListenerInterface.doCancel();
        }
    }
}
