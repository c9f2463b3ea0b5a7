/*
 * Default video settings that initialize hands to AppConfig.videoParams: stream type, simulcast
 * configuration, virtual background, beauty options and their enable flags. Every getter except
 * the simulcast one returns the stored value as is. Options that were never set therefore read as
 * null, false or 0.
 */
package com.evdedex.meeting.agroameetinglibrary;

import io.agora.rtc2.SimulcastStreamConfig;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.VirtualBackgroundSource;

public class AgoraMeetingInitVideoParams {

	/**
	 * Kept exactly as given; nothing here checks its range.
	 */
	private int defaultVideoStreamType;

	public int getDefaultVideoStreamType() {
		return defaultVideoStreamType;
	}

	public void setDefaultVideoStreamType(int defaultVideoStreamType) {
		this.defaultVideoStreamType = defaultVideoStreamType;
	}

	private SimulcastStreamConfig simulcastStreamConfig;

	/**
	 * Never returns null. When nothing was set, it builds a new default SimulcastStreamConfig on
	 * every call without storing it, so changes made to the returned object are lost on the next
	 * call.
	 */
	public SimulcastStreamConfig getSimulcastStreamConfig() {
		if (simulcastStreamConfig == null) {
			return new SimulcastStreamConfig();
		}
		return simulcastStreamConfig;
	}

	public void setSimulcastStreamConfig(SimulcastStreamConfig simulcastStreamConfig) {
		this.simulcastStreamConfig = simulcastStreamConfig;
	}

	public VirtualBackgroundSource getDefaultVirtualBackgroundSource() {
		return defaultVirtualBackgroundSource;
	}

	public void setDefaultVirtualBackgroundSource(VirtualBackgroundSource defaultVirtualBackgroundSource) {
		this.defaultVirtualBackgroundSource = defaultVirtualBackgroundSource;
	}

	public boolean isDefaultEnableVirtualBackground() {
		return defaultEnableVirtualBackground;
	}

	public void setDefaultEnableVirtualBackground(boolean defaultEnableVirtualBackground) {
		this.defaultEnableVirtualBackground = defaultEnableVirtualBackground;
	}

	public BeautyOptions getDefaultBeautyOptions() {
		return defaultBeautyOptions;
	}

	public void setDefaultBeautyOptions(BeautyOptions defaultBeautyOptions) {
		this.defaultBeautyOptions = defaultBeautyOptions;
	}

	public boolean isDefaultEnableBeautyEffect() {
		return defaultEnableBeautyEffect;
	}

	public void setDefaultEnableBeautyEffect(boolean defaultEnableBeautyEffect) {
		this.defaultEnableBeautyEffect = defaultEnableBeautyEffect;
	}

	private VirtualBackgroundSource defaultVirtualBackgroundSource;

	private boolean defaultEnableVirtualBackground;

	private BeautyOptions defaultBeautyOptions;

	private boolean defaultEnableBeautyEffect;
}
