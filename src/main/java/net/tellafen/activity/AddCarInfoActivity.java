/*
 * Collects a car's province prefix, plate number, brand and model, colour and optional photo, then
 * uploads them to the server. Each choice comes from a child screen started for a result, and
 * onActivityResult stores the answer in fields and shows it. Those fields are also saved in
 * onSaveInstanceState and put back by restore after recreation. A shared cancel flag in
 * OrderDataHelper lets any screen in the flow close the others as they resume. On a successful
 * upload the screen either returns RESULT_OK to its caller or stores the car JSON and moves on to
 * UseCarTimeActivity.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tellafen.R;
import net.tellafen.helper.CommonTools;
import net.tellafen.helper.OrderDataHelper;
import net.tellafen.utils.CarColorUtil;
import net.tellafen.utils.ImageUtils;
import net.tellafen.utils.ToastUtil;

import org.json.JSONObject;

public class AddCarInfoActivity extends Activity
{
	/**
	 * Brand and model are joined with a space for display and sent as separate "brand" and "model"
	 * fields.
	 */
	private String strCarModel;
	private String strCarbrand;
	/**
	 * These three flags record which steps are done; confirm needs brand and colour, while the
	 * photo is optional.
	 */
	private boolean isCarbrand;
	private boolean isColor;
	private boolean isPhoto;
	/**
	 * Request codes that onActivityResult uses to tell which child screen has returned.
	 */
	private final int CHOOSE_PROVIENCE_REQUEST_CODE = 0;
	private final int CARBRAND_REQUEST_CODE = 1;
	private final int CHOOSE_COLOR_REQUEST_CODE = 2;
	private final int CAMERA_REQUEST_CODE = 3;
	private final int ALBUM_REQUEST_CODE = 4;
	private String strProvience;
	private String colorName;
	/**
	 * -2 means no colour has been picked yet, and a brand pick then opens the colour picker on its
	 * own. -1 means a colour with no swatch, so the colour tag stays hidden.
	 */
	private int colorIndex = -2;
	/**
	 * True when the screen is reached just to add a car: the cancel button is hidden, the flag is
	 * passed to each picker, and a successful upload finishes with RESULT_OK.
	 */
	private boolean isAdd = false;
	private View photoChooser;
	private EditText et_number;
	/**
	 * Path of the photo. It is set before the camera starts and saved with the instance state, so
	 * it survives if the activity is recreated while the camera is in front.
	 */
	private String tempFileName;
	private View confirm;
	private ProgressDialog progressDialog;
	private OrderDataHelper orderDataHelper;
	/**
	 * Read from the "hometo" extra; the value 10 changes how cancel is handled in onResume and on
	 * the cancel button.
	 */
	private int homeTo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_car_info);
		// On recreation, restore runs before init, but both only need the layout set above.
		if(savedInstanceState != null) {
			tempFileName = savedInstanceState.getString("tempFileName");
			strCarbrand = savedInstanceState.getString("carBrand");
			strCarModel = savedInstanceState.getString("carModel");
			isCarbrand = savedInstanceState.getBoolean("isCarbrand");
			isColor = savedInstanceState.getBoolean("isColor");
			isPhoto = savedInstanceState.getBoolean("isPhoto");
			isAdd = savedInstanceState.getBoolean("isAdd");
			strProvience = savedInstanceState.getString("strProvience");
			colorName = savedInstanceState.getString("colorName");
			colorIndex = savedInstanceState.getInt("colorIndex");
			restore();
		} else {
			isAdd = getIntent().getBooleanExtra("isAdd", false);
		} 
		// init also sets orderDataHelper, which onResume and onActivityResult read, so it must run
		// in onCreate.
		init();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Each key here must match the one read back in onCreate.
		outState.putString("tempFileName", tempFileName);
		outState.putString("carModel", strCarModel);
		outState.putString("carBrand", strCarbrand);
		outState.putBoolean("isCarbrand", isCarbrand);
		outState.putBoolean("isColor", isColor);
		outState.putBoolean("isPhoto", isPhoto);
		outState.putBoolean("isAdd", isAdd);
		outState.putString("strProvience", strProvience);
		outState.putString("colorName", colorName);
		outState.putInt("colorIndex", colorIndex);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume()
	{
		// When a screen further on set the shared cancel flag, this screen closes as it comes back
		// to the front.
		if(orderDataHelper.isCancel) {
			finish();
		}
		// With hometo 10, the flag is also cleared, so the screens below this one are not closed
		// as well.
		if(homeTo == 10) {
			if (OrderDataHelper.getInstance(this).isCancel) {
				OrderDataHelper.getInstance(this).isCancel = false;
				finish();
			}
		} else {
			if(orderDataHelper.isCancel) {
				finish();
			}
		}
		super.onResume();
		
	}
	
	private void init()
	{
		orderDataHelper = OrderDataHelper.getInstance(getApplicationContext());
		et_number = (EditText) findViewById(R.id.et_number);
		et_number.setText("B");
		// Puts the cursor after the preset "B" so typing continues the plate number.
		et_number.setSelection(et_number.getText().length());
		progressDialog = new ProgressDialog(this);
		photoChooser = findViewById(R.id.rl_photo_chooser);
		((TextView) findViewById(R.id.tv_title)).setText("添加车辆信息");
		if (isAdd) {
			findViewById(R.id.iv_cancle).setVisibility(View.GONE);
		}	
		homeTo = getIntent().getIntExtra("hometo", -1);
	}
	
	private void restore()
	{
		((TextView)findViewById(R.id.tv_provience)).setText(strProvience == null ? "粤" : strProvience);
		if(isCarbrand) {
			((TextView)findViewById(R.id.tv_choose_brand)).setText(strCarbrand + " " + strCarModel);
		}
		if(isColor) {
			((TextView)findViewById(R.id.tv_choose_color)).setText(colorName);
			// colorIndex indexes CarColorUtil.colorID, so it must lie within that array whenever
			// it is not -1.
			if(colorIndex != -1) {
				CarColorUtil carColorUtil = new CarColorUtil();
				View view = findViewById(R.id.color_tag);
				view.setBackgroundResource(carColorUtil.colorID[colorIndex]);
				view.setVisibility(View.VISIBLE);
			}
		}
		if(isPhoto) {
			showCarImage();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			// Any picker can return a "cancle" extra. That sets the shared flag so the whole flow
			// closes. The null check matters because the camera returns no data intent.
			if(data != null && data.getBooleanExtra("cancle", false)) {
				orderDataHelper.isCancel = true;
				finish();
				return;
			}
			switch (requestCode)
			{
				case CHOOSE_PROVIENCE_REQUEST_CODE:
					strProvience = data.getStringExtra("provience");
					((TextView)findViewById(R.id.tv_provience)).setText(strProvience);
					break;
				case CARBRAND_REQUEST_CODE:
					strCarbrand = data.getStringExtra("carbrand");
					strCarModel = data.getStringExtra("carmodel");
					((TextView)findViewById(R.id.tv_choose_brand)).setText(strCarbrand+" "+strCarModel);
					// Only the first brand pick, while colorIndex is still -2, chains straight on
					// to the colour picker.
					if(colorIndex == -2) {
						Intent intent = new Intent(AddCarInfoActivity.this, ChooseColorActivity.class);
						startActivityForResult(intent, CHOOSE_COLOR_REQUEST_CODE);
					}
					isCarbrand = true;
					break;
				case CHOOSE_COLOR_REQUEST_CODE:
					// A missing extra gives 0, the first swatch.
					colorIndex = data.getIntExtra("colorIndex", 0);
					colorName = data.getStringExtra("colorName");
					((TextView)findViewById(R.id.tv_choose_color)).setText(colorName);
					if(colorIndex != -1) {
						CarColorUtil carColorUtil = new CarColorUtil();
						View view = findViewById(R.id.color_tag);
						view.setBackgroundResource(carColorUtil.colorID[colorIndex]);
						view.setVisibility(View.VISIBLE);
					}
					isColor = true;
					break;
				case CAMERA_REQUEST_CODE:
					// The camera wrote to tempFileName, set in startCamera, so data is not read
					// here.
					isPhoto = true;
					showCarImage();
					break;
				case ALBUM_REQUEST_CODE:
					Uri selectedImage = data.getData();
					// The picked Uri goes through ImageUtils.getPath, and the result becomes the
					// path used for the preview and the upload.
					tempFileName = ImageUtils.getPath(AddCarInfoActivity.this, selectedImage);
					isPhoto = true;
					showCarImage();
					break;
				default:
					break;
			}
		}
	}
	
	private void showCarImage()
	{
		TextView tv_choose_photo = (TextView) findViewById(R.id.tv_choose_photo);
		tv_choose_photo.setText("");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap;
		try
		{
			FileInputStream fis = new FileInputStream(tempFileName);
			// Files over 5 × 1024 × 1024 = 5,242,880 bytes are refused and the photo step is
			// undone. Any exception here is ignored and the decode below still runs.
			if(fis.available() > 1024*1024*5) {
				ToastUtil.show(AddCarInfoActivity.this, "图片过大,请重新选择");
				isPhoto = false;
				dismissProgress();
				return;
			} 
		}
		catch (Exception e)
		{
			
		}
		
		// Decoding at 1/16 scale keeps the preview small. For example, a 4000×3000 photo loads at
		// about 250×187 pixels.
		bitmap = getReduceBitmap(tempFileName, 16);
		ImageView iv = (ImageView)findViewById(R.id.iv_car_image);
		iv.setImageBitmap(bitmap);
		iv.setVisibility(View.VISIBLE);
	}
	
	private Bitmap getReduceBitmap(String path, int reduce) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize works as a divisor on each side, so memory use falls by about its square.
		options.inSampleSize = reduce;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Click handler for the clickable views, selected by view id.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			//照相选择弹框
			case R.id.rl_photo_chooser:
				// Tapping the photo chooser overlay itself just closes it.
				photoChooser.setVisibility(View.GONE);
				break;
			//启动照相功能
			case R.id.btn_camera:
				startCamera(CAMERA_REQUEST_CODE);
				photoChooser.setVisibility(View.GONE);
				break;
			//启动图片浏览
			case R.id.btn_album:
				startImageExploer(ALBUM_REQUEST_CODE);
				photoChooser.setVisibility(View.GONE);
				break;
			//选择车牌
			case R.id.tv_provience:
				Intent it_provience = new Intent(AddCarInfoActivity.this, ChooseProvienceActivity.class);
				it_provience.putExtra("isAdd", isAdd);
				startActivityForResult(it_provience, CHOOSE_PROVIENCE_REQUEST_CODE);
				break;
			//选择车型
			case R.id.tv_choose_brand:
				Intent it_brand = new Intent(AddCarInfoActivity.this, CarBrandActivity.class);
				it_brand.putExtra("isAdd", isAdd);
				startActivityForResult(it_brand, CARBRAND_REQUEST_CODE);
				break;
			//选择车辆颜色
			case R.id.rl_choose_color:
				Intent it_color = new Intent(AddCarInfoActivity.this, ChooseColorActivity.class);
				it_color.putExtra("isAdd", isAdd);
				startActivityForResult(it_color, CHOOSE_COLOR_REQUEST_CODE);
				break;
			//显示照片选择框
			case R.id.tv_choose_photo:
				photoChooser.setVisibility(View.VISIBLE);
				break;
			//发送数据
			case R.id.btn_confirm:
				String strNum = ((EditText)findViewById(R.id.et_number)).getText().toString();
				// The number box starts as "B", so only an emptied box fails the empty check; the
				// photo is not required.
				if(!isCarbrand || !isColor || "".equals(strNum)) {
					ToastUtil.show(AddCarInfoActivity.this, "请将信息填写完整");
					return;
				} else {
					// Without a login the request is never sent and the login screen opens
					// instead.
					if(CommonTools.isLogin(AddCarInfoActivity.this)) {
						showProgress();
						// Kept so the callbacks can reach the tapped button and make it clickable
						// again.
						this.confirm = v;
						String color = ((TextView)findViewById(R.id.tv_choose_color)).getText().toString();
						String provience = ((TextView)findViewById(R.id.tv_provience)).getText().toString();
						FinalHttp http = new FinalHttp();
						// The user token goes in the "x-token" header to authenticate the request.
						http.addHeader("x-token", CommonTools.getUserToken(AddCarInfoActivity.this));
						AjaxParams params = new AjaxParams();
						params.put("brand", strCarbrand);
						params.put("model", strCarModel);
						// The plate is the province text followed by the typed text. For example,
						// province "粤" and input "B12345" send "粤B12345".
						params.put("number", provience + strNum);
						// The colour is read back from the label, which holds colorName.
						params.put("color", color);
						try
						{
							if(isPhoto) {
								// The photo is attached as a file part only when one was chosen
								// and kept.
								params.put("image", new File(tempFileName));
							}
							
							http.post("https://carwash.example/api/2.0/car-insert", params,
							         new AjaxCallBack<String>()
							         {

							            @Override
							            public void onSuccess(String t)
							            {
							            	AddCarInfoActivity.this.confirm.setClickable(true);
							                super.onSuccess(t);
							                try
							                {
							                	JSONObject jsonObject = new JSONObject(t);
								                // A "result" key marks success; otherwise the
								                // server's error.message is shown.
								                if(jsonObject.has("result")) {
								                	// In add mode the caller gets RESULT_OK. Otherwise
								                	// the car JSON is stored for the later order
								                	// screens, and this screen stays in the stack under
								                	// UseCarTimeActivity.
								                	if(isAdd) {
									                	ToastUtil.show(AddCarInfoActivity.this, "添加成功");
									                	setResult(RESULT_OK);
									                	dismissProgress();
									                	finish();
								                	} else {
								                		dismissProgress();
														orderDataHelper.setCarJson(jsonObject.getJSONObject("result").getJSONObject("car").toString());
									                	Intent intent = new Intent(AddCarInfoActivity.this, UseCarTimeActivity.class);
									                	startActivity(intent);
								                	}
								                } else {
									               dismissProgress();
									               ToastUtil.show(AddCarInfoActivity.this, jsonObject.getJSONObject("error").getString("message"));
								                }
							                }
							                catch (Exception e)
							                {
							                	// A malformed reply is only logged, so the progress
							                	// dialog may stay open.
							                	e.printStackTrace();
							                }
							                
							                Log.i("tag", t+"_suc");
							            }

							            @Override
							            public void onFailure(Throwable t, int errorNo, String strMsg)
							            {
							            	// Any network or HTTP failure re-enables the button,
							            	// hides the dialog and shows a generic retry message.
							            	AddCarInfoActivity.this.confirm.setClickable(true);
							                super.onFailure(t, errorNo, strMsg);
							                dismissProgress();
							                Log.i("tag", strMsg+"_fail");
							                ToastUtil.show(AddCarInfoActivity.this, "网络错误,请稍后重试~");
							            }

										@Override
										public void onLoading(long count, long current)
										{
											super.onLoading(count, current);
										}
							        
							         });
							
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					} else {
						// Closes the progress dialog before the login screen opens.
						dismissProgress();
						Intent itLogin = new Intent(AddCarInfoActivity.this, LoginActivity.class);
						startActivity(itLogin);
					}
				}
				break;
			case R.id.iv_back:
				// Back also reports RESULT_OK to the caller.
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.iv_cancle:
				// With hometo 10 only this screen closes. Otherwise the shared flag is set so the
				// earlier screens close too when they resume.
				if (homeTo == 10) {
					finish();
				} else {
					orderDataHelper.isCancel = true;
					finish();
				}
				
				break;
		}
	}
	
	private String makeTempFileName()
	{
		// The file goes in the public Pictures folder; mkdirs makes sure the folder exists first.
		File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                                  Environment.DIRECTORY_PICTURES);
		mediaStorageDir.mkdirs();
		// A millisecond timestamp gives each capture its own name, with a ".cach" ending.
		return  mediaStorageDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".cach";
	}
	
	private void startCamera(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		tempFileName = makeTempFileName();
		// The camera writes the full-size image to this file instead of returning a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempFileName)));
		startActivityForResult(intent, requestCode);
	}
	
	private void startImageExploer(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// A chooser wraps the get-content intent, so the user picks which app supplies an openable
		// image.
		startActivityForResult(Intent.createChooser(intent, "选择图片"), requestCode);
	}
	
	/**
	 * 显示加载中对话框
	 */
	private void showProgress() {
		progressDialog.setMessage("正在添加车辆");
		// Touching outside cannot dismiss the dialog while the upload runs.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	/**
	 * 取消对话框
	 */
	private void dismissProgress()
	{
		// Guards calls made before init has created the dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
