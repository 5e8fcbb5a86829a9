/*
 * Exercises SGKMSCryptoki against a module whose path, PIN and store folder come from the sgkms.*
 * system properties. Most tests open their own instance through login, which constructs with the
 * module path and then logs in. Reads are compared with the store's files, where 1#server holds
 * the certificate, 2#server the public key and 3#server the private key. Failures are checked by
 * their PKCS11Exception error code through assertCode.
 */
package iaik.pkcs.pkcs11.wrapper;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assume;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Runs every job of SGKMSCryptoki against the stand-in module of stubs/, whose path, store folder and
 * PIN the build passes in as system properties.
 */
public class SGKMSCryptokiTest{
	/**
	 * An unset property gives null here, and new SGKMSCryptoki(null) falls back to the default
	 * module path.
	 */
	private static final String MODULE = System.getProperty("sgkms.module");
	private static final String PIN = System.getProperty("sgkms.pin");
	private static final byte[] DATA = "data object bytes".getBytes();

	private static SGKMSCryptoki login() throws Exception{
		SGKMSCryptoki c = new SGKMSCryptoki(MODULE);
		c.SGKMS_Login(PIN);
		return c;
	}

	/**
	 * Reads the raw bytes kept for an object in the sgkms.store folder, named by a file name such
	 * as 1#server.
	 */
	private static byte[] stored(String name) throws IOException{
		return Files.readAllBytes(Paths.get(System.getProperty("sgkms.store"), name));
	}

	/**
	 * Passes only when the call throws a PKCS11Exception carrying exactly this code; any other
	 * exception, or no throw, fails.
	 */
	private static void assertCode(long code, ThrowingRunnable call){
		assertEquals(code, assertThrows(PKCS11Exception.class, call).getErrorCode());
	}

	/**
	 * Checks the DER, Base64 and PEM reads of one object against its stored bytes. The PEM must
	 * have BEGIN and END lines for the type, each ending in a newline, and body lines of at most
	 * 64 characters.
	 */
	private static void assertReads(byte[] der, byte[] derRead, String b64, String pem, String type){
		assertArrayEquals(der, derRead);
		assertArrayEquals(der, java.util.Base64.getDecoder().decode(b64));
		String begin = "-----BEGIN " + type + "-----\n", end = "-----END " + type + "-----\n";
		assertTrue(pem, pem.startsWith(begin) && pem.endsWith(end));
		String body = pem.substring(begin.length(), pem.length() - end.length());
		// split drops the empty string after the body's final newline, so only real lines are
		// checked.
		for(String line : body.split("\n")){
			assertTrue(line, line.length() <= 64);
		}
		// The MIME decoder skips the newlines between body lines, which the basic decoder rejects.
		assertArrayEquals(der, java.util.Base64.getMimeDecoder().decode(body));
	}

	@Test
	public void connectsToGivenOrDefaultModulePath() throws Exception{
		// An instance that has not logged in reports -1 as its session handle.
		assertEquals(-1, new SGKMSCryptoki(MODULE).SGKMS_GetSessionHandle());

		// The missing file sits beside the module, and the IOException message must name its path.
		String missing = new File(MODULE).getParent() + "/no-such-module.so";
		assertTrue(assertThrows(IOException.class, () -> new SGKMSCryptoki(missing)).getMessage().contains(missing));

		// The path follows the JVM data model, giving /opt/penta/kms/lib/64/libsgkms_cryptoki.so
		// on a 64-bit JVM.
		String defaultPath = "/opt/penta/kms/lib/" + System.getProperty("sun.arch.data.model") + "/libsgkms_cryptoki.so";
		// Skips the rest when a module is installed there, because the constructors would then
		// load it instead of throwing.
		Assume.assumeFalse(new File(defaultPath).exists());
		assertTrue(assertThrows(IOException.class, () -> new SGKMSCryptoki()).getMessage().contains(defaultPath));
		assertTrue(assertThrows(IOException.class, () -> new SGKMSCryptoki(null)).getMessage().contains(defaultPath));
	}

	@Test
	public void logsInOnceAndBesideAnotherUser() throws Exception{
		SGKMSCryptoki c = login();
		long session = c.SGKMS_GetSessionHandle();
		assertTrue(session > 0);
		// A second login on the same instance keeps its existing session rather than opening
		// another.
		c.SGKMS_Login(PIN);
		assertEquals(session, c.SGKMS_GetSessionHandle());
		// The module is already initialized by c.
		SGKMSCryptoki other = login();
		assertNotEquals(session, other.SGKMS_GetSessionHandle());
	}

	@Test
	public void wrongPinFailsAndALaterLoginWorks() throws Exception{
		SGKMSCryptoki c = new SGKMSCryptoki(MODULE);
		// A failed login leaves the instance usable, so the next login with the right PIN can read
		// the certificate.
		assertCode(org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_PIN_INCORRECT, () -> c.SGKMS_Login("wrong" + PIN));
		c.SGKMS_Login(PIN);
		assertArrayEquals(stored("1#server"), c.SGKMS_GetCertificateDER("server"));
	}

	@Test
	public void closesWithOrWithoutLogin() throws Exception{
		// Closing an instance that never logged in must not throw.
		new SGKMSCryptoki(MODULE).SGKMS_Close();
		SGKMSCryptoki c = login();
		// Reading the private key before closing makes the instance cache a wrapping key handle.
		c.SGKMS_GetPrivateKeyDER("server");
		c.SGKMS_Close();
		// Close resets the handle to -1, and the next login opens a new session with a positive
		// handle.
		assertEquals(-1, c.SGKMS_GetSessionHandle());
		c.SGKMS_Login(PIN);
		assertTrue(c.SGKMS_GetSessionHandle() > 0);
		// The wrapping key went with the closed session, so its cached handle must not be used.
		assertArrayEquals(stored("3#server"), c.SGKMS_GetPrivateKeyDER("server"));
		c.SGKMS_Close();
	}

	@Test
	public void readsCertificate() throws Exception{
		SGKMSCryptoki c = login();
		assertReads(stored("1#server"), c.SGKMS_GetCertificateDER("server"), c.SGKMS_GetCertificateB64("server"),
				c.SGKMS_GetCertificatePEM("server"), "CERTIFICATE");
	}

	@Test
	public void readsPublicKey() throws Exception{
		SGKMSCryptoki c = login();
		assertReads(stored("2#server"), c.SGKMS_GetPublicKeyDER("server"), c.SGKMS_GetPublicKeyB64("server"),
				c.SGKMS_GetPublicKeyPEM("server"), "RSA PUBLIC KEY");
	}

	@Test
	public void readsPrivateKeyByWrappingAndDecrypting() throws Exception{
		SGKMSCryptoki c = login();
		assertReads(stored("3#server"), c.SGKMS_GetPrivateKeyDER("server"), c.SGKMS_GetPrivateKeyB64("server"),
				c.SGKMS_GetPrivateKeyPEM("server"), "RSA PRIVATE KEY");
		// A fresh instance finds the wrapping key on the token.
		assertArrayEquals(stored("3#server"), login().SGKMS_GetPrivateKeyDER("server"));
	}

	@Test
	public void readsWaitWhileAnotherCallHoldsTheInstance() throws Exception{
		SGKMSCryptoki c = login();
		// Stores the object that the byte read needs; locked-2 is created by the set call and
		// later removed by the destroy call, so their order matters.
		c.SGKMS_SetObjectData("locked", null, DATA);
		ThrowingRunnable[] calls = {() -> c.SGKMS_GetCertificatePEM("server"), () -> c.SGKMS_GetPublicKeyDER("server"),
				() -> c.SGKMS_GetPrivateKeyB64("server"), () -> c.SGKMS_GetObjectDataByte("locked"),
				() -> c.SGKMS_SetObjectData("locked-2", null, DATA), () -> c.SGKMS_DestoryObjectData("locked-2")};
		for(ThrowingRunnable call : calls){
			Thread t = new Thread(() -> {
				try{
					call.run();
				}catch(Throwable e){
					throw new RuntimeException(e);
				}
			});
			// While this thread holds the instance's monitor, each call must still be running
			// after 200 ms, which shows it waits on that monitor. The join after the block lets
			// the call finish before the next one starts.
			synchronized(c){
				t.start();
				t.join(200);
				assertTrue(t.isAlive());
			}
			t.join();
		}
	}

	@Test
	public void storesDataObjects() throws Exception{
		SGKMSCryptoki c = login();
		// Here 0 means the store succeeded, and the fresh instance's reads show the objects live
		// on the token rather than in one instance.
		assertEquals(0, c.SGKMS_SetObjectData("stored-app", "app", DATA));
		assertEquals(0, c.SGKMS_SetObjectData("stored-plain", null, DATA));
		SGKMSCryptoki fresh = login();
		assertArrayEquals(DATA, fresh.SGKMS_GetObjectDataByte("stored-app", "app"));
		assertArrayEquals(DATA, fresh.SGKMS_GetObjectDataByte("stored-plain"));
	}

	@Test
	public void readsDataObjects() throws Exception{
		SGKMSCryptoki c = login();
		c.SGKMS_SetObjectData("read-app", "app", DATA);
		c.SGKMS_SetObjectData("read-plain", null, DATA);
		assertArrayEquals(DATA, java.util.Base64.getDecoder().decode(c.SGKMS_GetObjectDataB64("read-app", "app")));
		assertArrayEquals(DATA, c.SGKMS_GetObjectDataByte("read-app", "app"));
		assertArrayEquals(DATA, java.util.Base64.getDecoder().decode(c.SGKMS_GetObjectDataB64("read-plain")));
		assertArrayEquals(DATA, c.SGKMS_GetObjectDataByte("read-plain"));
	}

	@Test
	public void destroysDataObjectsOnce() throws Exception{
		SGKMSCryptoki c = login();
		c.SGKMS_SetObjectData("destroy-app", "app", DATA);
		c.SGKMS_SetObjectData("destroy-plain", null, DATA);
		// A wrong application matches nothing and returns -1 without removing the object, and a
		// second destroy of the same object also returns -1.
		assertEquals(-1, c.SGKMS_DestoryObjectData("destroy-app", "other"));
		assertEquals(0, c.SGKMS_DestoryObjectData("destroy-app", "app"));
		assertEquals(-1, c.SGKMS_DestoryObjectData("destroy-app", "app"));
		assertEquals(0, c.SGKMS_DestoryObjectData("destroy-plain"));
		assertEquals(-1, c.SGKMS_DestoryObjectData("destroy-plain"));
		// Reading a destroyed label throws with CKR_KEY_HANDLE_INVALID rather than returning empty
		// data.
		assertCode(PKCS11Constants.CKR_KEY_HANDLE_INVALID, () -> c.SGKMS_GetObjectDataByte("destroy-plain"));
	}

	@Test
	public void unknownLabelsAndApplicationsFail() throws Exception{
		SGKMSCryptoki c = login();
		long invalid = PKCS11Constants.CKR_KEY_HANDLE_INVALID;
		assertCode(invalid, () -> c.SGKMS_GetCertificateDER("missing"));
		assertCode(invalid, () -> c.SGKMS_GetPublicKeyPEM("missing"));
		assertCode(invalid, () -> c.SGKMS_GetPrivateKeyB64("missing"));
		assertCode(invalid, () -> c.SGKMS_GetObjectDataB64("missing"));
		c.SGKMS_SetObjectData("other-app", "app", DATA);
		// An object stored under one application is not found under a different application name.
		assertCode(invalid, () -> login().SGKMS_GetObjectDataByte("other-app", "other"));
	}
}
