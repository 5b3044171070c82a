/*
 * Holds a signed-in user's session and VoIP account data as Gson maps them from a web service
 * login response, and can dump them as text. The top level has the token and customer ids; voip
 * nests the billing account under the account key and an array of SIP users, each with domains, a
 * STUN server and phone numbers. getDIDArray turns a number array into a list-of-maps string, and
 * printVaules walks the whole tree to build a multi-line report.
 */
package com.calravo.mobile.activity.helper;

import com.google.gson.annotations.SerializedName;
import com.calravo.mobile.activity.webservice.BaseResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class VoipUserInfo extends BaseResponse {

	@SerializedName("token")
	public String token = "";
	
	@SerializedName("isPostPaid")
	public boolean isPostPaid;
	
	/**
	 * Defaults to 0 when the response has no userdeviceid key.
	 */
	@SerializedName("userdeviceid")
	public int userdeviceid = 0;
	
	@SerializedName("customerid")
	public String customerid = "";
	
	@SerializedName("voip")
	public Voip voip;
		
	public class Voip {
		@SerializedName("account")
		public OneBillUserInfo oneBill;
		
		@SerializedName("users")
		public User[] users; 
				
		/**
		 * Only accountid, firstName and lastName have serialized names; isLoggedIn, username and
		 * password are filled only from JSON keys spelled like the field names, otherwise they
		 * keep false and empty.
		 */
		public class OneBillUserInfo {
            public boolean isLoggedIn = false;
            public String username = "";
            public String password = "";
            
            @SerializedName("accountid")
            public int accountid = 0;
            
            @SerializedName("firstName")
            public String firstName = "";
            
            @SerializedName("lastName")
            public String lastName = "";
		}
		
		public class User {
			
			@SerializedName("userid")
            public int userid = 0;

			/**
			 * Gson fills the plain username and password and their encrypted forms from four
			 * separate keys; none is derived from another.
			 */
			@SerializedName("username")
            public String sipUsername = "";
			
			@SerializedName("username_encrypted")
	    	public String sipUsername_encrypted = "";

			@SerializedName("password")
	    	public String sipPassword = "";

			@SerializedName("password_encrypted")
	    	public String sipPassword_encrypted = "";
			
			@SerializedName("language")
	    	public String language = "";
						
			@SerializedName("domains")
            public Domain[] domains;
	    	
			@SerializedName("stunServer")
			public StunServer stunServer;
		    
			/**
			 * Holds a numeric id as sent; nothing here checks it against the didid values in dids.
			 */
			@SerializedName("activeDid")
			public int activeDid = 0;
		    
			@SerializedName("dids")
			public DID[] dids;

			public class Domain { 
						
				@SerializedName("domain")
				public String server = "";
		
				@SerializedName("sipport")
				public int port = 0;
			}

			public class StunServer {
				 
				@SerializedName("domain")
				public String server = "";
				
				@SerializedName("port")
				public int port = 0;
			}
		    
		    /**
		     * Works on the array passed in rather than this user's dids field, which must not be
		     * null. Each number becomes a map with didid, did and city keys; the list's toString
		     * gives text such as [{didid=5, did=..., city=...}], with key order set by HashMap,
		     * and an empty array gives [].
		     */
		    public String getDIDArray(DID[] dids) {
            	
            	ArrayList<HashMap<String, String>> userDIDs = new ArrayList<HashMap<String, String>>();
            	
            	for (int i = 0; i < dids.length; i++) {
            		HashMap<String, String> map = new HashMap<String, String>();
            		
            		// Turns the int id into a string so all three map values share one type.
            		map.put("didid", String.valueOf(dids[i].didid));
            		map.put("did", dids[i].did);
            		map.put("city", dids[i].city);
            		
            		userDIDs.add(map);
            	}
            	
            	return userDIDs.toString();
            }

            public class DID {
            	
            	@SerializedName("didid")
            	public int didid = 0;

    			@SerializedName("did")
                public String did = "";

    			@SerializedName("city")
                public String city = "";
            }
		}
	}
	
	/**
	 * Requires voip, its account, its users array, and each user's domains, stunServer and dids to
	 * be non-null, or a NullPointerException is thrown. Every line ends in a newline except the
	 * Domains and DIDs headers.
	 */
	public String printVaules() {
        StringBuilder result = new StringBuilder();
        
        result.append("token: " + token + "\n");
        result.append("customerid: " + customerid + "\n");
        
        result.append("isPostPaid: " + isPostPaid + "\n");
        
        // These lines print the stored account password in plain text into the result.
        result.append("isLoggedIn: " + voip.oneBill.isLoggedIn + "\n");
        result.append("username: " + voip.oneBill.username + "\n");
        result.append("password: " + voip.oneBill.password + "\n");

        result.append("accountid: " + voip.oneBill.accountid + "\n");
        result.append("firstName: " + voip.oneBill.firstName + "\n");
        result.append("lastName: " + voip.oneBill.lastName + "\n");
            
        for (int i = 0; i < voip.users.length; i++) {
            result.append("userid: " + voip.users[i].userid + "\n");
            
            result.append("sipUsername: " + voip.users[i].sipUsername + "\n");
        	result.append("sipPassword: " + voip.users[i].sipPassword + "\n");
        	result.append("language: " + voip.users[i].language + "\n");
        	
        	// No newline follows the header, so the first domain's Server line continues on the
        	// same line, for example DomainsServer: host.
        	result.append("Domains");
        	for (int j = 0; j < voip.users[i].domains.length; j++) {
        		result.append("Server: " + voip.users[i].domains[j].server + "\n");
        		result.append("Port: " + voip.users[i].domains[j].port + "\n");
        	}
			result.append("StunServer server " + voip.users[i].stunServer.server + "\n");

			result.append("StunServer port " + voip.users[i].stunServer.port + "\n");

			result.append("activeDid: " + voip.users[i].activeDid + "\n");

            // As with Domains, the first number's didid line joins this header on one line.
            result.append("DIDs");
            for (int j = 0; j < voip.users[i].dids.length; j++) {
                result.append("didid: " + voip.users[i].dids[j].didid + "\n");
            	result.append("did: " + voip.users[i].dids[j].did + "\n");
            	result.append("city: " + voip.users[i].dids[j].city + "\n");
            }
        }
        
        return result.toString();
    }
}
