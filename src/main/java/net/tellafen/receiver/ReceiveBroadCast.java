/*
 * Shows two badge views when this receiver gets a broadcast, calling show only on those not
 * already shown; it never hides them. Both badges come from the constructor and must be non-null.
 */
package net.tellafen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.readystatesoftware.viewbadger.BadgeView;

public class ReceiveBroadCast extends BroadcastReceiver {

		private BadgeView bv_show;
		private BadgeView bv_subshow;
		
		public ReceiveBroadCast(BadgeView bv_show,BadgeView bv_subshow)
		{
				this.bv_show = bv_show;
				this.bv_subshow = bv_subshow;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
		  if(!bv_show.isShown())
		  {
			        bv_show.show();
		  }
		    	
		 if(!bv_subshow.isShown())
		 {
					bv_subshow.show();
	     }
	}

}
