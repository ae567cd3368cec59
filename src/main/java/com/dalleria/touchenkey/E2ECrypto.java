/*
 * Decrypts end-to-end encrypted form fields by adding request and session handling on top of the
 * inherited key exchange and field decryption. WriteSessionRandom first stores a session random
 * and writes it to the response. On a later request, a constructor or setHttpHandler records the
 * request, a session store and the private key path. DecryptRequestObjects then derives the key
 * from the key parameter and the stored random, decrypts each named field into ht, and destroys
 * the key. The other route is E2E_KeyExchange followed by decryptE2EField calls, which decrypts
 * single values and leaves the key in place. Outcomes are kept in lastErrorInfo, separate from the
 * inherited return code.
 */
package com.dalleria.touchenkey;

import FenneLio.Trace;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class E2ECrypto extends TouchEn_Crypto
{
	/**
	 * Must be non-null before DecryptRequestObjects, which reads its parameters without checking.
	 */
	private HttpServletRequest request							= null;
	/**
	 * Source of the random read by GetSessionRandom. When this is null, key creation ends with
	 * RCODE_INVALID_SESSION_KEY once the private key has loaded.
	 */
	private TKSessionStorage session							= null;
	private String privKeyPath									= null;
	/**
	 * For each field whose name contains strE2EPrefix, holds the name as sent mapped to its hex
	 * data. It also holds the name with strE2EPrefix+"_" removed, mapped to the plaintext, or to
	 * "" when decryption gave null.
	 */
	private Hashtable ht										= new Hashtable();
	private String  strLastError								= null;	

	/**
	 * Separator between name=hex pairs in the data parameter. It is passed through Pattern.quote,
	 * so regex characters in it need no escaping.
	 */
	private String strTKPrefix              					= "%TK%";
	/**
	 * A field is stored only if its name contains this text; replace strips this plus "_" to form
	 * the plaintext key.
	 */
	private String strE2EPrefix             					= "E2E";
	/**
	 * These names are first looked up exactly, then matched as substrings of parameter names.
	 */
	private String strENCDataPrefix         					= "hid_enc_data";
	private String strENCKeyPrefix									= "hid_key_data";
	/**
	 * Public static and not final, so it names the session attribute and the response tag for
	 * every instance and for the static helpers at once.
	 */
	public static String strServerRandomPrefix               	= "TEKSRK";

	/**
	 * Separate from the inherited errorInfo that TouchEnKeyDecrypt updates, so getLastError sees a
	 * decrypt failure only after it is copied here.
	 */
	private TKReturnCode lastErrorInfo							= new TKReturnCode();
	
	/**
	 * Adapts either a live HttpSession or, when given null, a private Hashtable to
	 * TKSessionStorage; the Hashtable mode lets the tk_sk constructors supply the random directly.
	 */
	private class DefaultSession implements TKSessionStorage{
		private HttpSession session = null;
		Hashtable sessionMap = new Hashtable();
		
		public void setSessionObject(Object so)
		{
			session = (HttpSession)so;
		}
		
		public Object getAttribute(String attrName)
		{
			if (this.session == null)
			{
				return this.sessionMap.get(attrName);
			}
			
			else
			{
				return session.getAttribute(attrName);
			}
		}
		
		public void setAttribute(String attrName, String attrValue)
		{
			if (this.session == null)
			{
				// Hashtable rejects a null value with NullPointerException, whereas
				// HttpSession.setAttribute treats null as removal.
				this.sessionMap.put(attrName,attrValue) ;
			}
			else
			{
				session.setAttribute(attrName, attrValue);
			}
		}		
	}

	public E2ECrypto()
	{
		super();
	}

	/**
	 * Constructors that take a request decrypt at once, because setHttpHandler always returns
	 * true. The prefix setters therefore only affect a later explicit DecryptRequestObjects call.
	 */
	public E2ECrypto(HttpServletRequest request,HttpSession session,String privKeyPath)
	{
		if (setHttpHandler(request,session,privKeyPath) == true)
		{
			DecryptRequestObjects();
		}
	}
	public E2ECrypto(HttpServletRequest request,TKSessionStorage session,String privKeyPath)
	{
		if (setHttpHandler(request,session,privKeyPath) == true)
		{			
			DecryptRequestObjects();
		}
	}
	/**
	 * Puts tk_sk into a map-backed DefaultSession, so the random comes from the caller instead of
	 * an HTTP session.
	 */
	public E2ECrypto(HttpServletRequest request,String tk_sk,String privKeyPath)
	{		
		TKSessionStorage dummy_session = new DefaultSession();
		dummy_session.setSessionObject(null);
		dummy_session.setAttribute(strServerRandomPrefix,tk_sk);
		
		if (setHttpHandler(request,dummy_session,privKeyPath) == true)
		{			
			DecryptRequestObjects();
		}
	}
	
	/**
	 * Session-only constructors set no request or key path and decrypt nothing; they pair with
	 * E2E_KeyExchange and decryptE2EField.
	 */
	public E2ECrypto(HttpSession session)
	{	
		setHttpHandler(null,session,null);
	}
	public E2ECrypto(TKSessionStorage session)
	{	
		setHttpHandler(null,session,null);
	}
	
	public E2ECrypto(String tk_sk){
		TKSessionStorage dummy_session = new DefaultSession();
		dummy_session.setSessionObject(null);
		dummy_session.setAttribute(strServerRandomPrefix,tk_sk);
		setHttpHandler(null,dummy_session,null);
	}

	/**
	 * A null argument leaves the earlier value in place, so one part can be updated at a time.
	 * There is no failing path.
	 */
	public boolean setHttpHandler(HttpServletRequest request,TKSessionStorage session,String privKeyPath)
	{
		if (request != null)
		{
			this.request = request;
		}
		
		if (session != null)
		{			
			this.session = session;
		}
		
		if (privKeyPath != null)
		{
			this.privKeyPath = privKeyPath;
		}
		return true;
	}	


	/**
	 * A non-null HttpSession is wrapped in a new DefaultSession, which replaces any earlier store.
	 */
	public boolean setHttpHandler(HttpServletRequest request,HttpSession session,String privKeyPath)
	{
		if (request != null)
		{
			this.request = request;
		}
		
		if (session != null)
		{
			this.session = new DefaultSession();
			this.session.setSessionObject(session);
			
		}
		
		if (privKeyPath != null)
		{
			this.privKeyPath = privKeyPath;
		}
		
		return true;
	}

	/**
	 * Replaces each non-overlapping match from left to right, and oldstr must be non-empty.
	 * Example: for str "E2E_pw" and oldstr "E2E_", a match is found at 0, "" and then newstr ""
	 * are appended, savedpos moves to 4, no further match is found, and the result is "pw".
	 */
	private static String replace(String str, String oldstr, String newstr) {
		StringBuffer buf = new StringBuffer();
		int pos;
		int savedpos = 0;
		do
		{
			pos = str.indexOf(oldstr, savedpos);
			if (pos == -1)
				break;
			buf.append(str.substring(savedpos, pos));
			buf.append(newstr);
			savedpos = pos + oldstr.length();
		} while (savedpos < str.length());
		buf.append(str.substring(savedpos, str.length()));
		return buf.toString();
	}

	/**
	 * strPrivateKey also becomes privKeyPath. The key is not destroyed here, so decryptE2EField
	 * calls can follow, and the result is also kept in lastErrorInfo.
	 */
	public int E2E_KeyExchange(String EncKeyData,String strPrivateKey)
	{

		setHttpHandler(null,(TKSessionStorage)null,strPrivateKey);
		return lastErrorInfo.setReturnCode(super.CreateTransactionKey(strPrivateKey,GetSessionRandom(),EncKeyData));
	}

	/**
	 * Unlike TouchEnKeyDecrypt, which returns non-hex input unchanged, a non-hex character here
	 * gives null with RCODE_INVALID_PARAM. An empty string passes the check. Requires a successful
	 * E2E_KeyExchange first.
	 */
	public String decryptE2EField(String EnCryptData)
	{

	    String Decrypt = null;
        Trace.printString("E2E_Enc_String",EnCryptData);

        for (int i = 0; i <  EnCryptData.length(); i++) {                
            if ((EnCryptData.charAt(i) < '0' || EnCryptData.charAt(i) > '9') && (EnCryptData.charAt(i) < 'a' || EnCryptData.charAt(i) > 'f') && (EnCryptData.charAt(i) < 'A' || EnCryptData.charAt(i) > 'F'))
                {
                    lastErrorInfo.setReturnCode(TKReturnCode.RCODE_INVALID_PARAM);
                    return null;
                }
                
            }
            
        Decrypt = super.TouchEnKeyDecrypt(EnCryptData);
        Trace.printString("E2E_Dec_Result",(super.isSucceeded() ? "succeeded" : "failed"));
        // Copies the inherited outcome so that getLastError reports this call.
        lastErrorInfo.setReturnCode(super.getReturnCode());
		return Decrypt;
	}
	
	
	/**
	 * Expects the key block in hid_key_data and the fields in hid_enc_data as "name=hex" pairs
	 * joined by "%TK%", or under the names and delimiter set by the prefix setters. Returns false
	 * only when key setup fails. A field that fails to decrypt sets lastErrorInfo, but the loop goes
	 * on and true is returned, so check getLastError.
	 */
	public boolean DecryptRequestObjects()
	{
		//파라미터 이름이 정확히 일치하지 않을 경우 이름에 포함된 파라미터를 찾는다
		String strEncData;
		// The substring search below runs only if either exact lookup is missing.
		String strEncKey;
		
		strEncData					= request.getParameter(strENCDataPrefix);
		strEncKey					= request.getParameter(strENCKeyPrefix);
		if( (strEncKey == null) || (strEncData == null) ){
			Map mp = request.getParameterMap(); 
			Set keys = mp.keySet();
			
	        // Follows the map's iteration order. A matching name can replace a value the exact
	        // lookup already found, and the loop stops once both values are set.
	        for (Iterator iter = keys.iterator(); iter.hasNext();) { 
	        	String key = iter.next().toString();
				if( key.contains(strENCKeyPrefix) ){
					strEncKey = request.getParameter(key);
				}
				
				if( key.contains(strENCDataPrefix) ){
					strEncData = request.getParameter(key);
				}
				
				if( (strEncKey != null) && (strEncData != null) ){
					break;
				}	        	
	        }
		}

		//SEED Key 생성
		lastErrorInfo.setReturnCode(super.CreateTransactionKey(privKeyPath,GetSessionRandom(),strEncKey));
		// On this failure the key is not destroyed and ht is left unchanged.
		if (lastErrorInfo.isFailed())
		{
			return false;
		}

		//Decrypt
		String delimiter = Pattern.quote(strTKPrefix);

		String delimiter2 = "=";
		String Field_Name = "",EncData = "",Decrypt = "";
		// The quoted prefix is split on literally; missing data gives no fields.
		String[] strTmp = (strEncData == null) ? new String[0] : strEncData.split(delimiter);
		
		for(int i = 0 ; i < strTmp.length ; i++)
		{
			// Only the text before the first "=" and between the first and second "=" is used. A
			// piece without "=" is skipped. Example: "E2E_pw=0A1B%TK%E2E_id=FF" gives the pairs
			// ("E2E_pw","0A1B") and ("E2E_id","FF").
			String[] strTmp2 = strTmp[i].split(delimiter2);
			Field_Name = strTmp2[0];

			if (strTmp2.length > 1)
			{
				EncData = strTmp2[1];
				Trace.printString(Field_Name + "_String",EncData);

				Decrypt = super.TouchEnKeyDecrypt(EncData);
				Trace.printString(Field_Name + "_Result",(super.isSucceeded() ? "succeeded" : "failed"));
	            // Successes do not reset lastErrorInfo, so one failed field stays visible after
	            // later fields succeed.
	            if (super.isFailed()) lastErrorInfo.setReturnCode(super.getReturnCode());

				// Decrypted values of other fields are discarded. If a name contains strE2EPrefix
				// but not strE2EPrefix+"_", both puts use the same key and the plaintext replaces
				// the hex.
				if( Field_Name.indexOf(strE2EPrefix) != -1 )
				{
					String FieldName = replace(Field_Name,strE2EPrefix+"_" , "");
					ht.put(Field_Name, EncData);
					ht.put(FieldName, ((Decrypt == null) ? "" : Decrypt));
				}
			}
		}
		// Reached only after key creation has succeeded.
		super.DestroyTransactionKey();
		return true;
	}
	
	public int getLastError()
	{
		return lastErrorInfo.getReturnCode();
	}
	
	/**
	 * Gives the name for the code, or "" for codes outside the table.
	 */
	public String getLastErrorMessage()
	{
		return lastErrorInfo.getReturnMessage();
	}

	/**
	 * Returns null when no store is set or no random has been stored.
	 */
	public String GetSessionRandom()
	{
		String retResult = null;
		
		if( session == null ){
			return null;
		}
		
		retResult = (String)session.getAttribute(strServerRandomPrefix);
		return retResult;
	}
	
	/**
	 * HttpSession.setAttribute with null removes the attribute, so the next CreateSessionRandom
	 * with bCreateFlag true makes a new random.
	 */
	public static void DestorySessionRandom(HttpSession session)
	{
		session.setAttribute(strServerRandomPrefix, null);
	}

	public static void DestorySessionRandom(TKSessionStorage session)
	{
		session.setAttribute(strServerRandomPrefix, null);
	}
	
	public static String CreateRandomString()
	{
		return TouchEn_Crypto.CreateRandomString();
	}
	
	/**
	 * Returns a stored random through toString. A new one is created and stored only when none
	 * exists and bCreateFlag is true; otherwise the result is null, as it is for a null session.
	 */
	public static String CreateSessionRandom(HttpSession session, boolean bCreateFlag)
	{
		String retResult = null;
		
		if( session == null )
		{
			return null;
		}
		
		if( session.getAttribute(strServerRandomPrefix) == null )
		{
			if ( bCreateFlag == false )
				return null;
			
			retResult = TouchEn_Crypto.CreateRandomString();			 
			session.setAttribute(strServerRandomPrefix, retResult);
			return retResult;
		}

		return session.getAttribute(strServerRandomPrefix).toString();
	}
	
	/**
	 * Follows the same rules as the HttpSession form, for any TKSessionStorage.
	 */
	public static String CreateSessionRandom(TKSessionStorage session, boolean bCreateFlag)
	{
		String retResult = null;
		
		if( session == null )
		{
			return null;
		}
		
		if( session.getAttribute(strServerRandomPrefix) == null )
		{
			if ( bCreateFlag == false )
				return null;
			
			retResult = TouchEn_Crypto.CreateRandomString();			 
			session.setAttribute(strServerRandomPrefix, retResult);
			return retResult;
		}

		return session.getAttribute(strServerRandomPrefix).toString();
	}
	
	/**
	 * Returns null when either argument is null or the write fails. In the failing case the random
	 * has already been stored in the session.
	 */
	public static String WriteSessionRandom(HttpServletResponse response, HttpSession session)
	{
		String retResult = null;
		
		if( session == null || response == null )
		{
			return null;
		}

		retResult = CreateSessionRandom(session,true);

		if( WriteRandomToResponse(response, retResult) == false )
			return null;

		return retResult;
	}
	
	public static String WriteSessionRandom(HttpServletResponse response, TKSessionStorage session)
	{
		String retResult = null;
		
		if( session == null || response == null )
		{
			return null;
		}

		retResult = CreateSessionRandom(session,true);

		if( WriteRandomToResponse(response, retResult) == false )
			return null;

		return retResult;
	}
	
	/**
	 * Wraps the random in opening and closing tags named by strServerRandomPrefix; for example,
	 * prefix P and random abc give "<P>abc</P>". An IOException is printed and reported as false.
	 */
	private static boolean WriteRandomToResponse(HttpServletResponse response, String sr)
	{
		/**
		 * response를 지정하지 않으면 결과를 반환하지 않는다.
		 */
		
		if( response == null || sr == null )
		{
			return false;
		}
		
		/**
		 * Write the randomKey to stream.
		 */
		try 
		{
            response.getWriter().print(
            		"<" + strServerRandomPrefix +">" +
            		sr + 
            		"</" + strServerRandomPrefix + ">");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}
		Trace.printString("RandomKey",sr);
		
		return true;

	}
	
	/**
	 * Returns the live table rather than a copy, so changes the caller makes show up in
	 * getDecryptedAttribute.
	 */
	public Hashtable getDecryptedHashTable()
	{
		return ht;
	}
	
	/**
	 * Returns null when the name is absent, and "" when the field was present but decryption gave
	 * null.
	 */
	public String getDecryptedAttribute(String str)
	{
		return (String)ht.get(str);
	}
	
	/**
	 * Read only when DecryptRequestObjects runs, so it must be set before that call.
	 */
	public void setTKPrefix(String prefix)
	{
		strTKPrefix = prefix;
	}
	
	public void setE2EPrefix(String prefix)
	{
		strE2EPrefix = prefix;
	}
	
	public void setENCDataPrefix(String prefix)
	{
		strENCDataPrefix = prefix;
	}
	
	public void setENCKeyPrefix(String prefix)
	{
		strENCKeyPrefix = prefix;
	}
	
	public String getTKPrefix()
	{
		return strTKPrefix;
	}
	
	public String getE2EPrefix()
	{
		return strE2EPrefix;
	}

	public String getServerRandomPrefix()
	{
		return strServerRandomPrefix;
	}

	
	public String getENCDataPrefix()
	{
		return strENCDataPrefix;
	}
	
	public String getENCKeyPrefix()
	{
		return strENCKeyPrefix;
	}

	public static String getVersion()
	{
		return ModuleInfo.getVersion();
	}	

	public static String getBuildDate()
	{
		return ModuleInfo.getBuildDate();
	}

	public static String getDescription()
	{
		return ModuleInfo.getDescription();
	}		
}
