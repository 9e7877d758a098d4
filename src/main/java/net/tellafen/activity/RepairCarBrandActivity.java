/*
 * Lets the user pick a car brand from an alphabetical list loaded from the server, then a model
 * from a side menu that slides in. The chosen brand and model are saved in the cache under
 * "carbrand" and "carmodel", and then CarDetailActivity is started. init sends the POST request,
 * and only its success callback builds the brand list through initSortList, so carData and the
 * adapter field stay null until that happens. Tapping a brand fills the second menu with that
 * brand's "models" array, and tapping the same brand again hides it. The selected group and child
 * positions decide which row shows the arrow, and curSelectedPosition with isSecondMenuShow decide
 * whether a tap shows or hides the menu.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.customview.AsortList.AssortView;
import net.tellafen.helper.CommonTools;
import net.tellafen.utils.ACache;
import net.tellafen.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairCarBrandActivity extends FinalActivity {
    /**
     * Group index i reads the JSON key sort[i] from carData, so group 0 is "A" and group 25 is
     * "Z". A letter that has no key in the data becomes an empty group.
     */
    private String[] sort = { "A", "B","C","D","E",
            "F","G","H","I","J","K","L","M","N","O","P",
            "Q","R","S","T","U","V","W","X","Y","Z"};
 
    private ExpandableListView eListView ;
    private AssortView assortView ;
    private FinalHttp http ;
    /**
     * The "result" object from the server, holding one array of brand objects per letter key, each
     * with "name", "icon" and "models". It is null until the request succeeds.
     */
    private JSONObject carData ;
    private View  secondMenu ;
    private String carbrand;
    private String carmodel;
    /**
     * Holds the last tapped brand as "group_child", for example "2_5". The empty string means
     * nothing is selected, so a first tap never matches it.
     */
    private String curSelectedPosition = "";
    /**
     * -1 means no row is marked. getChildView shows the arrow only on the row whose group and
     * child both match these fields.
     */
    private int selectGroupPosition = -1 ;
    private int selectChildPosition = -1 ;
    /**
     * Set as soon as the menu starts sliding in, but cleared only when the hide animation ends, so
     * it still reads true during the 300 ms slide out.
     */
    private boolean isSecondMenuShow = false ;
    private CarBrandAdapter adapter ;
    private ACache mCache ;
    private TextView tv_carbrand;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_brand);
        init();
    }

    private void init() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("选择品牌车系");
        assortView = (AssortView) findViewById(R.id.assort);
        http = new FinalHttp();
        getCarModel();
        mCache = ACache.get(this);
        // When the activity is started with "isAdd" true, the cancel button is hidden, and the
        // RESULT_OK path with "cancle" cannot be reached from the screen.
        if(getIntent().getBooleanExtra("isAdd", false)){
        	findViewById(R.id.iv_cancle).setVisibility(View.GONE);
        }
    }
    
    public void onClick(View v){
    	switch (v.getId()) {
		case R.id.iv_back:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.iv_cancle:
			// The launching intent is reused as the result, with "cancle" set to true, so the
			// caller can tell a cancel apart from back, which returns RESULT_CANCELED with no
			// data.
			Intent it = getIntent();
			it.putExtra("cancle", true);
			setResult(Activity.RESULT_OK, it);
			finish();
			break;

		default:
			break;
		}
    }

    //获得汽车型号,品牌等数据
	private void getCarModel() {
        AjaxParams params = new AjaxParams();
        // The header is set on the shared FinalHttp instance, so later requests made through http,
        // such as icon downloads, carry it too.
        http.addHeader("x-token", CommonTools.getUserToken(this));
        http.post("https://carservice.example/api/2.0/car-models", params, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Log.i("tag",t+"model");
                
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(t);
                    // getJSONObject throws if "result" is missing or is not an object. The catch
                    // then shows the failure toast and leaves the list unbuilt.
                    carData = jsonObject.getJSONObject("result");
                    initSortList();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show(RepairCarBrandActivity.this, "加载车系数据失败,请重试");
                }   
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i("tag",""+strMsg);
                ToastUtil.show(RepairCarBrandActivity.this, "加载车系数据失败,请重试");
            }
        });
    }
 
	//弹出车型的二级菜单
    private void popSecondMenu(final JSONArray data,final String car_brand) {
        // The menu view is looked up once and reused for every opening.
        if(secondMenu == null){
            secondMenu = this.findViewById(R.id.lv_secondMenu);
        }
        // A new adapter is made on each opening and replaces the previous list contents. This
        // local variable hides the adapter field, which still holds the brand adapter.
        SecondMenuAdapter adapter = new SecondMenuAdapter(this,data); 
        ListView secondMenuList = (ListView) secondMenu
                .findViewById(R.id.lv_secondMenuList);
        secondMenuList.setAdapter(adapter);
        secondMenu.setVisibility(View.VISIBLE);
        playAnimation(secondMenu, true, null);
        isSecondMenuShow = true ;
        
        // The listener is replaced on every opening and keeps the data and car_brand of that
        // opening.
        secondMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(data!=null && car_brand !=null){
					// The model name is read from the tapped row's text, not from the JSON array.
					carmodel=((TextView)view.findViewById(R.id.tv_text)).getText().toString();
					// carbrand was set in onChildClick just before this menu was opened.
					mCache.put("carbrand", carbrand);
					mCache.put("carmodel", carmodel);
					Intent it = new Intent(RepairCarBrandActivity.this, CarDetailActivity.class);
					startActivity(it);
					// Clearing the positions removes the arrow once dismissSecondMenu redraws the
					// list. curSelectedPosition is kept, so tapping the same brand later reopens
					// the menu through the not-shown branch.
					selectChildPosition = -1 ;
					selectGroupPosition = -1 ;
					dismissSecondMenu();
				}
			}
		});
    }
    //隐藏二级菜单
    private void dismissSecondMenu(){
        // Redraws the brand rows at once, so the arrow follows the positions that were just reset.
        adapter.notifyDataSetChanged();
        playAnimation(secondMenu, false, new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is set to GONE only after the slide ends, so it stays visible while it
                // moves out.
                secondMenu.setVisibility(View.GONE);
                isSecondMenuShow = false ;
            }
        });
    }
    
    
    //菜单显示和隐藏的动画效果
    private void playAnimation(final View v, boolean isPop,
            Animation.AnimationListener animationListener) {
        // X offsets are fractions of the view's own width. Showing slides from 1 (fully off to the
        // right) to 0, hiding slides from 0 to 1, and Y stays at 0.
        TranslateAnimation ta = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, isPop ? 1f : 0f,
                Animation.RELATIVE_TO_SELF, isPop ? 0f : 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        ta.setDuration(300);
        // Clears any slide still running, so a quick reopen starts from the beginning.
        v.clearAnimation();
        v.startAnimation(ta);
        v.setAnimation(ta);
        if(animationListener!=null){
            ta.setAnimationListener(animationListener);
        }
        //手动刷新一次列表
        v.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 350);
    }
    
    private void initSortList() {
        eListView = (ExpandableListView)findViewById(R.id.elist);
        assortView = (AssortView)findViewById(R.id.assort);
        // The adapter field is assigned here. The menu methods that use it can only run after
        // this, because the menu is opened from this list's clicks.
        eListView.setAdapter(adapter = new CarBrandAdapter());
        int groupCount = adapter.getGroupCount();
        // Every group is expanded, so the list reads as one flat alphabetical list. Letters with
        // no brands show no rows.
        for (int i = 0; i < groupCount; i++) {
            eListView.expandGroup(i);
        }
        //注册子项点击事件的监听器
        eListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent,
                    View v, int groupPosition, int childPosition, long id) { 
              //记录选中的group和child的position
              selectChildPosition = childPosition ;
              selectGroupPosition = groupPosition ;
              tv_carbrand=(TextView) v.findViewById(R.id.tv_brand);
              // For example, group 1 ("B") with child 3 gives "1_3".
              String curPosition = groupPosition+"_"+childPosition;
              //偶数次相同选择取消展示，奇数次则展示
              if(curSelectedPosition.equals(curPosition)){
                  // Hiding also clears the key, so the next tap on any brand counts as a new
                  // selection.
                  if(isSecondMenuShow){
                      dismissSecondMenu();
                      curSelectedPosition = "";
                      selectChildPosition = -1 ;
                      selectGroupPosition = -1 ;
                  }else{
                      TextView textView = (TextView) v.findViewById(R.id.tv_brand);
                      carbrand = textView.getText().toString() ;
                      JSONArray data = null ;
                      try {
                          // The path is sort[group], then the brand object at the child index,
                          // then "models". Any missing key throws, and the catch leaves the menu
                          // closed.
                          data = carData.getJSONArray(sort[groupPosition]).getJSONObject(childPosition).getJSONArray("models");
                          popSecondMenu(data,tv_carbrand.getText().toString());
                      } catch (Exception e) {
                          e.printStackTrace();
                      }
                  }
                  
              }else{
                  // A different brand was tapped: the menu slides in again with its models, even
                  // if it was already open.
                  TextView textView = (TextView) v.findViewById(R.id.tv_brand);
                  carbrand = textView.getText().toString() ;
                  JSONArray data = null ;
                  try {
                      data = carData.getJSONArray(sort[groupPosition]).getJSONObject(childPosition).getJSONArray("models");
                      popSecondMenu(data,tv_carbrand.getText().toString());
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
                  // The key is recorded even when the models lookup above failed.
                  curSelectedPosition = curPosition ;
              }
              // Returning false lets the list continue its default handling of the child click.
              return false;
            }
        });
        
        //抬头索引的触摸监听,以及PopupWindow的展示
        assortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
 
            // Created on the first touch and dismissed and set to null on release, so each touch
            // gesture uses one popup.
            private PopupWindow popupWindow;
            // The content view is inflated once for this listener and reused by every popup it
            // shows.
            private View contentView = LayoutInflater.from(
                    RepairCarBrandActivity.this).inflate(
                    R.layout.alert_dialog_menu_layout, null);
            TextView desc = (TextView) contentView.findViewById(R.id.content);
 
            public void onTouchAssortListener(String str) {
                // Linear search for the letter's position, so "C" gives index 2.
                int index = 0;
                for (String s : sort) {
                    if (s.equals(str))
                        break;
                    index++;
                }
                if (index != -1) {
                    eListView.setSelectedGroup(index);
                }
 
                if (popupWindow != null) {
                    desc.setText(str);
                } else {
                    popupWindow = new PopupWindow(contentView,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, false);
 
                    // The popup is centred over the whole window. The last constructor argument,
                    // false, makes it not focusable.
                    popupWindow.showAtLocation(getWindow().getDecorView(),
                            Gravity.CENTER, 0, 0);
                }
                // The letter is written on every touch, including the first, when the popup has
                // only just been created.
                desc.setText(str);
            }
 
            public void onTouchAssortUP() {
                if (popupWindow != null)
                    popupWindow.dismiss();
                popupWindow = null;
            }
        });
    }
 
    //根据ImageView的url填充图标
    private void showImage(final ImageView iv,final String url){
         // The file name is the last path segment, so ".../logo/bmw.png" gives "bmw.png". Two URLs
         // that end in the same name map to the same cached file.
         String[] arrays = url.split("/");
         String name = arrays[arrays.length-1];
         // The tag records the latest URL for this view. The download callback checks it because
         // list rows are recycled.
         iv.setTag(url);
         File dir = new File(getExternalFilesDir(null).getAbsolutePath()+"/car_brand_cache");
         if(!dir.exists()){
             dir.mkdirs();
         }
         File savedIcon = new File(dir.getAbsolutePath()+"/"+name);
         //如果存在则从已存在的sd路径加载图标
         if(savedIcon.exists()){
             // Icons already on disk are decoded at once, with no network request.
             Bitmap bt = BitmapFactory.decodeFile(dir.getAbsolutePath()+"/"+name);   
             iv.setImageBitmap(bt);
         }else{  //否则下载图标
             http.download(url, dir.getAbsolutePath()+"/"+name, new AjaxCallBack<File>() {
                 @Override
                 public void onSuccess(File t) {
                     super.onSuccess(t);
                     Log.i("tag",  "download_suc");
                     // The bitmap is set only if the view is still bound to the URL that was
                     // downloaded.
                     if(url.equals(iv.getTag())){//避免位置错乱
                         iv.setImageBitmap(BitmapFactory.decodeFile(t.getAbsolutePath()));  
                     }
                 }
                 @Override
                 public void onFailure(Throwable t, int errorNo, String strMsg) {
                     super.onFailure(t, errorNo, strMsg);
                     Log.i("tag", strMsg + "download_fail");
                 }
             });
         }
    }
    
    
    /**
     * 内置车品牌适配器ExpandableList数据适配器
     */
    class CarBrandAdapter extends BaseExpandableListAdapter {
        /**
         * Recreated on every getChildView call.
         */
        private FinalBitmap fb;
        
        @Override
        public int getGroupCount() {
            // Always 26 groups, whatever the data contains.
            return sort.length;
        }
 
        @Override
        public int getChildrenCount(int groupPosition) {
            // The has check skips letters that are not in the data. A value that is not an array
            // throws, is caught, and counts as 0.
            if(carData.has(sort[groupPosition])){
                try {
                    return carData.getJSONArray(sort[groupPosition]).length();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0 ;
        }
 
        @Override
        public Object getGroup(int groupPosition) {
            Object ja;
            try {
                // A missing or invalid key returns a plain Object instead of null.
                ja = carData.getJSONArray(sort[groupPosition]);
            } catch (Exception e) {
                ja = new Object();
            }
            return ja;
        }
 
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object jb;
            try {
                jb = carData.getJSONArray(sort[groupPosition]).getJSONObject(childPosition);
            } catch (Exception e) {
                jb = new Object();
            }
            return jb;
        }
 
        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions. Child ids repeat across groups because each group starts at 0.
            return groupPosition;
        }
 
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
 
        @Override
        public boolean hasStableIds() {
            return true;
        }
        
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
 
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(RepairCarBrandActivity.this).inflate(R.layout.list_group_item, null);
                // The clickable header consumes taps itself, so tapping it does not collapse the
                // group.
                convertView.setClickable(true);
            }
          return convertView;
        }


        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = LayoutInflater.from(RepairCarBrandActivity.this).inflate(R.layout.list_car_model_item, null);
            }
            View arrowView = convertView.findViewById(R.id.arrow);
            // Recycled rows are reset on every bind, so only the selected brand shows the arrow.
            arrowView.setVisibility((groupPosition==selectGroupPosition && childPosition == selectChildPosition)?View.VISIBLE:View.GONE);
            TextView tv_brand = (TextView)convertView.findViewById(R.id.tv_brand);
            
             try {
                 JSONObject jb = carData.getJSONArray(sort[groupPosition]).getJSONObject(childPosition);
                 tv_brand.setText(jb.getString("name"));
                 //展示图片
                 ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                 fb = FinalBitmap.create(RepairCarBrandActivity.this);
                 // The brand's "icon" path is appended to the server host.
                 fb.display(iv_icon, "http://carservice.example"+jb.getString("icon"));
                 // The first brand in each group shows its letter header inside the row. Other
                 // rows hide it, because a recycled view may still show a header from an earlier
                 // use.
                 if(childPosition == 0){
                     TextView tv_group = (TextView)convertView.findViewById(R.id.tv_group);
                     tv_group.setText(sort[groupPosition]);
                     tv_group.setVisibility(View.VISIBLE);
                 }else{
                     TextView tv_group = (TextView)convertView.findViewById(R.id.tv_group);
                     tv_group.setVisibility(View.GONE);
                 }
                 
             } catch (Exception e) {
                 // If "name" is missing, the recycled row keeps the text it showed before.
                 e.printStackTrace();
             }
     
            return convertView;
        }
        

        
    }
    
    
    

    /**
     * 二级菜单适配器数据适配器
     */
    class SecondMenuAdapter extends BaseAdapter{
        
        private Context context ;
        private JSONArray data ;
        
        public SecondMenuAdapter(Context context,JSONArray data){
            this.context = context ;
            this.data = data ;
        }
        
        @Override
        public int getCount() {
            // One row per model object in the brand's "models" array.
            return data.length();
        }

        @Override
        public Object getItem(int position) {
            Object obj = null ;
            try {
                obj = data.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null ){
                convertView = 
                        LayoutInflater.from(context).inflate(R.layout.sencond_menu_item, null);
            }
            TextView tv_text = (TextView) convertView.findViewById(R.id.tv_text);
           
            try {
                JSONObject obj = data.getJSONObject(position);
                // Each row shows the model's "name". A recycled row keeps its old text if that
                // lookup fails.
                tv_text.setText(obj.getString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return convertView ;
        }
        
        }
}
