/*
 * Groups three callback bases for request results: a list, a single entity, or no payload. Each
 * must implement OnSuccess, while OnFailure (given an HttpBase.ErrorCode) and OnStart default to
 * doing nothing, so callers override only what they need.
 */
package com.zalrevan.sisa.Interface;

import com.zalrevan.sisa.util.HttpBase;

import java.util.List;

/**
 * 设置请求结果监听器
 */
public class HttpListener {

	public static abstract class OnEntityListConnectListener<T> {
		public abstract void OnSuccess(List<T> list);

		public void OnFailure(HttpBase.ErrorCode reason) {
		}

		public void OnStart() {
		}
	}

	public static abstract class OnEntityConnectListener<T> {
		public abstract void OnSuccess(T entity);

		public void OnFailure(HttpBase.ErrorCode reason) {
		}

		public void OnStart() {
		}
	}

	public static abstract class OnSimpleConnectListener {
		public abstract void OnSuccess();

		public void OnFailure(HttpBase.ErrorCode reason) {
		}

		public void OnStart() {
		}
	}
}
