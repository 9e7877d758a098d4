/*
 * Holds the server's base host, a separate image host, and the relative endpoint paths the app
 * calls, each path starting with a slash and carrying its API version segment (2.0 or 3.0, or none
 * for the version check). Only strings live here, with no state. The two static methods build
 * paged forms of the coupon and order list paths by appending a page number, logging each result
 * before returning it.
 */
package net.tellafen.appURLfinal;

import android.util.Log;

/** 主机地址及各接口路径 */
public class AppURLFinalHelper {
	/**
	 * Host only, with no trailing slash; every path below begins with "/", so joining this host
	 * and a path by plain concatenation gives exactly one slash between them.
	 */
	public static final String BASE_URL = "https://carservice.example";
	/**
	 * Kept apart from BASE_URL as its own host; none of the path constants in this class mention
	 * it.
	 */
	public static final String BASE_URL_IMAGE = "http://p.carservice.example";
	// 注册
	public static final String REGISTER_URL = "/api/2.0/register";
	// 发送验证码
	public static final String VERIFYCODE_URL = "/api/2.0/verify-code/sms";
	// 登录
	public static final String LOGIN_URL = "/api/2.0/login";
	// 忘记密码
	public static final String PASSWORD_FORGET = "/api/2.0/password-forget";
	// 修改用户信息
	public static final String PROFILE_UPDATE = "/api/2.0/profile-update";
	// 在线提交feedback
	public static final String FEEDBACK_INSERT = "/api/2.0/feedback-insert";
	// 当前用户信息
	public static final String CURRENT_USER = "/api/2.0/current-user";
	// 车品牌
	public static final String CAR_MODEL = "/api/2.0/car-models";
	// 车年份
	public static final String CAR_FACTORY_DATE = "/api/3.0/dictionary-car-year";
	// 车自动手动
	public static final String CAR_VERSION = "/api/3.0/dictionary-car-version";
	// 车排量
	public static final String CAR_CAPACITY = "/api/3.0/dictionary-car-displacement";
	// 车辆资料
	public static final String CAR_LIST = "/api/2.0/car-list";
	// 车资料插入
	public static final String CAR_INSERT = "/api/2.0/car-insert";
	// 退出登录
	public static final String LOG_OUT = "/api/2.0/logout";
	// 当前版本
	public static final String CURRENT_VERSION = "/api/current-version/android";
	// 车资料删除
	public static final String CAR_DELETE = "/api/2.0/car-delete";
	// 首页
	public static final String INDEX = "/api/2.0/index";
	// 洗车套餐项目
	public static final String SERVICE_LIST = "/api/2.0/service-item-list";
	// 洗车时间
	public static final String SERVICE_TIME_LIST = "/api/2.0/service-time-list";
	// 新洗车时间
	public static final String SERVICE_TIME_NEW = "/api/3.0/service-time-list";
	// 保养时间
	public static final String FIX_TIME_LIST = "/api/3.0/fix-time-list";
	// 洗车提交
	public static final String ORDER_INSERT = "/api/2.0/order-insert";
	// 保养提交
	public static final String FIX_ORDER_INSERT = "/api/3.0/fix-order-insert";
	// 获取订单信息
	public static final String ORDER_LIST = "/api/2.0/order-list/";
	// 获取保养订单
	public static final String FIX_ORDER_LIST = "/api/3.0/fix-order-list";
	// Ping++支付购买洗车
	public static final String PING_PP = "/api/2.0/order-pay/pingpp";
	// Ping++保养支付
	public static final String FIX_ORDER_PINGPP = "/api/3.0/fix-order-pay/pingpp";
	// 购买成功返回
	public static final String ORDER_PAY_SUCCESS = "/api/2.0/order-pay-success";
	// 保养支付成功返回
	public static final String FIX_ORDER_SUCCEED = "/api/3.0/fix-order-pay-success";
	// 订单评论
	public static final String ORDER_EVALUATE = "/api/2.0/order-evaluate";
	// 保养订单评论
	public static final String FIX_ORDER_EVALUATE = "/api/3.0/fix-order-evaluate";
	// 保养订单详情
	public static final String FIX_ORDER_DETAIL = "/api/3.0/fix-order-detail";
	// 订单投诉
	public static final String ORDER_COMPLAINT = "/api/2.0/order-complain";
	// 订单取消
	public static final String CANCEL_ORDER = "/api/2.0/order-cancel";
	// 得到的优惠券
	public static final String COUPON_LIST = "/api/2.0/coupon-list/";
	// 优惠券提示信息
	public static final String DISCOUNT_HINT = "/api/2.0/discount-hint";
	// 判断洗车服务是否可用
	public static final String LBS_SERVICE_AVAILABLE = "/api/2.0/lbs-service-available";
	// Android推送
	public static final String PUSH_INIT = "/api/2.0/push-init";
	// 更新车信息
	public static final String CAR_UPDATE = "/api/3.0/car-update";
	// 默认车辆
	public static final String DEFAULT_CAR = "/api/3.0/car-default";
	// 扫描二维码
	public static final String QR_SCAN = "/api/3.0/qr-scan";
	// 分享成功返回积分
	public static final String SHARE_SUCCESS = "/api/2.0/share-success";
	// 分享文字标题
	public static final String SHARE_TEXT = "/api/2.0/share-text";
	// 启动信息
	public static final String START_UP = "/api/3.0/startup";
	// 维修专家列表
	public static final String DAKA_LIST = "/api/3.0/mechanic-list";
	// 维修专家详情
	public static final String DAKA_DETAIL = "/api/3.0/mechanic-detail";
	// 插入标签
	public static final String INSERT_LABEL = "/api/3.0/mechanic-label-insert";
	// 获取标签
	public static final String LABEL_LIST = "/api/3.0/mechanic-label-list";
	// 标签数量增加
	public static final String LABEL_INCREASE = "/api/3.0/mechanic-label-increase";
	// 大咖评价列表
	public static final String DAKA_EVA_LIST = "/api/3.0/fix-order-evaluation-list";
	// 大咖首页地区接口
	public static final String DAKA_DISTRICT = "/api/3.0/dictionary-districts";
	// 大咖推荐
	public static final String MECHANIC_RECOMMEND = "/api/3.0/mechanic-recommend";
	// 首页大咖轮播
	public static final String FIND_DAKA_BANNER = "/api/3.0/mechanic-recommend-banners";
	// 获取大咖相册
	public static final String DAKA_GALLERY = "/api/3.0/mechanic-recommend-album";
	// 大咖首页
	public static final String DAKA_INDEX = "/api/3.0/index";
	// 获取修理店详情
	public static final String SHOP_DETAIL = "/api/3.0/repair-shop-detail";
	// 获取修理店照片
	public static final String SHOP_PHOTO = "/api/3.0/repair-shop-photo-list";
	// 获取修理店评价
	public static final String SHOP_EVA_LIST = "/api/3.0/repair-shop-evaluation-list";
	// 提交维修店评论
	public static final String SUBMIT_SHOP_EVA = "/api/3.0/repair-shop-evaluate";

	// 得到的优惠券
	public static String getCouponList(int page_num) {
		// Logs at info level under the tag "TAG"; the logged text is built the same way as the
		// return value, so the log shows exactly what the caller gets.
		Log.i("TAG", "/api/2.0/coupon-list/" + page_num);
		// The literal matches COUPON_LIST, which already ends in a slash, so the number follows it
		// directly: page_num 3 gives "/api/2.0/coupon-list/3". The value is not checked, so 0 or
		// -1 are appended as they are, e.g. "/api/2.0/coupon-list/-1".
		return "/api/2.0/coupon-list/" + page_num;
	}

	// 得到的订单信息
	public static String getOrderList(int page_num) {
		// Same logging as getCouponList, under the same "TAG" tag, so both kinds of page request
		// show up together in the log.
		Log.i("TAG", "/api/2.0/order-list/" + page_num);
		// Repeats ORDER_LIST with the page appended: page_num 1 gives "/api/2.0/order-list/1";
		// there is no range check on the number.
		return "/api/2.0/order-list/" + page_num;
	}

}
