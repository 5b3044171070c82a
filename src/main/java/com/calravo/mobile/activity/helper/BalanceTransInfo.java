/*
 * Holds one customer balance and its transaction history as Gson maps them from a web service
 * response, and can turn a collection of balances into readable text. Each balance carries amount,
 * currency and validity dates, plus an optional nested transactions array. printValues walks the
 * balances in iteration order and writes one labelled line per field, each ending in a newline,
 * then does the same for every transaction that balance has.
 */
package com.calravo.mobile.activity.helper;

import com.google.gson.annotations.SerializedName;
import com.calravo.mobile.activity.webservice.BaseResponse;

import java.util.Collection;

public class BalanceTransInfo extends BaseResponse {

	@SerializedName("customerid")
	public int customerId;
	
	@SerializedName("balancetemplateid")
	public int balanceTemplateId;
	
	@SerializedName("name")
	public String name = "";
	
	@SerializedName("amount")
	public double amount;
	
	@SerializedName("currencyid")
	public int currencyId;
	
	@SerializedName("currency")
	public String currency = "";
	
	@SerializedName("activationDate")
	public String activationDate = "";
	
	@SerializedName("expiryDate")
	public String expiryDate = "";
	
	/**
	 * Stays null when the response has no transactions key, so readers must check it before
	 * iterating.
	 */
	@SerializedName("transactions")
	public Transactions[] transactions;
	
	/**
	 * Has no serialized name, so Gson fills it only if the JSON has a key spelled like the field
	 * itself; otherwise it stays false.
	 */
	public boolean isTransactionsUpdated = false;
	
	/**
	 * Describes one entry in a balance's history; balance, currency, date and description default
	 * to empty strings when absent from the JSON.
	 */
	public class Transactions {
		
		@SerializedName("customerid")
		public int customerId;
		
		@SerializedName("transactionid")
		public String transactionId;
		
		@SerializedName("balancetemplateid")
		public int balanceTemplateId;
		
		@SerializedName("balance")
		public String balance = "";
		
		@SerializedName("amount")
		public double amount;
		
		@SerializedName("currencyid")
		public int currencyId;
		
		@SerializedName("currency")
		public String currency = "";
		
		@SerializedName("transactionDate")
		public String transactionDate = "";
		
		@SerializedName("description")
		public String description = "";
		
	}
	
	/**
	 * Returns an empty string for an empty collection, and balances itself must not be null. For
	 * one balance with no transactions the result is exactly eight lines, from Customer Id through
	 * Expiry Date.
	 */
	public static String printValues(Collection<BalanceTransInfo> balances) {
		StringBuilder result = new StringBuilder();
		
		for (BalanceTransInfo balance : balances) {
			result.append("Customer Id: " + balance.customerId + "\n");
			result.append("Balance Template Id: " + balance.balanceTemplateId + "\n");
			result.append("Name: " + balance.name + "\n");
			result.append("Amount: " + balance.amount + "\n");
			result.append("Currency Id: " + balance.currencyId + "\n");
			result.append("Currency: " + balance.currency + "\n");
			result.append("Activiation Date: " + balance.activationDate + "\n");
			result.append("Expiry Date: " + balance.expiryDate + "\n");
			// Skips the transaction block when the array is absent, so a balance without history
			// prints only its own eight lines.
			if (balance.transactions != null) {
				for (Transactions transaction : balance.transactions) {
					// Repeats the header before each transaction, so two transactions produce two
					// Transactions lines.
					result.append("Transactions \n");
					result.append("Customer Id: " + transaction.customerId + "\n");
					result.append("Transaction Id: " + transaction.transactionId + "\n");
					result.append("Balance Template Id: " + transaction.balanceTemplateId + "\n");
					result.append("Balance: " + transaction.balance + "\n");
					result.append("Product: " + transaction.description + "\n");
					result.append("Product Id: " + transaction.description + "\n");
					result.append("Amount: " + transaction.amount + "\n");
					result.append("Currency Id: " + transaction.currencyId + "\n");
					result.append("Currency: " + transaction.currency + "\n");
					result.append("Transaction Date: " + transaction.transactionDate + "\n");
				}
			}
		}
		
		return result.toString();
	}
}
