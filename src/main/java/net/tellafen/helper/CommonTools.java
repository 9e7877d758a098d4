/*
 * Static helpers for input fields, the stored user session, the soft keyboard and push
 * registration. The TextWatchers show a clear icon or password-eye icon only while their field
 * holds text. The password toggle keeps its state in one static flag shared by every field. The
 * session helpers read the first UserBean row that FinalDb returns. pushInit calls isLogin and
 * getUserToken before posting.
 */
package net.tellafen.helper;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.classbean.UserBean;

public class CommonTools {
   /**
    * Shared by every call to edittextVisibilityBtnClick, so toggling one password field sets the
    * state the next call starts from, whichever field it is for; false means masked.
    */
   static boolean flag_visiblity = false;
	
	 /**
	  * Either EditText may be null to skip its watcher, but the matching ImageView must be
	  * non-null when its field is given, since the watcher calls setVisibility on it. Each call
	  * adds a new watcher, so calling twice for one field registers two.
	  */
	 public static void editEdittext(
			 EditText et_clear,
			 EditText et_visibility, 
			 final ImageView iv_clear, 
			 final ImageView iv_psd_invisible) 
	    {
	    	if(et_clear != null)
		       {
		    		et_clear.addTextChangedListener(new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
										// Example: typing "a" into an empty field gives length 1,
										// so the icon shows; deleting it gives length 0 and hides
										// it, with INVISIBLE keeping its layout space.
										if(s.toString().length() != 0){
											iv_clear.setVisibility(View.VISIBLE);
										}else{
											iv_clear.setVisibility(View.INVISIBLE);
										}
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count,
									int after) {
								
							}
							
							@Override
							public void afterTextChanged(Editable s) {
								
							}
						});
		       }
	    	
	    	if(et_visibility != null)
	    	{
	    		et_visibility.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
								if(s.toString().length() != 0){
									iv_psd_invisible.setVisibility(View.VISIBLE);
								}else{
									iv_psd_invisible.setVisibility(View.INVISIBLE);
								}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});
	    	}
	    }
	
    /**
     * setText("") also fires any watcher added by editEdittext, which hides the icon as well; the
     * explicit hide covers fields that have no watcher.
     */
    public static void edittextClearBtnClick(EditText et_clear, ImageView iv_clear)
    {
    	et_clear.setText("");
    	iv_clear.setVisibility(View.INVISIBLE);
    }
    
    public static void edittextVisibilityBtnClick(ImageView iv_psd_invisible,EditText et_pasword,Context con)
    {
    		// On fresh state the first call switches to plain text and the visible icon; the next
    		// call switches back to masked text and the hidden icon.
    		if(!CommonTools.flag_visiblity)
    		{
    			CommonTools.flag_visiblity = true;
    			iv_psd_invisible.setBackground(con.getResources().getDrawable(R.drawable.icon_visible_psd));
    			et_pasword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    		}
    		else
    		{
    			CommonTools.flag_visiblity = false;
    			iv_psd_invisible.setBackground(con.getResources().getDrawable(R.drawable.icon_invisible_psd));
    			et_pasword.setTransformationMethod(PasswordTransformationMethod.getInstance());
    		}
    }
    	
    	/**
    	 * Only the first row is read; the user counts as logged in when that row exists and its
    	 * userId is non-null. A null list is handled here but not in getUserToken or getUserId.
    	 */
    	public static boolean isLogin(Context context)
    	{
    		FinalDb db = FinalDb.create(context);
			List<UserBean> userlist = db.findAll(UserBean.class);
			boolean flag = false;
		
			if(userlist != null)
			{
			String userToken = null;
				if (userlist.size() > 0) {					
			    	UserBean bean = userlist.get(0);
			    	userToken = bean.getUserId();
			    		if(userToken != null)
			    		{
			    			flag = true;
			    		}
			    }
			}
	
			return flag;
    	}
    	
    	/**
    	 * Returns the first row's userId, which pushInit sends as the x-token header; null when
    	 * there are no rows. A null list from findAll would throw at size().
    	 */
    	public static String getUserToken(Context context)
    	{
    		FinalDb db = FinalDb.create(context);
			List<UserBean> userlist = db.findAll(UserBean.class);
			String userToken = null;	
			if(userlist.size() > 0)
			{
		    	UserBean bean = userlist.get(0);
		    	userToken = bean.getUserId();
			}

		    return userToken;
 	}
    	
    	/**
    	 * Same first-row lookup as getUserToken, but returns globalUserId and logs it first.
    	 */
    	public static String getUserId(Context context)
    	{
    		FinalDb db = FinalDb.create(context);
			List<UserBean> userlist = db.findAll(UserBean.class);
			String globalUserId = null;
			if(userlist.size() > 0)
			{Log.i("TAG", userlist.get(0).getGlobalUserId() + "globaluserid");
				globalUserId = userlist.get(0).getGlobalUserId();
			}

	    	return globalUserId;
    	}
    	
    	/**
    	 * toggleSoftInput flips the keyboard's current state rather than forcing it closed, so the
    	 * result depends on whether it was showing.
    	 */
    	public static void hideKeyBoard(Context context)
    	{
    		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput( 0, InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    	
    	/**
    	 * Makes the identical toggle call as hideKeyBoard, so it opens the keyboard only when it
    	 * is currently hidden.
    	 */
    	public static void showKeyBoard(Context context)
    	{
    		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput( 0, InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    	
    	public static void pushInit(Context context,String registrationId)
    	{
    			FinalHttp finalHttp = new FinalHttp();
    			// The x-token header is added only when isLogin is true, so a registration made
    			// before login posts without it.
    			if(isLogin(context))
    			{
    				finalHttp.addHeader("x-token",CommonTools.getUserToken(context));
    			}

				AjaxParams params = new AjaxParams();
				params.put("registrationId", registrationId);
				// The callback only logs the response or the failure message; nothing is retried
				// or stored.
				finalHttp.post("https://carcare.example/api/2.0/push-init",params,new AjaxCallBack<String>()
						{
					   @Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						Log.i("TAG",t + "puchinitsuc");
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.i("TAG",strMsg + "fail");
					}
				});
    	}
}
