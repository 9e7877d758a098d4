package net.tellafen.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the order being built in the private preferences file "order_data", so values survive
 * process restarts.
 */
public class OrderDataHelper {
	
	
	/**
	 * Held only in memory on the shared instance, never written to preferences, so it resets when
	 * the process restarts.
	 */
	public  boolean isCancel = false;
	// Shared instance
	public static OrderDataHelper instance;
	
	/**
	 * Get the shared helper instance, creating it on first use
	 * @param con
	 * @return OrderDataHelper data helper 
	 */
	public static OrderDataHelper getInstance(Context con)
	{
		// Only the first call's Context is used to open the preferences. Later contexts are
		// ignored.
		if(instance == null)
		{
			instance = new OrderDataHelper(con);
		}
		
		return instance;
	}
	
	private OrderDataHelper(Context con)
	{
		// Mode 0 is MODE_PRIVATE.
		order_data = con.getSharedPreferences("order_data", Context.MODE_PRIVATE);
	}

	private SharedPreferences order_data;
	
	/**
	 * Set car json data
	 * @param carJson
	 */
	public void setCarJson(String carJson) {
		SharedPreferences.Editor editor = order_data.edit();
		editor.putString("carJson", carJson);
		// commit writes synchronously, so the value is on disk before this method returns.
		editor.commit();
	}
	
	/**
	 * Get car json data
	 * @return car json data
	 */
	public String getCarJson()
	{
		return order_data.getString("carJson", null);
	}
	
	/**
	 * Set Order date
	 * @param date
	 */
	public void setDate(String date) {
		SharedPreferences.Editor editor = order_data.edit();
		editor.putString("date", date);
		editor.commit();
	}
	
	/**
	 * Get Order date
	 * @return date
	 */
	public String getDate() {
		return order_data.getString("date", null);
	}
	
	/**
	 * Set Service ID array
	 * @param servicesIDArr json array
	 */
	public void setServicesIDArr(JSONArray servicesIDArr) {
		SharedPreferences.Editor editor = order_data.edit();
		// Stored as JSON text and parsed back by getServicesIDArr. A null array throws here.
		editor.putString("servicesIDArr", servicesIDArr.toString());
		editor.commit();
	}
	
	/**
	 * Get Service ID array
	 * @return services id array
	 */
	public JSONArray getServicesIDArr() {

		JSONArray sArr = null;
		try {
			// Gives null when nothing is stored or the stored text is not a JSON array.
			sArr = new JSONArray(order_data.getString("servicesIDArr", null));
		} catch (Exception e) {
 		 e.printStackTrace();			
		} 
		return sArr;
	}
	
	/**
	 * Set order car location
	 * @param city
	 * @param district
	 * @param neigborhoods
	 * @param carLocation
	 * @param carLocationX
	 * @param carLocationY
	 */
  public void setLocation(String city,String district,String neigborhoods,String carLocation,String carLocationX,String carLocationY)
  {
	    // All six values go in one commit, so readers never see a half-updated car location.
	    SharedPreferences.Editor editor = order_data.edit();
		editor.putString("city", city);
		editor.putString("district",district);
		editor.putString("neigborhoods",neigborhoods);
		editor.putString("carLocation", carLocation);
		editor.putString("carLocationX",carLocationX);
		editor.putString("carLocationY",carLocationY);
	    editor.commit();	
  }
	
/**
 * Set GPS location
 * @param gpsLocation
 * @param X
 * @param Y
 */
  public void setGPSLocation(String gpsLocation,String X,String Y)
  {
	    // GPS position is kept under its own keys, separate from the car location fields.
	    SharedPreferences.Editor editor = order_data.edit();
		editor.putString("GPSlocation", gpsLocation);
		editor.putString("GPS-X",X);
		editor.putString("GPS-Y",Y);
	    editor.commit();	
  }
  
  public String getGPSX()
  {
	  return order_data.getString("GPS-X", null);
  }
  
  public String getGPSY()
  {
	  return order_data.getString("GPS-Y", null);
  }
  
  
 /**
  * Updates only the car location and its coordinates. City, district and neigborhoods keep their
  * earlier values.
  */
 public void setLocationXY(String X,String Y,String location)
 {
	SharedPreferences.Editor editor = order_data.edit();
    editor.putString("carLocation", location);
	editor.putString("carLocationX",X);
	editor.putString("carLocationY",Y);
	editor.commit();
	
 }
  
 /**
  * Changes only the carLocation text. The stored X and Y stay as they were.
  */
 public void setLocation(String location){
	 SharedPreferences.Editor editor = order_data.edit();
	 editor.putString("carLocation", location);
	 editor.commit();
 }
 
 /**
  * Get address name
  * @return address name, or null if it cannot be parsed
  */
  public String getAddressName()
  {
	  String  address = null;
		try {
			address = new JSONObject(order_data.getString("location", null)).getString("carLocation");
		} catch (JSONException e) {
		}
		return address;
  }
  
  
  /**
   * Get city
   * @return city
   */
  public String getCity()
  {
	return order_data.getString("city", null);

  }
  
  public String getDistrict()
  {
	return order_data.getString("district", null);
  }
  
  /**
   * Get car location
   * @return carlocation
   */
  public String getCarlocation()
  {
	return order_data.getString("carLocation", null);  
  }
  
  /**
   * Get car x
   * @return car x
   */
  public String getCarLocationX()
  {
	return order_data.getString("carLocationX", null);  
  }
  
  /**
   * Get car y
   * @return car y
   */
  public String getCarLocationY()
  {
	return order_data.getString("carLocationY", null);  
  }
  
  /**Get gps location
   * @return location
   */
  public String getGPSLocation()
  {
	 return order_data.getString("GPSlocation", null);
  }
  
  /**Parse the stored services id data as a JSON object
   * @return object, or null if it cannot be parsed
   */
  public JSONObject getLocation()
  {
	JSONObject address =null;
	try {
		address = new JSONObject(order_data.getString("servicesIDArr", null));
	} catch (Exception e) {
 }
	return address;
  }
	
}
