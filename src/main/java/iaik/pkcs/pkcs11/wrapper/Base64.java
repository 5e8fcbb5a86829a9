/*
 * Encodes with the JDK's basic Base64 encoder, so the output is padded.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * Base64 text on one line, with no line breaks.
 */
public class Base64{
	public static String encode(byte[] data){
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
