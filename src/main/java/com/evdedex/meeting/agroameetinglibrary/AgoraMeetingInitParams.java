/*
 * Settings that AgoraMeetingEngine.initialize validates and then copies into global configuration.
 * webSocketUrl, serverUrl and context must always be set; agoraParams with a non-empty
 * verifyDomainName is needed only when isPrivateAgora is true. Scalar values are copied during
 * initialize, so changing them afterwards does not reach a running engine.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.content.Context;

public class AgoraMeetingInitParams {

	/**
	 * Stored by reference in AppConfig.videoParams during initialize, which does not check it and
	 * accepts null.
	 */
	private AgoraMeetingInitVideoParams videoParams;

	public boolean isNeedLostEvent() {
		return isNeedLostEvent;
	}

	public void setNeedLostEvent(boolean needLostEvent) {
		this.isNeedLostEvent = needLostEvent;
	}

	/**
	 * Copied into RemoteUserManager.needLostEvent during initialize.
	 */
	private boolean isNeedLostEvent;

	/**
	 * If no setter is called, the defaults are 10 for the web socket and 60 for each HTTP phase.
	 * initialize copies them into AppConfig's webSocketTimeoutSeconds, connectTimeoutSeconds,
	 * readTimeoutSeconds and writeTimeoutSeconds.
	 */
	private int webSocketTimeout = 10;
	private int httpConnectTimeout = 60;
	private int httpReadTimeout = 60;
	private int httpWriteTimeout = 60;

	public int getWebSocketTimeout() {
		return webSocketTimeout;
	}

	public void setWebSocketTimeout(int webSocketTimeout) {
		this.webSocketTimeout = webSocketTimeout;
	}

	public int getHttpConnectTimeout() {
		return httpConnectTimeout;
	}

	public void setHttpConnectTimeout(int httpConnectTimeout) {
		this.httpConnectTimeout = httpConnectTimeout;
	}

	public int getHttpReadTimeout() {
		return httpReadTimeout;
	}

	public void setHttpReadTimeout(int httpReadTimeout) {
		this.httpReadTimeout = httpReadTimeout;
	}

	public int getHttpWriteTimeout() {
		return httpWriteTimeout;
	}

	public void setHttpWriteTimeout(int httpWriteTimeout) {
		this.httpWriteTimeout = httpWriteTimeout;
	}


	public boolean isShowLog() {
		return isShowLog;
	}

	public void setShowLog(boolean showLog) {
		isShowLog = showLog;
	}

	/**
	 * Applied to FileLogger.enabled during initialize.
	 */
	private boolean isShowLog;


	/**
	 * 视频参数
	 */
	public AgoraMeetingInitVideoParams getVideoParams() {
		return videoParams;
	}

	public void setVideoParams(AgoraMeetingInitVideoParams videoParams) {
		this.videoParams = videoParams;
	}

	public boolean isPrivateAgora() {
		return isPrivateAgora;
	}


	public void setPrivateAgora(boolean privateAgora) {
		isPrivateAgora = privateAgora;
	}

	/**
	 * When true, initialize requires agoraParams and sets AgoraApiClient to force local access
	 * with those parameters.
	 */
	private boolean isPrivateAgora = false;

	public AgoraMeetingInitAgoraParams getAgoraParams() {
		return agoraParams;
	}

	public void setAgoraParams(AgoraMeetingInitAgoraParams agoraParams) {
		this.agoraParams = agoraParams;
	}

	private AgoraMeetingInitAgoraParams agoraParams;


	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getWebSocketUrl() {
		return webSocketUrl;
	}

	public void setWebSocketUrl(String webSocketUrl) {
		this.webSocketUrl = webSocketUrl;
	}

	private String webSocketUrl;

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Like webSocketUrl, these are checked by initialize: an empty URL or a null context fails
	 * with PARAM_EMPTY.
	 */
	private String serverUrl;
	private Context context;
}
