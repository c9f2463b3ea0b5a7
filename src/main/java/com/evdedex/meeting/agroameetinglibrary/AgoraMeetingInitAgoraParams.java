/*
 * The private Agora access point that initialize requires when isPrivateAgora is set;
 * AgoraApiClient.applyLocalAccessPoint hands it to the RTC engine.
 */
package com.evdedex.meeting.agroameetinglibrary;

import java.util.ArrayList;

public class AgoraMeetingInitAgoraParams {
	private ArrayList<String> ipList;
	private ArrayList<String> domainList;
	private int mode;
	private String verifyDomainName;

	public ArrayList<String> getIpList() {
		return ipList;
	}

	public void setIpList(ArrayList<String> ipList) {
		this.ipList = ipList;
	}

	public ArrayList<String> getDomainList() {
		return domainList;
	}

	public void setDomainList(ArrayList<String> domainList) {
		this.domainList = domainList;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getVerifyDomainName() {
		return verifyDomainName;
	}

	public void setVerifyDomainName(String verifyDomainName) {
		this.verifyDomainName = verifyDomainName;
	}
}
