/*
 * Loads the PKCS#11 module found at a file path through xipki's PKCS11Module and returns the
 * PKCS11 object that the loaded module exposes.
 */
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

import org.xipki.pkcs11.wrapper.PKCS11Module;

/**
 * Opens a PKCS#11 module through the JNI wrapper of ipkcs11wrapper.
 */
public class PKCS11Connector{
	/**
	 * Throws an IOException naming the path when no module can be loaded from it.
	 */
	public static PKCS11 connectToPKCS11Module(String pkcs11ModulePath) throws IOException{
		return PKCS11Module.getInstance(pkcs11ModulePath).getPKCS11Module();
	}
}
