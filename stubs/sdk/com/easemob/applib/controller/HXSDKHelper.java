/*
 * Stand-in for the Easemob UI helper com.easemob.applib.controller.HXSDKHelper: the one helper
 * the app creates (MyApp), with its settings model and its notifier.
 */
package com.easemob.applib.controller;

public class HXSDKHelper {

	private static HXSDKHelper me;

	private final HXSDKModel model = new HXSDKModel();
	private final HXNotifier notifier = new HXNotifier();

	protected HXSDKHelper() {
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	public HXSDKModel getModel() {
		return model;
	}

	public HXNotifier getNotifier() {
		return notifier;
	}
}
