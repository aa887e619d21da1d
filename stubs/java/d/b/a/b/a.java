/*
 * Stand-in for the unidentified end-to-end (E2EE) password encoder the app calls as
 * d.b.a.b.a#d(String, String, String) (connect/StockFormatter.encryptWithModel, used by the login and
 * TouchID activation with the values of TradeGetE2EEParams). Written from its caller: the first value
 * is the server's E2EE public key (Base64 of an X.509 RSA key), the second the server's random
 * challenge, the third the text to protect. The result is the lower-case hex of
 * RSA/ECB/PKCS1Padding(key, challenge + ":" + text), ISO-8859-1 bytes; the replacement trading
 * server (stubs.atp.AtpServer) decrypts it with its private key and checks the challenge.
 */
package d.b.a.b;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class a {

	public String d(String publicKey, String challenge, String text) throws Exception {
		byte[] encoded = Base64.getDecoder().decode(publicKey.replaceAll("\\s", ""));
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] sealed = cipher.doFinal((challenge + ":" + text).getBytes(StandardCharsets.ISO_8859_1));
		StringBuilder hex = new StringBuilder(sealed.length * 2);
		for (byte b : sealed)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
