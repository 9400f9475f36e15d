/*
 * Holds the inputs and result of one SSO key computation: domain, private key, username, a
 * timestamp and the finished key. The timestamp is filled on first read of getMakeTime as the
 * local time plus expired minutes, as a yyyyMMddHHmmss string. SsoUtil fills these fields to build
 * a key, and when checking one it swaps in the username and time decoded from the key.
 */
package com.selmeria.sso;

import java.util.Calendar;

public class Sso {
	private String domain = null;
	
	/**
	 * Minutes added to the current time when makeTime is generated; zero or negative adds nothing.
	 */
	private int expired=0;
	
	/**
	 * Fixed-width 14-digit time string, so two values compare by time when compared as strings;
	 * null until read or set.
	 */
	private String makeTime=null;
	
	private String privateKey=null;
	
	private String requestURL=null;
	
	private String ssoKey=null;
	
	private String username=null;
	
	/**
	 * Zero-pads each field to two digits, e.g. 9:07:03 with expired=30 gives hour "09", minute
	 * "37", second "03".
	 */
	private String getCurrentTime(){
		Calendar cal=Calendar.getInstance();
		if(getExpired()>0){
			cal.add(Calendar.MINUTE,getExpired());
		}
		String year=new Integer(cal.get(Calendar.YEAR)).toString();
		String month=new Integer(cal.get(Calendar.MONTH)+1).toString();
		String day=new Integer(cal.get(Calendar.DAY_OF_MONTH)).toString();
		String hour=new Integer(cal.get(Calendar.HOUR_OF_DAY)).toString();
		String minute=new Integer(cal.get(Calendar.MINUTE)).toString();
		String second=new Integer(cal.get(Calendar.SECOND)).toString();
		
		if(month.length()==1){
			month=new StringBuffer().append("0").append(month).toString();
		}
		if(day.length()==1){
			day=new StringBuffer().append("0").append(day).toString();
		}
		if(hour.length()==1){
			hour=new StringBuffer().append("0").append(hour).toString();
		}
		if(minute.length()==1){
			minute=new StringBuffer().append("0").append(minute).toString();
		}
		if(second.length()==1){
			second=new StringBuffer().append("0").append(second).toString();
		}
		return new StringBuffer().append(year).append(month).append(day).append(hour).append(minute).append(second).toString();
	}

	public String getDomain() {
		return domain;
	}

	public int getExpired() {
		return expired;
	}

	/**
	 * The first read fixes the time; later reads return the same value until setMakeTime replaces
	 * it.
	 */
	public String getMakeTime() {
		if(makeTime==null){
			initMakeTime();
		}
		return makeTime;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getRequestURL() {
		return requestURL;
	}

	public String getSsoKey() {
		return ssoKey;
	}

	public String getUsername() {
		return username;
	}
	private void initMakeTime(){
		makeTime=getCurrentTime();
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setExpired(int expired) {
		this.expired = expired;
	}

	public void setMakeTime(String makeTime) {
		this.makeTime = makeTime;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	public void setSsoKey(String ssoKey) {
		this.ssoKey = ssoKey;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
