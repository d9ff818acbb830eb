package com.garrovo.my2c2psdk.common;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet). Line breaks and other whitespace in the input are skipped.
 */
public final class Base64Decoder {

	public static byte[] decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
