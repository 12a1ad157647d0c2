/*
 * Filled by PclService.exchange from the terminal's answer, read as six UTF strings in order:
 * amount, currency code, error, terminal number, user data, FFU. The setters are package-private,
 * so only this package fills it, and a truncated answer can leave the later fields unset.
 */
package com.alnolix.pclservice;

/**
 * The terminal's answer to a transaction; getC3Error is ErrorCode.SUCCESS's name on success.
 */
public class TransactionOut {

	public enum ErrorCode { SUCCESS, REFUSED }

	private String amount;
	private String currencyCode;
	private String c3Error;
	private String terminalNumber;
	private String userData;
	private String ffu;

	public String getAmount() { return amount; }
	void setAmount(String amount) { this.amount = amount; }
	public String getCurrencyCode() { return currencyCode; }
	void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
	public String getC3Error() { return c3Error; }
	void setC3Error(String c3Error) { this.c3Error = c3Error; }
	public String getTerminalNumber() { return terminalNumber; }
	void setTerminalNumber(String terminalNumber) { this.terminalNumber = terminalNumber; }
	public String getUserData() { return userData; }
	void setUserData(String userData) { this.userData = userData; }
	public String getFFU() { return ffu; }
	void setFFU(String ffu) { this.ffu = ffu; }
}
