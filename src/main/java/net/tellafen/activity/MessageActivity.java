/*
 * Shows the message-reminder screen, titling the custom header and making its left button act as
 * the system back key.
 */
package net.tellafen.activity;

import android.os.Bundle;
import android.view.View;

import net.tsz.afinal.FinalActivity;
import net.tellafen.R;
import net.tellafen.customview.CustomTitleView;

public class MessageActivity extends FinalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initView();
    }

    private void initView() {
        CustomTitleView customTitle = (CustomTitleView) findViewById(R.id.customTitle);
        customTitle.setIv_title_title("消息提醒");
        customTitle.getIv_left_button().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  // Delegating to onBackPressed returns to whichever screen opened this one,
                  // instead of starting a fixed activity.
                  onBackPressed();
            }
        });

    }
}
