package com.lorrivel.client.core;

import com.selvarel.digest.CipherSession;
import com.selvarel.digest.KeyFormatException;
import com.selvarel.digest.ParsedKey;

import java.util.Properties;

/**
 * errorCode is overwritten by every key parse and encrypt step, so it must be read right after
 * each call. encryptSingle and encryptDual return null when it is nonzero.
 */
public class CryptoEncryptor
{
	private int version = 2;							// version
	private int errorCode;									// ERROR state variable of the CryptoEncryptor

	public int getVersion() {
		return this.version;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public final static byte ALGO_SHA1		= 0x12;
	public final static byte ALGO_SHA224 	= 0x13;
	public final static byte ALGO_SHA256 	= 0x14;
	public final static byte ALGO_SHA384 	= 0x15;
	public final static byte ALGO_SHA512 	= 0x16;

	/**
	 * Check the error code for the values 10 and 11
	 * 
	 * @param errorCode
	 * @return true if the input error code is either 10 or 11
	 */
	public boolean isValidCode(int errorCode) {
		return errorCode == 10 || errorCode == 11;
	}
	
	/**
	 * Check if the error code is without any error
	 * 
	 * @param errorCode
	 * @return true if the input error code is NOT 0
	 */
	public boolean isFailure(int errorCode) {
		return errorCode != 0;
	}

	/**
	 * 
	 * @param algorithmID - the algorithm ID for the encryption session
	 * @param aliasTxt - the alias (or transaction info)
	 * @param dataTxt - the data field
	 * @param encPublicKey - the encryption public key
	 * @param hmacKey - the HMAC key
	 * 
	 * @return the alias followed by the encrypted data, comma-separated,
	 *           or null on error.
	 */
	public String encryptSingle(byte algorithmID,String aliasTxt,
			String dataTxt, String encPublicKey, String hmacKey) {
		
		String e2;
		
		Properties p=this.toProperties(algorithmID);
		
		e2=encryptPart(encPublicKey,hmacKey,dataTxt,p);
        // A nonzero code means failure, and no partial result is returned.
        if(getErrorCode()!=0){
                return null;
        }


        return aliasTxt+","+e2;
	}
	
	/**
	 * Encrypts the data alone and the pin block together with the data.
	 * 
	 * @return the alias and both encrypted parts, comma-separated, or null on error.
	 */
	public String encryptDual(byte algorithmID, String aliasTxt, String pinBlockString, 
			String dataTxt, String encPublicKey, String hmacKey) {
		String e1,e2;
						
		Properties p=this.toProperties(algorithmID);
		
		e1=encryptPart(encPublicKey,hmacKey,dataTxt,p);
        if(getErrorCode()!=0){
                return null;
        }

	    // The second part encrypts the pin block together with the data, using the same key, HMAC
	    // key and properties as the first part.
	    e2=encryptPartWithKey(encPublicKey,hmacKey,pinBlockString,dataTxt,p);
        if(getErrorCode()!=0){
                return null;
        }

		return aliasTxt+","+e1+","+e2;
    }

	/**
	 * Encrypts one field with the given key and sets errorCode.
	 * 
	 * @return the two encrypted parts joined by ':', "" on error, or null if the key is incomplete
	 */
	private String encryptPart(String encPublicKey,String hmacKey,String dataTxt,Properties p) {
		String target="";
		ParsedKey pkey= null;
		CipherSession session=null;

        pkey=parseKey(encPublicKey);
        if(pkey!=null){
            if(pkey.getExponent()==null||pkey.getModulus()==null){
    	        errorCode=CipherSession.KEY_FORMAT_ERROR;
    	        return null;
    	    }
        }
        else {
            return null;
        }
		
        session=new CipherSession(pkey.getModulus(),pkey.getExponent());

        		errorCode=session.encrypt(dataTxt,hmacKey,p);
                if(errorCode==0)
                {
                     target=session.getEncryptedKey()+":"+session.getEncryptedData();
                }
        		else {
				    target="";
                }
		
		return target;
	}
	

    /**
     * Encrypts two fields together with the given key and sets errorCode.
     * @return the two encrypted parts joined by ':', "" on error, or null if the key is incomplete
     */
    private String encryptPartWithKey(String encPublicKey,String hmacKey,String pinBlockString,String dataTxt,Properties p) {
            ParsedKey pkey= null;
            CipherSession session= null;
            String target="";

            pkey=parseKey(encPublicKey);
            if(pkey!=null){
	            if(pkey.getExponent()==null||pkey.getModulus()==null){
	    	        errorCode=CipherSession.KEY_FORMAT_ERROR;
	    	        return null;
	    	    }
            }
            else {
                return null;
            }

            session=new CipherSession(pkey.getModulus(),pkey.getExponent());
            errorCode=session.encryptWithKey(pinBlockString,dataTxt,hmacKey,p);
                    if(errorCode==0)
                    {
                         target=session.getEncryptedKey()+":"+session.getEncryptedData();
                    }
                                    else {
                            target="";
                    }

            return target;
    }

    /**
     * parses a encoded key. Returns null and sets errorCode if key format is wrong
     * @param encodedKey
     * @return ParsedKey
     */
    private ParsedKey parseKey(String encodedKey) {
            ParsedKey pk=null;
            try {
                    pk= new ParsedKey(encodedKey);
            } catch (KeyFormatException kfe) {
                    // The exception message is mapped to a numeric error code.
                    errorCode=CipherSession.toErrorCode(kfe.getMessage());
                    pk=null;
            }
            return pk;
    }
	
	/**
	 * Builds the properties holding the algorithm ID in hex.
	 */
	private Properties toProperties(byte algorithmID) {
		Properties p;
		
		p=new Properties();
		// ALGO_SHA256 (0x14) gives "14". An ID with the top bit set would give eight digits, such
		// as "ffffff80"; all the IDs defined here are below 0x80.
		p.setProperty("AlgorithmID", Integer.toHexString(algorithmID));
		
		return p;
	}
}
