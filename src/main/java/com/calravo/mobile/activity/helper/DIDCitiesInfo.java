/*
 * Maps a country's list of provinces and cities from a web service response through Gson, nesting
 * country, provinces and cities in that order.
 */
package com.calravo.mobile.activity.helper;

import com.google.gson.annotations.SerializedName;
import com.calravo.mobile.activity.webservice.BaseResponse;

public class DIDCitiesInfo extends BaseResponse {
	@SerializedName("countryid")
	public int countryId;
	
	@SerializedName("name")
	public String countryName;
	
	@SerializedName("provinces")
	public Provinces[] provinces;
	
	public class Provinces {
		@SerializedName("provinceid")
		public int provinceId;
		
		@SerializedName("name")
		public String provinceName;
		
		@SerializedName("code")
		public String code;
		
		/**
		 * Null when a province has no cities key, so callers must check before looping.
		 */
		@SerializedName("cities")
		public City[] cities;
		
		public class City {
			@SerializedName("cityid")
			public int cityId;
			
			@SerializedName("name")
			public String cityName;
		}
	}
}
