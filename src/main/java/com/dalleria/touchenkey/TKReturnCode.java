/*
 * Holds one mutable result code, zero for success and negative for errors, and maps codes to their
 * names. getReturnMessage negates the code to index RMSG, so entry n names code -n. The static
 * forms do the same for a raw int without an instance.
 */
package com.dalleria.touchenkey;

public class TKReturnCode {

	public static final int RCODE_SUCCESS					     = 0;
	/* Error Code */
	public static final int RCODE_NOT_SUPPORTED_VERSION		     = -1;
	public static final int RCODE_NOT_EXIST_CERT				 = -2;
	public static final int RCODE_INVALID_CERT				     = -3;
	public static final int RCODE_NULL_CLIENT_KEY                = -4;
	public static final int RCODE_INVALID_CLIENT_KEY             = -5;
	public static final int RCODE_INVALID_SESSION_KEY            = -6;
	public static final int RCODE_MISMATCH_SESSION_KEY           = -7;
	public static final int RCODE_MISMATCH_TID         		     = -8;
	public static final int RCODE_INVALID_SEQUENCE               = -9;
	public static final int RCODE_INVALID_PARAM                  = -10;
	public static final int RCODE_ATTRIBUTE_NOT_FOUND            = -11;  
	public static final int RCODE_EXCEPTION_OCCUR   	         = -13;
	
	
	/**
	 * Indexed by the negated code; for example, -10 gives index 10, "RCODE_INVALID_PARAM". No
	 * constant is declared here for entry 12.
	 */
	public final static String RMSG[] = {	"OK",								           /*   0 */ 
											"RCODE_NOT_SUPPORTED_VERSION",		           /*   -1 */
											"RCODE_NOT_EXIST_CERT",		           		   /*   -2 */
											"RCODE_INVALID_CERT",						   /*   -3 */
											"RCODE_NULL_CLIENT_KEY",			     	   /*   -4 */
											"RCODE_INVALID_CLIENT_KEY",						   /*   -5 */
											"RCODE_INVALID_SESSION_KEY",               	   /*   -6 */
											"RCODE_MISMATCH_SESSION_KEY",                  /*   -7 */
											"RCODE_MISMATCH_TID",                          /*   -8 */
											"RCODE_INVALID_SEQUENCE",					   /*   -9 */
										    "RCODE_INVALID_PARAM",						   /*   -10 */
										    "RCODE_ATTRIBUTE_NOT_FOUND",                   /*   -11 */
										    "RCODE_BUFFER_IS_TOO_SMALL",                   /*   -12 */
										    "RCODE_EXCEPTION_OCCUR"                        /*   -13 */
	
	};
	
	/**
	 * Returns the stored code, so a caller can record and return a result in one expression, as
	 * E2E_KeyExchange does.
	 */
	public int setReturnCode(int errorCode)
	{
		this.errorCode = errorCode;
		return errorCode;
	}	
	
	/**
	 * Public, and starts at RCODE_SUCCESS, so a new object reads as succeeded before any call.
	 */
	public int errorCode = RCODE_SUCCESS;
	
	public int getReturnCode()
	{
		return errorCode;
	}

    public String getReturnMessage()
	{
		// Positive codes give a negative index and codes below -13 run past the table; both return
		// "". For example, -13 gives index 13, the last entry.
		int nRMsgIndex = -1 * getReturnCode();
		
		if ( nRMsgIndex >= 0 && nRMsgIndex < RMSG.length )
			return RMSG[nRMsgIndex];
		else
			return "";
	}	

	/**
	 * Any nonzero code counts as failed, positive values included.
	 */
	public boolean isFailed()
	{
		if (getReturnCode() != RCODE_SUCCESS) return true; 
		return false;
	}

	public boolean isSucceeded()
	{
		if (getReturnCode() == RCODE_SUCCESS) return true; 
		return false;		
	}
	
	public static String getReturnMessage(int rcode)
	{
		int nRMsgIndex = -1 * rcode;
		
		if ( nRMsgIndex >= 0 && nRMsgIndex < RMSG.length )
			return RMSG[nRMsgIndex];
		else
			return "";
	}	
	
	public static boolean isFailed(int rcode)
	{
		if (rcode != RCODE_SUCCESS) return true; 
		return false;
	}

	public static boolean isSucceeded(int rcode)
	{
		if (rcode == RCODE_SUCCESS) return true; 
		return false;		
	}	
}
