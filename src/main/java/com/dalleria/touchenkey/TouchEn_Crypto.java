/*
 * Performs the server side of a key exchange and decrypts data under the resulting session key.
 * CreateTransactionKey or TouchEn_KeyExchange loads a private key once into the RSA helper.
 * GenerateKey then unwraps the client key block, checks it against the server random, and derives
 * the key, IV, mode and transaction ID that TouchEnKeyDecrypt passes to the decoder.
 * DestroyTransactionKey drops that state, and the next GenerateKey rebuilds it. Key setup reports
 * through returned codes, while decryption records its outcome in errorInfo.
 */
package com.dalleria.touchenkey;

import FenneLio.HexByteArrayUtil;
import FenneLio.Server_Decode;
import FenneLio.TouchEn_RSA;
import FenneLio.Trace;

import com.dalleria.ks.KSException;
import com.dalleria.ks.KSRand;
import com.dalleria.ks.KSSha2;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TouchEn_Crypto extends Trace implements Serializable{
	private TouchEn_RSA rsa	   			= null;
	/**
	 * Static, so one generator serves every instance and the static CreateRandomString.
	 */
	private static KSRand random		= new KSRand();
	private Server_Decode seedObj		= null;
	
	private TKReturnCode errorInfo	    = new TKReturnCode();
	
	/**
	 * Set by GenerateKey from a CRC32 over the client random and IV, and passed to every decrypt
	 * call.
	 */
	private long transactionID;
	/**
	 * Passed unchanged to every decrypt call.
	 */
	private byte[] acceptableProtoVer = {0x01, 0x02, 0xf};
	/**
	 * Holds the 32-byte derived key, which is handed to the decoder as a hex string.
	 */
	private byte[] seedKey16_32 = new byte[32];
	private byte[] iVector = new byte[16];
	
	/**
	 * Selects decrypt256 instead of decrypt. GenerateKey clears it and sets it again only for a
	 * 64-byte block whose byte 48 is 0x02.
	 */
	private boolean bEnc256 = false;
	
	public TouchEn_Crypto()
	{
		super();
		if ( rsa == null )
		{
			rsa = new TouchEn_RSA();
		}	

		seedObj = new Server_Decode();
	}

  /** 
   * 클라이언트로부터 전달받은 세션키를 초기화하는 함수<br>
   * 
   * @param EncKeyData : hid_key_data parameter 데이터
   * @param strServerRandom : 세션에 저장된 서버의 랜덤키 데이터값
   * @param strPrivateKey : 서버의 개인키 경로
   * @return 0:성공, 음수:실패
   * */
	
	public int TouchEn_KeyExchange(String EncKeyData,String strServerRandom,String strPrivateKey) throws InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchProviderException, BadPaddingException, NoSuchPaddingException, InvalidKeySpecException, IOException
	{
	    // Chooses a loader by the length of strPrivateKey: under 256 characters uses
	    // setPrivateKey, over 1023 uses setPrivateKeyPem, and 256 through 1023 loads nothing and
	    // uses whatever key is already held. A key is loaded only when none is held, and a null
	    // argument throws NullPointerException.
	    if (strPrivateKey.length() < 256 ) 
        {
            if (rsa.getPrivateKey() == null) 
            {
                try {
                    rsa.setPrivateKey(strPrivateKey, "");
                } catch (KSException e1) {
                    e1.printStackTrace();
                    return TKReturnCode.RCODE_NOT_EXIST_CERT;
                } 
                
            }
        }
        else if (strPrivateKey.length() > 1023)
        {
            if (rsa.getPrivateKey() == null) 
            {
                try {
                    String hashKey = strPrivateKey.substring(102, 120);
                    rsa.setPrivateKeyPem(strPrivateKey, "", hashKey);
                }catch (KSException e1) {
                    e1.printStackTrace();
                    return TKReturnCode.RCODE_NOT_EXIST_CERT;
                }
                
            } 
        }
		return GenerateKey(EncKeyData,strServerRandom,strPrivateKey);
	}	

  /** 
   * E2E 세션키를 초기화하는 함수<br>
   * 
   * @param privKeyPath   : 인증서패스 or Key Value
   * @param strServerRandom : 세션에 저장된 서버의 랜덤키 데이터값
   * @param strEncKey : hid_key_data parameter 데이터
   * @return 0:성공, 음수:실패
   * */	
	public int CreateTransactionKey(String privKeyPath, String strServerRandom,String strEncKey)
	{
	    // Splits only at 1023: shorter strings go to setPrivateKey with "" as the password, and
	    // 1023 or longer to setPrivateKeyPem. Any exception, including NullPointerException for a
	    // null privKeyPath, becomes RCODE_NOT_EXIST_CERT. A key already held is kept, so a
	    // different privKeyPath on a later call has no effect.
	    if (rsa == null) 
        {
            rsa = new TouchEn_RSA();
        }

        if (rsa.getPrivateKey() == null) 
        {
            try {
                if (privKeyPath.length() < 1023 ) 
                {
                    rsa.setPrivateKey(privKeyPath, "");
                }
                else 
                {
                    String hashKey = privKeyPath.substring(102, 120);
                    rsa.setPrivateKeyPem(privKeyPath, "", hashKey);
                }
            } catch (KSException e1) {
                e1.printStackTrace();
                return TKReturnCode.RCODE_NOT_EXIST_CERT;
            } catch (Exception e1) {
                e1.printStackTrace();
                return TKReturnCode.RCODE_NOT_EXIST_CERT;
            }
            
        }
	    
	    return GenerateKey(strEncKey,strServerRandom,privKeyPath);
	}

  /** 
   * E2E 세션키를 삭제하는 함수
   * 
   * */		
	public void DestroyTransactionKey()
	{
		// Drops key, IV and decoder, so TouchEnKeyDecrypt cannot run afterwards until a new key
		// exchange makes them again.
		seedKey16_32 			= null;
		iVector 				= null;
		seedObj					= null;
		bEnc256 = false;
	}


  /** 
   * 세션키로 E2E 암호화 데이터를 복호화하는 함수<br>
   * 
   * @param EnCryptData : 복호화할 데이터 (16진수 문자열)
   * @return 복호화된 평문데이터, 16진수 문자열이 아니면 입력값을 그대로 반환
   * */	
	public String TouchEnKeyDecrypt(String EnCryptData)
	{

		// Uses the key, IV, mode and transaction ID left by the last GenerateKey. An empty string
		// passes the hex check.
		String Decrypt 								= null;
		
        for (int i = 0; i <  EnCryptData.length(); i++) {                
        	if ((EnCryptData.charAt(i) < '0' || EnCryptData.charAt(i) > '9') && (EnCryptData.charAt(i) < 'a' || EnCryptData.charAt(i) > 'f') && (EnCryptData.charAt(i) < 'A' || EnCryptData.charAt(i) > 'F'))
        	{
        		errorInfo.setReturnCode(TKReturnCode.RCODE_INVALID_PARAM);
        		return EnCryptData;
        	}         
        }
    	
		if (bEnc256)
		{
			Decrypt = seedObj.decrypt256(HexByteArrayUtil.byteArrayToHexString(seedKey16_32), EnCryptData,iVector, acceptableProtoVer, transactionID);
		}
		else
		{
			Decrypt = seedObj.decrypt(HexByteArrayUtil.byteArrayToHexString(seedKey16_32), EnCryptData,iVector, acceptableProtoVer, transactionID);			
		}
		
  		
		// These three results, compared ignoring case, become error codes with null returned. Any
		// other result is success and clears an earlier error code.
		if (Decrypt.compareToIgnoreCase("UNSUPPORTED") == 0) 
		{
			errorInfo.setReturnCode(TKReturnCode.RCODE_NOT_SUPPORTED_VERSION);
			return null;
		}
  		
  		if (Decrypt.compareToIgnoreCase("MISMATCH_SEQ") == 0) 
  		{
  			errorInfo.setReturnCode(TKReturnCode.RCODE_INVALID_SEQUENCE);
  			return null;
  		}
  		if (Decrypt.compareToIgnoreCase("MISMATCH_TID") == 0) 
  		{
  			errorInfo.setReturnCode(TKReturnCode.RCODE_MISMATCH_TID);
  			return null;
  		}   		

  		errorInfo.setReturnCode(TKReturnCode.RCODE_SUCCESS);
		return Decrypt;
	}

	/**
	 * Derives the session key from the hex key block and the server random. The block is decrypted
	 * with RSA-OAEP and must give at least 32 bytes: bytes 0-15 are the client random and bytes
	 * 16-31 the IV. For 33 to 64 bytes, bytes 32-47 must equal the server random. Null inputs and
	 * each failed check return a negative code and leave seedKey16_32 unchanged.
	 */
	public int GenerateKey(String EnCodedKey,String strServerRdk,String privKeyPath)
	{

		//1. Client Recv Data
		if (EnCodedKey == null) return TKReturnCode.RCODE_NULL_CLIENT_KEY;
		if (strServerRdk == null) return TKReturnCode.RCODE_INVALID_SESSION_KEY;

		Trace.printString("hid_key_data",EnCodedKey);
		Trace.printString("TEKSRK",strServerRdk);

		//2. 암호화 된 클라이언트 RDK, CRD, Sever RDK 데이터 획득
		byte[] ClientReciveData						= null;								//Client에 의해 생성된 
		byte[] ClientRdk							= new byte[16];		//Client RDK
		byte[] ServerRdk							= new byte[16];		//Server RDK
		byte[] SrdCrd								= new byte[32];		//Server RDK:16byte + Client RDK:16byte

		// strServerRdk must decode to at least 16 bytes for the copy into SrdCrd.
		// CreateRandomString produces 16 random bytes converted by byteArrayToHexString.
		ServerRdk                                   = HexByteArrayUtil.HexToByteArray(strServerRdk);
		byte[] barrayCR         					= HexByteArrayUtil.HexToByteArray(EnCodedKey);
			
	try
	{
			ClientReciveData =rsa.RSAOAEPDecrypt(barrayCR);
	}
	catch( KSException e )
	{
			e.printStackTrace();
			return TKReturnCode.RCODE_INVALID_CLIENT_KEY;
	}				
			
		// A short or empty result ends the exchange before iVector is touched.
		if (ClientReciveData.length < 32) {
		    Trace.printHex("RSAOAEPDecrypt result invalid", ClientReciveData);
		    return TKReturnCode.RCODE_INVALID_CLIENT_KEY;
		}
		
		 // Rebuilds the arrays and decoder that DestroyTransactionKey set to null, so one object
		 // can go through several exchanges.
		 if (iVector == null)
		 {
			 iVector = new byte[16];
			 seedKey16_32 = new byte[32];
			 seedObj = new Server_Decode();
		 }
		 System.arraycopy (ClientReciveData, 0, ClientRdk, 0, 16);
		 System.arraycopy (ClientReciveData, 16, iVector, 0, 16);

		 bEnc256 = false;
		 // Example: a 64-byte block with byte 48 equal to 0x02 selects decrypt256. A 48-byte
		 // block, or a 64-byte block with any other byte 48, stays on decrypt.
		 if (ClientReciveData.length == 64)
		 {
    		if(ClientReciveData[48] == 0x02)
    		{
    			bEnc256 = true;
    		}
		 }
		 
		 // A block of exactly 32 bytes skips the server random check, and transactionID keeps its
		 // previous value.
		 if (32 < ClientReciveData.length && ClientReciveData.length <= 64 )
		 {
		    byte[] checkSR = new byte[16];
		    System.arraycopy(ClientReciveData, 32, checkSR, 0, 16);
		      
		    if( !Arrays.equals(ServerRdk, checkSR) )
		    {
		            Trace.printHex("TEKSRK_WEB", ServerRdk);
		            Trace.printHex("TEKSRK_DEC", checkSR);
		      return TKReturnCode.RCODE_MISMATCH_SESSION_KEY;
		    }
		    // CRC32 over the client random followed by the IV, held in a long as an unsigned
		    // 32-bit value.
		    Checksum checksum = new CRC32();
		    checksum.update(ClientRdk, 0, ClientRdk.length);
		    checksum.update(iVector, 0, iVector.length);
		    transactionID = checksum.getValue();
		  }
	     
		 //3. Server RDK + Client RDK 결합
		 System.arraycopy (ServerRdk, 0, SrdCrd, 0, 16);
		 // The hash input is 32 bytes, server random first and then client random; reversing the
		 // order gives a different key.
		 System.arraycopy (ClientRdk, 0, SrdCrd, 16, 16);

		 //4. KSSha2 해시를 128회 반복 수행
		 byte[] hashSHA2Encode = new byte[32];
		 KSSha2 sha2 = new KSSha2();
		 sha2.digestOut(hashSHA2Encode, SrdCrd);

		 // The first digest plus these 127 make 128 rounds, each hashing the previous 32-byte
		 // output.
		 for(int iLoopCount = 0; iLoopCount < 127; iLoopCount++)
		 {
		  sha2.digestOut(hashSHA2Encode, hashSHA2Encode);
		 }
		 //5. 해시 결과를 세션키로 저장
		 System.arraycopy (hashSHA2Encode, 0, seedKey16_32, 0, 32);

		return TKReturnCode.RCODE_SUCCESS;
	}
	
	public void setDebug(boolean flag)
	{
		setDebugMode(flag);
	}
	
	public void setDebug()
	{
		setDebugMode(true);
	}
	
	/**
	 * Reflects the last TouchEnKeyDecrypt; the key setup methods return their codes instead of
	 * storing them.
	 */
	public int getReturnCode()
	{
		return errorInfo.getReturnCode();
	}

	public boolean isFailed()
	{
		return errorInfo.isFailed();
	}

	public boolean isSucceeded()
	{
		return errorInfo.isSucceeded();
	}
	
	
	public boolean setPublicKey(String pubCertPath) throws KSException
	{
		if ( rsa == null )
		{
			rsa = new TouchEn_RSA();
		}

		return rsa.setPublicKey(pubCertPath);
	}
	
	public boolean setPrivateKey(String privCertPath) throws KSException
	{		
		if ( rsa == null )
		{
			rsa = new TouchEn_RSA();
		}
		
		// Loads only when no key is held and otherwise returns true without reading privCertPath.
		// Uses the same 1023 split as CreateTransactionKey, but with a null password.
		if (rsa.getPrivateKey() == null )
		{
		    if (privCertPath.length() < 1023 ) 
		    {
	            return rsa.setPrivateKey(privCertPath, null);
		    }
		    else
		    {
		        String hashKey = privCertPath.substring(102, 120);
		        return rsa.setPrivateKeyPem(privCertPath, null, hashKey);
		    }
		}
		
		return true;
	}

	public boolean setPrivateKey(String privCertPath, String strPwd) throws KSException
	{
		if ( rsa == null )
		{
			rsa = new TouchEn_RSA();
		}
		
		// Same rule as the one-argument form, but with the caller's password.
		if (rsa.getPrivateKey() == null )
		{
		    if (privCertPath.length() < 1023 ) 
            {
		        return rsa.setPrivateKey(privCertPath, strPwd);
            }
            else
            {
                String hashKey = privCertPath.substring(102, 120);
                return rsa.setPrivateKeyPem(privCertPath, strPwd, hashKey);
            }
		}
		
		return true;
	}

	public byte[] RSAOAEPEncrypt(byte[] plain) throws KSException
	{
		if ( rsa == null )
		{
			rsa = new TouchEn_RSA();
		}

		return rsa.RSAOAEPEncrypt( plain );
	}	
	
	public byte[] RSAOAEPDecrypt( byte[] cipher ) throws KSException
	{
		if ( rsa == null )
		{
			rsa = new TouchEn_RSA();
		}

		return rsa.RSAOAEPDecrypt( cipher );
	}

	/**
	 * Takes 16 bytes from the shared KSRand and converts them with byteArrayToHexString; E2ECrypto
	 * stores this string as the session random.
	 */
	public static String CreateRandomString()
	{
		byte[] baSVR = random.getRandByte( 16 );		
		String strSVR = HexByteArrayUtil.byteArrayToHexString(baSVR);		
		Trace.printString("CreateServerRandom",strSVR);
		return strSVR;
	}	
}
