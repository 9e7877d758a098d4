/*
 * Turns JSON text into Java objects with Gson. One method yields a generic map; the rest each
 * yield a list of one bean type. Each method builds a fresh Gson and passes a TypeToken so Gson
 * knows the element type at runtime; without it, type erasure would leave the list holding maps
 * instead of beans. List methods expect a JSON array and the map method a JSON object. Malformed
 * JSON throws an unchecked JsonSyntaxException that is not caught here.
 */
package net.tellafen.helper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import net.tellafen.classbean.CouponBean;
import net.tellafen.classbean.DakaEvaBean;
import net.tellafen.classbean.DakaListBean;
import net.tellafen.classbean.FindDakaListBean;
import net.tellafen.classbean.OrderBean;
import net.tellafen.classbean.OrderItemBean;
import net.tellafen.classbean.PhotoBean;
import net.tellafen.classbean.RepairOrderBean;
import net.tellafen.classbean.ShopEvaBean;
import net.tellafen.classbean.TagBean;

public class JsonParser {
	
	/**
	 * Gson fills an Object-typed map with Doubles for JSON numbers, so a value 3 comes back as
	 * 3.0. Nested objects become maps and arrays become lists.
	 */
	public static Map<String, Object> parseJSONRegister(String json) {
		// 通过 Gson 将 json 转换成 Map
		Gson gson = new Gson();
		Map<String, Object> resultMap = gson.fromJson(json,
				new TypeToken<Map<String, Object>>() {
				}.getType());
		return resultMap;
	};
	
	public static List<OrderBean> parseJSONOrderList(String json) {
		Gson gson = new Gson();
		// The anonymous TypeToken subclass captures List<OrderBean>; every list parser below
		// repeats this pattern with its own bean type.
		List<OrderBean> orderList = gson.fromJson(json,new TypeToken<List<OrderBean>>(){}.getType());
		return orderList;
	}
	
	public static List<RepairOrderBean> parseJSONRpOrderList(String json)
	{
		Gson g = new Gson();
		List<RepairOrderBean> orderList = g.fromJson(json, new TypeToken<List<RepairOrderBean>>(){}.getType());
		
		return orderList;
	}
	
	public static List<OrderItemBean> parseJSONOrderItem(String json)
	{
		Gson gson = new Gson();
		List<OrderItemBean> orderItemBeanList = gson.fromJson(json,new TypeToken<List<OrderItemBean>>(){}.getType());
		return orderItemBeanList;
	}
	
	public static List<CouponBean> parseJSONCoupon(String json)
	{
		Gson gson = new Gson();
		List<CouponBean> couponList = gson.fromJson(json, new TypeToken<List<CouponBean>>(){}.getType());

		return couponList;
	}
	
	public static List<PhotoBean> parseJSONPhoto(String json)
	{
		Gson g = new Gson();
		List<PhotoBean> photoList = g.fromJson(json, new TypeToken<List<PhotoBean>>(){}.getType());
		
		return photoList;
	}
	
	public static List<FindDakaListBean> parseJSONFindDakaList(String json)
	{
		Gson gson = new Gson();
		List<FindDakaListBean> findList = gson.fromJson(json,new TypeToken<List<FindDakaListBean>>(){}.getType());
		
		return findList;
	}
	
	public static List<DakaListBean> parseJSONDakaList(String json)
	{
		Gson g = new Gson();
		List<DakaListBean> dakaList = g.fromJson(json,new TypeToken<List<DakaListBean>>(){}.getType());
		
		return dakaList;
	}
	
	public static List<ShopEvaBean> parseJSONShopEva(String json)
	{
		Gson g = new Gson();
		List<ShopEvaBean> evaList = g.fromJson(json,new TypeToken<List<ShopEvaBean>>(){}.getType());
		
		return evaList;
	}
	
	public static List<TagBean> parseJSONTag(String json)
	{
		Gson g = new Gson();
		List<TagBean> tagList = g.fromJson(json,new TypeToken<List<TagBean>>(){}.getType());
		
		return tagList;
	}
	
	public static List<DakaEvaBean> parseJSONDakaEva(String json)
	{
		Gson g = new Gson();
		// Bean fields absent from the JSON keep their Java defaults, and JSON keys with no
		// matching field are ignored.
		List<DakaEvaBean> dakaEvaList = g.fromJson(json,new TypeToken<List<DakaEvaBean>>(){}.getType());
		
		return dakaEvaList;
	}
}
