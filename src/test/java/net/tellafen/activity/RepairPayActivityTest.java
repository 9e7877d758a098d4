/*
 * Checks the live price on RepairPayActivity. The screen reads discountRate from its intent, shows
 * it as a tenths label and recomputes the discounted price on every edit of the amount. Paying
 * starts BeginRPPayActivity with the amount as typed and the order id.
 */
package net.tellafen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.tellafen.AppTestBase;
import net.tellafen.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RepairPayActivityTest extends AppTestBase {

    @Test
    public void theTypedAmountShowsItsDiscountedPriceAndGoesToPayment() {
        Intent intent = new Intent(app(), RepairPayActivity.class).putExtra("discountRate", "0.9")
                .putExtra("orderId", "2001");
        RepairPayActivity activity = Robolectric.buildActivity(RepairPayActivity.class, intent).setup().get();
        TextView shouldPay = activity.findViewById(R.id.tv_shouldpay);
        EditText amount = activity.findViewById(R.id.et_pay);
        // A rate of 0.9 is shown as 9折.
        assertEquals("线上支付享受9折优惠", ((TextView) activity.findViewById(R.id.tv_discountrate)).getText().toString());
        activity.findViewById(R.id.btn_topay).performClick();
        // An empty amount is refused, and no screen is started.
        assertEquals("请填写支付金额~", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        amount.setText("100");
        // The price is the amount times the rate: 100 × 0.9 gives 90.0, and 120.5 × 0.9 gives
        // 108.45.
        assertEquals("90.0", shouldPay.getText().toString());
        amount.setText("");
        // Clearing the amount clears the price rather than showing zero.
        assertEquals("", shouldPay.getText().toString());
        amount.setText("120.5");
        assertEquals("108.45", shouldPay.getText().toString());
        activity.findViewById(R.id.btn_topay).performClick();
        Intent pay = started(activity, BeginRPPayActivity.class);
        // originFee is the undiscounted amount, as typed.
        assertEquals("120.5", pay.getStringExtra("originFee"));
        assertEquals("2001", pay.getStringExtra("orderId"));

        amount.setText(""); // an amount typed from its decimal point on
        amount.append(".");
        // A lone decimal point counts as zero, so the price reads 0.0; then .5 × 0.9 gives 0.45.
        assertEquals("0.0", shouldPay.getText().toString());
        amount.append("5");
        assertEquals("0.45", shouldPay.getText().toString());
        amount.setText("."); // paying with the decimal point alone opens the payment screen
        activity.findViewById(R.id.btn_topay).performClick();
        // The payment screen must set up without failing on an originFee of ".".
        Robolectric.buildActivity(BeginRPPayActivity.class, started(activity, BeginRPPayActivity.class)).setup();
    }
}
