/*
 * Both directions use java.util.Base64. The MIME decoder is what makes decoding tolerant of line
 * breaks and stray characters.
 */
package com.valrotia.android.stock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The Base64 of every request frame, key and form field: the standard alphabet, written without
 * line breaks; reading skips line breaks and other characters outside the alphabet.
 */
public class ByteCodec
{
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Text that is not Base64 fails with an IOException.
	 */
	public static byte[] decode(String text) throws IOException
	{
		try
		{
			return java.util.Base64.getMimeDecoder().decode(text);
		}
		catch (IllegalArgumentException e)
		{
			// Malformed input comes out as an IOException that carries only the original message.
			throw new IOException(e.getMessage());
		}
	}

	public static byte[] decode(byte[] text) throws IOException
	{
		// ISO-8859-1 maps each byte to one char of the same value, so no byte changes before
		// decoding.
		return decode(new String(text, StandardCharsets.ISO_8859_1));
	}
}
