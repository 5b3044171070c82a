/*
 * Holds the app's calling and account settings in memory, each with a default. Most are public
 * fields; the API environment, SIP transport, SIP port and customer type sit behind setters that
 * take an enum. Those getters return the enum's underlying value, a URL string or an int, rather
 * than the enum itself.
 */
package com.calravo.mobile.activity.helper;

public class SettingsInfo {
	
    /**
     * Has no default, so getCustomerType returns null until setCustomerType has been called.
     */
    private CustomerType custState;

	public int bandwidth = 1;
	public int network = 1;
	public boolean isVADEnabled = false;
	public boolean isAECEnabled = true;
	public boolean isCNGEnabled = true;
	public boolean isAGCEnabled = false;
	public boolean isANSEnabled = true;
	public boolean isAltPortEnabled = true;
	public boolean isEncryptionEnabled = false;
	public boolean isSTUNEnabled = false;
	
	/**
	 * Each constant carries the base address of one API environment; getApiType hands that address
	 * back.
	 */
	public enum ApiType{
		
		Production("https://api.voip-provider.example/api/v2/"),
		Staging("https://test.voip-provider.example/api/stg/"),
		Development("https://test.voip-provider.example/api/dev/");
		
		private final String value;
		
		private ApiType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}
	/**
	 * Defaults to Production, so getApiType returns the production base address unless setApiType
	 * is called.
	 */
	private ApiType apiType = ApiType.Production;
	
	/**
	 * UDP maps to 0 and TLS to 1; getTransportType returns these numbers.
	 */
	public enum TransportType {
	
		UDP(0),
		TLS(1);
		
		private final int value;
		
		private TransportType(int value) {
	    this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	private TransportType transType = TransportType.UDP;
	
	/**
	 * Each constant carries a port number; for example, selecting Encryption makes getSipPort
	 * return 5061.
	 */
	public enum SipPort {
	
		Default(5060),
		Alternate(8700),
		Encryption(5061);
	
		private final int value;
		
		private SipPort(int value) {
			this.value = value;
		}
	
		public int getValue() {
			return value;
		}
	}
	private SipPort sipPort = SipPort.Default;
	
	public boolean pushNotificationStatus = true;
	public boolean keepMeSignIn = true;
	public long recentLimitAmount = 20;
	
	public int spnRecentCallSelectedPos = 1;
	
	public enum CustomerType {
		
		Postpaid,
		Prepaid;
	}
    
    public void setCustomerType(CustomerType cType) {
    	custState = cType;
    }
    
    public CustomerType getCustomerType() {
    	return custState;
    }
	
	public void setApiType(ApiType t) {
		apiType = t;
	}
	
	/**
	 * Despite its name, returns the selected environment's base URL string, not the enum constant.
	 */
	public String getApiType() {
		return apiType.getValue();
		
	}
	
	public void setTransportType(TransportType t) {
		transType = t;
	}
	
	public int getTransportType() {
		return transType.getValue();
	}
	
	public void setSipPort(SipPort p) {
		sipPort = p;
	}
	
	public int getSipPort() {
		return sipPort.getValue();
	}
}
