/*
 * A read-only local-info entry: id, name, location and image URL. There are no setters, so every
 * value comes from deserialization.
 */
package com.zalrevan.sisa.bean;

import java.io.Serializable;

/**
 * 当地情报列表的一项。Gson 按字段名从 local_information_list 的各项填入，
 * 作为 "Local" 传给详情界面。
 */
public class LocalInfo implements Serializable {
	/**
	 * A fixed id, so Java serialization does not work one out from the class shape when the object
	 * goes through an Intent.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private String location;
	// 图片的url
	private String image;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public String getImage() {
		return image;
	}
}
