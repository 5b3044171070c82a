/*
 * Plain response fields that Gson fills from JSON, with defaults when absent.
 */
package com.calravo.mobile.activity.webservice;

import com.google.gson.annotations.SerializedName;

public class BaseResponse{

	@SerializedName("returnCode")
	public int returnCode = 1;
	
	@SerializedName("errorMessage")
	public String errorMessage = "";

}
