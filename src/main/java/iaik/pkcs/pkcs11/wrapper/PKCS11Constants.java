/*
 * Copies the PKCS#11 object classes, attribute types, session flags, user type, AES mechanisms and
 * return codes from the xipki constants class into plain long fields. Code in this package can
 * then use them without the long qualified name.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * The PKCS#11 constants that SGKMSCryptoki uses, with the standard values that
 * org.xipki.pkcs11.wrapper.PKCS11Constants holds.
 */
public class PKCS11Constants{
	/**
	 * These are object class values, as carried in a CKA_CLASS attribute.
	 */
	public static final long CKO_DATA = org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_DATA;
	public static final long CKO_CERTIFICATE = org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
	public static final long CKO_PUBLIC_KEY = org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;
	public static final long CKO_PRIVATE_KEY = org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
	public static final long CKO_SECRET_KEY = org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_SECRET_KEY;
	/**
	 * In PKCS#11, CKA_APPLICATION describes the application that manages a data object, and
	 * CKA_VALUE_LEN gives a secret key's length in bytes.
	 */
	public static final long CKA_CLASS = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
	public static final long CKA_LABEL = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
	public static final long CKA_APPLICATION = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_APPLICATION;
	public static final long CKA_VALUE = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
	public static final long CKA_VALUE_LEN = org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_VALUE_LEN;
	/**
	 * PKCS#11 requires CKF_SERIAL_SESSION whenever a session is opened, and a session needs
	 * CKF_RW_SESSION to create or destroy token objects.
	 */
	public static final long CKF_RW_SESSION = org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
	public static final long CKF_SERIAL_SESSION = org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;
	/**
	 * CKU_USER logs in as the normal user rather than the security officer.
	 */
	public static final long CKU_USER = org.xipki.pkcs11.wrapper.PKCS11Constants.CKU_USER;
	/**
	 * These mechanisms generate an AES key and run AES in CBC mode with PKCS padding.
	 */
	public static final long CKM_AES_KEY_GEN = org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_AES_KEY_GEN;
	public static final long CKM_AES_CBC_PAD = org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_AES_CBC_PAD;
	/**
	 * CKR_KEY_HANDLE_INVALID is the code the tests expect for an unknown label or application.
	 */
	public static final long CKR_DEVICE_ERROR = org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_DEVICE_ERROR;
	public static final long CKR_KEY_HANDLE_INVALID = org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_KEY_HANDLE_INVALID;
	/**
	 * C_Initialize returns CKR_CRYPTOKI_ALREADY_INITIALIZED when the module is already initialized
	 * in the process.
	 */
	public static final long CKR_CRYPTOKI_NOT_INITIALIZED = org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED;
	public static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED;
}
