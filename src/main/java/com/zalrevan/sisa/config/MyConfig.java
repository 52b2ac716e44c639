/*
 * Static settings for the app: the agreement page, chat account constants, the names of the
 * SharedPreferences files, a broadcast action, a local storage folder and the backend endpoint
 * addresses. BaseURL comes from the system property sisa.base_url, with a built-in default. Each
 * endpoint is joined to it once, when the nested URL class is first loaded. So the property has to
 * be set before any URL constant is read, and changing it later has no effect.
 */
package com.zalrevan.sisa.config;

import android.os.Environment;

public class MyConfig {

	public static final String URL_AGREEMENT = "http://www.tourapp.example/xieyi.php";

	/**
	 * Chat password and service account id shared by every client.
	 */
	public static final String IM_PASSWORD = "IM_PASSWORD_PLACEHOLDER";
	public static final String IM_SERVICE_USER_ID = "123456";

	/**
	 * SharedPreferences file names; MyApp reads the "ReceiveNotify" flag from the Settings file.
	 */
	public static final String SHARED_SETTINGS = "Settings";
	public static final String SHARED_ACCOUNT = "Account";
	/**
	 * Not final, so any code can switch it at runtime; it starts as false.
	 */
	public static boolean DebugState = false;

	/**
	 * Action string used to signal that the map screen has finished.
	 */
	public static final String MAP_FINISHED = "com.gemo.mintourc.ui.MapActivity.Finished";

	/**
	 * Worked out when MyConfig is first loaded, from the external storage root at that moment. The
	 * trailing slash lets callers add a file name directly.
	 */
	public static final String FILE_PATH = Environment.getExternalStorageDirectory() + "/Sisa/";

	
	public static class URL {
		
		// 可由系统属性 sisa.base_url 指向别的后台（测试和启动命令用本机的替代服务器）
		public static final String BaseURL = System.getProperty("sisa.base_url", "https://203.0.113.1/sisa/customer/");
		/**
		 * Endpoint paths have no leading slash, so the base must end in "/". Each constant ends in
		 * "?rd=" so that callers can add a value. For example, Login is the base followed by
		 * "user/login?rd=".
		 */
		public static final String Register = BaseURL+"user/register?rd=";
		public static final String Login = BaseURL+"user/login?rd=";
		public static final String Logout = BaseURL+"user/logout?rd=";
		public static final String ChangePassWord = BaseURL+"user/change_passwd?rd=";
		public static final String ResetPassWord = BaseURL+"user/reset_passwd?rd=";
		public static final String UpLoadImage = BaseURL+"base/upload_image?rd=";
		
		public static final String GetUserInfo = BaseURL+"user/get_userinfo?rd=";
		public static final String UpdataUserInfo = BaseURL+"user/get_userinfo?rd=";
		public static final String SaveUserInfo = BaseURL+"user/save_userinfo?rd=";
		
		public static final String GetSerVicePerSon = BaseURL+"base/get_travel_agency_ad?rd=";
		public static final String Get_Validate_code = BaseURL+"base/get_validate_code?rd=";
		public static final String Get_Service_Support_Area = BaseURL+"base/get_supported_service_area?rd=";
		
		public static final String Check_Version = BaseURL+"base/check_version?rd=";
		
		public static final String QueryGuide = BaseURL+"schedule/query_guide?rd=";
		
		public static final String PreviewList = BaseURL+"schedule/preview_pay_reservation?rd=";
		public static final String PayRaeservation = BaseURL+"schedule/pay_reservation?rd=";
		public static final String GetUnPaidOrderId = BaseURL+"schedule/list_wait_pay_order?rd=";
		public static final String GetWeiXinOrderInfo = BaseURL+"base/get_weixin_order_info?rd=";
		public static final String GetAlipayOrderInfo = BaseURL+"base/get_alipay_order_info?rd=";
		public static final String ListMyOrderByPage = BaseURL+"schedule/list_my_order_with_page?rd=";
		public static final String GetScheduleInfo = BaseURL+"schedule/get_schedule_info?rd=";
		public static final String AddNewCoupon = BaseURL+"coupon/add?rd=";
		public static final String GetPayServiceResult = BaseURL+"schedule/get_pay_service_result?rd=";
		
		public static final String GetMyCoupon = BaseURL+"coupon/list_my_coupon?rd=";
		
		public static final String GetGuidePosition = BaseURL+"schedule/get_guide_latitude_and_longitude?rd=";
		
		public static final String ListGuideIMUserInfo = BaseURL+"schedule/list_guide_im_user_info?rd=";
		public static final String GetIMUserInfo = BaseURL+"user/get_im_user_info?rd=";
		public static final String AddGuideIMUserInfo = BaseURL+"schedule/add_im_contact?rd=";
		
		public static final String PayService = BaseURL+"schedule/pay_service?rd=";
		public static final String ReportPosition = BaseURL+"user/report_latitude_and_longitude?rd=";
		
		public static final String ListAllCancelOrder = BaseURL+"schedule/list_all_cancelled_order?rd=";
		public static final String CancleOrder = BaseURL+"schedule/cancel_order?rd=";
		public static final String GetPayResult = BaseURL+"schedule/get_pay_reservation_result?rd=";
		public static final String ListAllWaitStartOrder = BaseURL+"schedule/list_all_wait_start_order?rd=";
		public static final String StartService = BaseURL+"schedule/start_service?rd=";
		public static final String RefuseStartService = BaseURL+"schedule/refuse_start_service?rd=";
		public static final String GetLocalList = BaseURL+"base/get_local_information_list_by_type?rd=";
		public static final String GetLocalListDetail = BaseURL+"base/get_local_information_detail?rd=";
		
		public static final String ScoreGuide = BaseURL+"schedule/evaluate_guide?rd=";

		public static final String GetGuideTalk=BaseURL+"talk/list_with_page?rd=";
		
		/**
		 * A fixed literal that the sisa.base_url property does not change.
		 */
		public static final String BaseURL_Release = "https://203.0.113.1/sisa/customer/";
		
	}

}
