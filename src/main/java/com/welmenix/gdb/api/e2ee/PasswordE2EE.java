/*
 * Turns a request key string and one or more passwords into URL-encoded encrypted fields for login
 * or password change. The request key is split on E2EE_DELIMITER into public key, HMAC key, alias
 * and passcode. The two key fields pass through KeyConverter into CryptoEncryptor with
 * ALGO_SHA256, and its comma-joined result is URL-encoded. Every failure, including checked ones,
 * is rethrown undeclared through sneakyThrow as a plain Exception built from the original's
 * toString.
 */
package com.welmenix.gdb.api.e2ee;

import com.lorrivel.client.core.CryptoEncryptor;

import java.net.URLEncoder;

public class PasswordE2EE {
    // constant string
    public static String E2EE_DELIMITER = "~~~~~";

    private static String encryptSecret(String cctPublicKey, String cctHmacKey, String pwd, String alias) {
        String encPass;

        try {
        	// encryptSingle returns null rather than throwing when encryption fails, so encPass
        	// can be null, and the later URLEncoder.encode call then throws NullPointerException.
        	encPass = new CryptoEncryptor().encryptSingle(CryptoEncryptor.ALGO_SHA256, alias, pwd, KeyConverter.convert(cctPublicKey), KeyConverter.convert(cctHmacKey));
        } catch (Exception e) {
        	// Only the original's class name and message survive in the new Exception; its stack
        	// trace and cause are dropped.
        	throw sneakyThrow(new Exception(e.toString()));
        }

        return encPass;
    }

    private static String encryptNewSecret(String cctPublicKey, String cctHmacKey, String pwd, String newPwd, String alias) {
        String encString;

        try {
        	// The result is the alias, then newPwd encrypted alone, then pwd and newPwd encrypted
        	// together, all comma-separated.
        	encString = new CryptoEncryptor().encryptDual(CryptoEncryptor.ALGO_SHA256, alias, pwd, newPwd, KeyConverter.convert(cctPublicKey), KeyConverter.convert(cctHmacKey));
        } catch (Exception e) {
        	throw sneakyThrow(new Exception(e.toString()));
        }

        return encString;
    }

    /** To encrypt password for authenticate. Just put the "e2eeReqKey" & "password" into parameters.
     *	encryption result has two elements, first one is "encPassword", second one is "e2eeRequest".
    */
    public static String[] encryptPassword(String e2eeReqKey, String password) {
        try {
        	String encPassword = "";
        	String e2eeRequest = "";

	        // split drops trailing empty fields, so a key with an empty passcode yields three
	        // elements; fewer than four makes an index read below throw
	        // ArrayIndexOutOfBoundsException. Example: K~~~~~H~~~~~A~~~~~P splits into K, H, A and
	        // P.
	        String [] e2eeArr = splitFields(e2eeReqKey);

	        String cctPublicKey = e2eeArr[0];
	        String cctHmacKey = e2eeArr[1];
	        String alias = e2eeArr[2];

	        encPassword = encryptSecret(cctPublicKey, cctHmacKey, password, alias);
	        encPassword = urlEncode(encPassword);

	        String passcode = e2eeArr[3];
	        // With alias A and passcode P this is A~~~~~P, and URLEncoder turns each tilde into
	        // %7E, giving A%7E%7E%7E%7E%7EP.
	        e2eeRequest = alias+E2EE_DELIMITER+passcode;
	        e2eeRequest = urlEncode(e2eeRequest);

	        return new String[] {encPassword, e2eeRequest};

        } catch (Exception e) {
        	throw sneakyThrow(new Exception(e.toString()));
        }
    }

    /** To encrypt password for changing password. Just put the "e2eeReqKey" & "newE2eeReqKey" & "password" & "newPassword" & "confirmPassword" into parameters.
     *	encryption result has three elements, first one is "encNewPassword", second one is "encConfirmPassword", third one is "newE2eeRequest".
    */
    public static String[] encryptChangePassword(String e2eeReqKey, String newE2eeReqKey, String password, String newPassword, String confirmPassword) {        
        try {
        	String encNewPwd = "";
	        String encCfrmPwd = "";
	        String newE2eeReq = "";

	        // Both new passwords must be non-null, non-empty and equal before any key is parsed;
	        // the current password is not checked.
	        if (null == newPassword || newPassword.length() < 1 || null == confirmPassword || confirmPassword.length() < 1) {
	        	throw new Exception("\"New Password\" and \"Confirm New Password\" should be both enter.");
	        }

	        if (!newPassword.equals(confirmPassword)) {
	            throw new Exception("\"New Password\" does not match with \"Confirm New Password\".");
	        }

	        // new e2ee
	        String [] newE2eeArr = splitFields(newE2eeReqKey);
	        String newCctPublicKey = newE2eeArr[0];
	        String newCctHmacKey = newE2eeArr[1];
	        String newAlias = newE2eeArr[2];

	        // encNewPwd encrypted with the NEW e2ee key
	        encNewPwd = encryptNewSecret(newCctPublicKey, newCctHmacKey, password, newPassword, newAlias);
	        encNewPwd = urlEncode(encNewPwd);

	        // old e2ee
	        String [] e2eeArr = splitFields(e2eeReqKey);
	        // Only the alias is read from the old key, so it needs at least three fields; its key
	        // fields are not used.
	        String oldAlias = e2eeArr[2];

	        encCfrmPwd = encryptSecret(newCctPublicKey, newCctHmacKey, confirmPassword, oldAlias);
	        encCfrmPwd = urlEncode(encCfrmPwd);                   // encCfrmPwd encrypted with the new e2ee key under the old alias

	        String newPasscode = newE2eeArr[3];
	        newE2eeReq = newAlias+E2EE_DELIMITER+newPasscode;
	        newE2eeReq = urlEncode(newE2eeReq);

	        return new String[] {encNewPwd, encCfrmPwd, newE2eeReq};
        } catch (Exception  e) {
        	throw sneakyThrow(new Exception(e.toString()));
        }
    }

    private static String[] splitFields(String data) {
    	try {
    		return data.split(E2EE_DELIMITER);
    	} catch (Exception e) {
    		throw sneakyThrow(new Exception(e.toString()));
    	}
    }

    private static String urlEncode(String data) {
    	try {
    		return URLEncoder.encode(data, "UTF-8");
    	} catch (Exception e) {
    		throw sneakyThrow(new Exception(e.toString()));
    	}
    }

    /**
     * Two arguments run encryptPassword, five run encryptChangePassword; every input, passwords
     * included, is printed before the results.
     */
    public static void main(String[] args) {
        System.out.println("========================E2EE=========================");

        if (args.length == 2) {
            //========================para===========================
            System.out.println("para1==>e2eeReqKey:");
            System.out.println(args[0]);

            System.out.println("para2==>password:");
            System.out.println(args[1]);

            String[] resultArr1 = encryptPassword(args[0], args[1]);

            System.out.println("========================E2EE result=========================");
            System.out.println("encPassword:");
            System.out.println(resultArr1[0]);

            System.out.println("e2eeReq:");
            System.out.println(resultArr1[1]);
        } else if (args.length == 5) {
             //========================para===========================
            System.out.println("para1==>e2eeReqKey:");
            System.out.println(args[0]);

            System.out.println("para2==>newE2eeReqKey:");
            System.out.println(args[1]);

            System.out.println("para3==>password:");
            System.out.println(args[2]);

            System.out.println("para4==>newPassword:");
            System.out.println(args[3]);

            System.out.println("para5==>confirmPassword:");
            System.out.println(args[4]);

            String[] resultArr2 = encryptChangePassword(args[0], args[1], args[2], args[3], args[4]);

            System.out.println("========================E2EE result=========================");
            System.out.println("encNewPassword:");
            System.out.println(resultArr2[0]);

            System.out.println("encConfirmPassword:");
            System.out.println(resultArr2[1]);

            System.out.println("newE2eeReq:");
            System.out.println(resultArr2[2]);
        } else {
            System.out.println("Please enter 2 or 5 parameters");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // Throwable is thrown unchanged; callers write throw sneakyThrow(...) so the compiler
        // treats the statement as ending the method.
        throw (T) thrown;
    }

}
