/*
 * Serializable record of one booked service order. It holds the schedule and reservation numbers,
 * pricing (charge, per-hour rate, final charge, coupon name), payment and order status codes, time
 * strings, and the booked guide's id, name, portrait, sex and IM id. Accessors only store and
 * return values, and no field is computed from another. equals and hashCode compare every instance
 * field, so two orders are equal only when all their values match.
 */
package com.zalrevan.sisa.bean;

import java.io.Serializable;

public class Schedule implements Serializable {

	/**
	 * Changing this value makes Java serialization reject Schedule objects written with the old
	 * value.
	 */
	private static final long serialVersionUID = 492616212963792419L;
	private int schedule_id;//订单ID
	private int Reservation;//预约数量
	private String schedule_date;//计划日期
	
	/**
	 * The payable and final charges are set independently; nothing here derives one from the
	 * other, from the per-hour rate or from the coupon name.
	 */
	private int Service_charge;//应付服务费
	public int getService_charge_per_hour() {
		return service_charge_per_hour;
	}

	public void setService_charge_per_hour(int service_charge_per_hour) {
		this.service_charge_per_hour = service_charge_per_hour;
	}

	/**
	 * Stored as given; no method multiplies it by a duration or checks it against the charge
	 * fields.
	 */
	private int service_charge_per_hour;//每小时服务费
	public String getService_charge_instruction() {
		return service_charge_instruction;
	}

	public void setService_charge_instruction(String service_charge_instruction) {
		this.service_charge_instruction = service_charge_instruction;
	}

	private String service_charge_instruction;//服务说明
	private String service_coupon_name;//优惠券名称
	private int    service_charge_final;//实付服务费
	
	
	private int    payment_status;//支付状态0未支付1已支付2已到帐
	/**
	 * The four time fields are kept exactly as set and are never parsed, validated or ordered. As
	 * a result, an empty string and null count as different values in equals and hashCode.
	 */
	private String place_order_time;//下单时间
	private String service_start_time;//服务开始时间
	private String service_end_time;//服务结束时间
	private String order_cancel_time;//取消时间
	
	public int getSchedule_id() {
		return schedule_id;
	}

	public void setSchedule_id(int schedule_id) {
		this.schedule_id = schedule_id;
	}

	public int getReservation_final() {
		return Reservation_final;
	}

	public void setReservation_final(int reservation_final) {
		Reservation_final = reservation_final;
	}

	public String getSchedule_date() {
		return schedule_date;
	}

	public int getReservation() {
		return Reservation;
	}

	public void setReservation(int reservation) {
		Reservation = reservation;
	}

	public void setSchedule_date(String schedule_date) {
		this.schedule_date = schedule_date;
	}

	public int getOrder_status() {
		return order_status;
	}

	public void setOrder_status(int order_status) {
		this.order_status = order_status;
	}

	public String getService_area() {
		return service_area;
	}

	public void setService_area(String service_area) {
		this.service_area = service_area;
	}

	public int getGuide_id() {
		return guide_id;
	}

	public void setGuide_id(int guide_id) {
		this.guide_id = guide_id;
	}

	private int Reservation_final;//预约时间
	private int order_status;// int order_status, 订单状态 0-待支付;1.待确认；;2-待服务;3.完成;4.取消',
	public int getService_charge_final() {
		return service_charge_final;
	}
	private String service_area;//地区
	private int    guide_id;//管家ID
	private String guide_name;//管家名称
	private String guide_portrait;//头像
	private int    guide_sex;//性别
	private String guide_im_user_id;//IM_ID
	public String getService_coupon_name() {
		return service_coupon_name;
	}
	public int getService_charge() {
		return Service_charge;
	}
	public String getPlace_order_time() {
		return place_order_time;
	}
	public String getService_start_time() {
		return service_start_time;
	}
	public String getService_end_time() {
		return service_end_time;
	}
	public String getOrder_cancel_time() {
		return order_cancel_time;
	}
	public void setService_charge(int service_charge) {
		this.Service_charge = service_charge;
	}
	public void setService_coupon_name(String service_coupon_name) {
		this.service_coupon_name = service_coupon_name;
	}
	public void setService_charge_final(int service_charge_final) {
		this.service_charge_final = service_charge_final;
	}
	public void setPlace_order_time(String place_order_time) {
		this.place_order_time = place_order_time;
	}
	public void setService_start_time(String service_start_time) {
		this.service_start_time = service_start_time;
	}
	public void setService_end_time(String service_end_time) {
		this.service_end_time = service_end_time;
	}
	public void setOrder_cancel_time(String order_cancel_time) {
		this.order_cancel_time = order_cancel_time;
	}
	public String getGuide_name() {
		return guide_name;
	}

	public void setGuide_name(String guide_name) {
		this.guide_name = guide_name;
	}

	public String getGuide_portrait() {
		return guide_portrait;
	}

	public void setGuide_portrait(String guide_portrait) {
		this.guide_portrait = guide_portrait;
	}

	public int getGuide_sex() {
		return guide_sex;
	}

	public void setGuide_sex(int guide_sex) {
		this.guide_sex = guide_sex;
	}

	public String getGuide_im_user_id() {
		return guide_im_user_id;
	}

	public void setGuide_im_user_id(String guide_im_user_id) {
		this.guide_im_user_id = guide_im_user_id;
	}

	public int getPayment_status() {
		return payment_status;
	}

	public void setPayment_status(int payment_status) {
		this.payment_status = payment_status;
	}

	/**
	 * Folds all 21 instance fields in a fixed order, multiplying the running value by 31 and then
	 * adding each field's hash. Ints add their own value, and strings add String.hashCode or 0
	 * when null. Int overflow wraps silently, which does no harm to a hash. Any field added to the
	 * class must be added here and to equals in step, or equal objects could hash differently.
	 * Because every field is mutable, changing one after using the object as a HashMap key or
	 * HashSet member leaves it unfindable.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: with Reservation 2 and Reservation_final 3, result goes 1, then 31*1+2 = 33,
		// then 31*33+3 = 1026 before the next field.
		result = prime * result + Reservation;
		result = prime * result + Reservation_final;
		result = prime * result + Service_charge;
		result = prime * result + guide_id;
		// A null string contributes 0, so a null field and a field whose string hash is 0 add the
		// same amount; equals still separates them.
		result = prime * result
				+ ((guide_im_user_id == null) ? 0 : guide_im_user_id.hashCode());
		result = prime * result
				+ ((guide_name == null) ? 0 : guide_name.hashCode());
		result = prime * result
				+ ((guide_portrait == null) ? 0 : guide_portrait.hashCode());
		result = prime * result + guide_sex;
		result = prime
				* result
				+ ((order_cancel_time == null) ? 0 : order_cancel_time
						.hashCode());
		result = prime * result + order_status;
		result = prime * result + payment_status;
		result = prime
				* result
				+ ((place_order_time == null) ? 0 : place_order_time.hashCode());
		result = prime * result
				+ ((schedule_date == null) ? 0 : schedule_date.hashCode());
		result = prime * result + schedule_id;
		result = prime * result
				+ ((service_area == null) ? 0 : service_area.hashCode());
		result = prime * result + service_charge_final;
		result = prime
				* result
				+ ((service_charge_instruction == null) ? 0
						: service_charge_instruction.hashCode());
		result = prime * result + service_charge_per_hour;
		result = prime
				* result
				+ ((service_coupon_name == null) ? 0 : service_coupon_name
						.hashCode());
		result = prime * result
				+ ((service_end_time == null) ? 0 : service_end_time.hashCode());
		result = prime
				* result
				+ ((service_start_time == null) ? 0 : service_start_time
						.hashCode());
		return result;
	}

	/**
	 * Checks the same 21 fields as hashCode and returns false at the first mismatch, keeping the
	 * equals/hashCode contract.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of any subclass is never equal to a plain
		// Schedule, even with identical field values.
		if (getClass() != obj.getClass())
			return false;
		Schedule other = (Schedule) obj;
		if (Reservation != other.Reservation)
			return false;
		if (Reservation_final != other.Reservation_final)
			return false;
		if (Service_charge != other.Service_charge)
			return false;
		if (guide_id != other.guide_id)
			return false;
		// Null-safe string check used for each string field: two nulls match, null against
		// non-null does not, and otherwise String.equals decides.
		if (guide_im_user_id == null) {
			if (other.guide_im_user_id != null)
				return false;
		} else if (!guide_im_user_id.equals(other.guide_im_user_id))
			return false;
		if (guide_name == null) {
			if (other.guide_name != null)
				return false;
		} else if (!guide_name.equals(other.guide_name))
			return false;
		if (guide_portrait == null) {
			if (other.guide_portrait != null)
				return false;
		} else if (!guide_portrait.equals(other.guide_portrait))
			return false;
		if (guide_sex != other.guide_sex)
			return false;
		if (order_cancel_time == null) {
			if (other.order_cancel_time != null)
				return false;
		} else if (!order_cancel_time.equals(other.order_cancel_time))
			return false;
		if (order_status != other.order_status)
			return false;
		if (payment_status != other.payment_status)
			return false;
		if (place_order_time == null) {
			if (other.place_order_time != null)
				return false;
		} else if (!place_order_time.equals(other.place_order_time))
			return false;
		if (schedule_date == null) {
			if (other.schedule_date != null)
				return false;
		} else if (!schedule_date.equals(other.schedule_date))
			return false;
		if (schedule_id != other.schedule_id)
			return false;
		if (service_area == null) {
			if (other.service_area != null)
				return false;
		} else if (!service_area.equals(other.service_area))
			return false;
		if (service_charge_final != other.service_charge_final)
			return false;
		if (service_charge_instruction == null) {
			if (other.service_charge_instruction != null)
				return false;
		} else if (!service_charge_instruction
				.equals(other.service_charge_instruction))
			return false;
		if (service_charge_per_hour != other.service_charge_per_hour)
			return false;
		if (service_coupon_name == null) {
			if (other.service_coupon_name != null)
				return false;
		} else if (!service_coupon_name.equals(other.service_coupon_name))
			return false;
		if (service_end_time == null) {
			if (other.service_end_time != null)
				return false;
		} else if (!service_end_time.equals(other.service_end_time))
			return false;
		if (service_start_time == null) {
			if (other.service_start_time != null)
				return false;
		} else if (!service_start_time.equals(other.service_start_time))
			return false;
		return true;
	}
	
}
