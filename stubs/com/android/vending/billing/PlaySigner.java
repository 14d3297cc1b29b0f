/*
 * Part of the Google Play billing stand-ins: signs the purchase data as Play does (SHA1withRSA, Base64),
 * with one key pair for both stand-ins, and checks a signature against its public key as the portal does.
 */
package com.android.vending.billing;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class PlaySigner {

	/**
	 * The key pair is made anew in each process, unlike Play, which signs with the app's own
	 * licence key, so only verify below accepts these signatures.
	 */
	private static final KeyPair KEY_PAIR = newKeyPair();

	private PlaySigner() {
	}

	private static KeyPair newKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String sign(String data) {
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(KEY_PAIR.getPrivate());
			signer.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when signature (Base64) is Play's signature of data; false for any other or unreadable one. */
	public static boolean verify(String data, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KEY_PAIR.getPublic());
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
