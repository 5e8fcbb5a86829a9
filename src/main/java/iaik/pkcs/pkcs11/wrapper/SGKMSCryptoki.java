/*
 * Wraps a loaded PKCS#11 module behind one session so callers can fetch certificates and public
 * and private keys by label, and can store, read and delete data objects. SGKMS_Login must run
 * first: it initializes the module, opens a read-write session on slot 1 and logs the user in, and
 * every later lookup uses that session handle. Each label lookup checks typeLabelNKey, then runs a
 * find over class and label and caches the first handle it gets. A miss yields -1, which getValue
 * turns into CKR_KEY_HANDLE_INVALID. Private keys are read by wrapping them under an AES key
 * labelled TEMP_WRAPPING and decrypting the wrapped bytes. SGKMS_Close logs out, closes the
 * session, clears the cache and finalizes the module.
 */
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

public class SGKMSCryptoki{
	//*****************************************************************************************************************
	//	
	//		SGKMS Cryptoki Class
	//
	//*****************************************************************************************************************

	private PKCS11 p11 = null;
	private boolean initalized = false;
	/**
	 * Session handle from C_OpenSession; -1 means no session is open, and both SGKMS_Login and
	 * SGKMS_Close test for it.
	 */
	private long session = -1;
	/**
	 * Set after a successful C_Login so that repeated SGKMS_Login calls do not log in again.
	 */
	private boolean logined = false;
	/**
	 * Class constants held as Objects so they can go straight into a CKA_CLASS pValue and also
	 * prefix cache keys.
	 */
	private final Object certObj = PKCS11Constants.CKO_CERTIFICATE;
	private final Object pubKeyObj = PKCS11Constants.CKO_PUBLIC_KEY;
	private final Object priKeyObj = PKCS11Constants.CKO_PRIVATE_KEY;
	private final Object secKeyObj = PKCS11Constants.CKO_SECRET_KEY;
	private final Object dataObj = PKCS11Constants.CKO_DATA;
	private final String wrappingKeyLabel = "TEMP_WRAPPING";
	private final String libSgkmsPath = "/opt/penta/kms/lib/";
	private final String libSgkmsName = "libsgkms_cryptoki.so";
	
	private enum KEY_TYPE {
		SGKMS_CERTIFICATE,
		SGKMS_PUBLIC,
		SGKMS_PRIVATE,
		SGKMS_SECRET
	}
	/**
	 * Handle cache keyed as "<class>#<label>"; handles belong to the current session, so
	 * SGKMS_Close clears it.
	 */
	private HashMap<String,Long> typeLabelNKey = new HashMap<String,Long>();
	
	/**
	 * A null path falls back to the same default library path the no-argument constructor builds.
	 */
	public SGKMSCryptoki(String filePath) throws IOException{
		if(filePath != null){
			p11 = PKCS11Connector.connectToPKCS11Module(filePath);
		}else{
			p11 = PKCS11Connector.connectToPKCS11Module(libSgkmsPath+System.getProperty("sun.arch.data.model")+"/"+libSgkmsName);
		}
	}
	
	public SGKMSCryptoki() throws IOException {
		// The JVM's data model ("32" or "64") picks the subdirectory, e.g.
		// /opt/penta/kms/lib/64/libsgkms_cryptoki.so on a 64-bit JVM.
		p11 = PKCS11Connector.connectToPKCS11Module(libSgkmsPath+System.getProperty("sun.arch.data.model")+"/"+libSgkmsName);

	}
	
	/**
	 * Returns null on a miss, which callers use to tell "not cached" from a cached handle.
	 */
	private Long findKey(String label, Object objectType){
		return typeLabelNKey.get(objectType+"#"+label);
	}
	/**
	 * Not synchronized; it returns -1 before login and after close.
	 */
	public final long SGKMS_GetSessionHandle(){
		return session;		
	}
	
	/**
	 * Wraps a Base64 body in PEM header and footer lines chosen by key type.
	 */
	private final String convertToBase64PEMString(String b64Cert, KEY_TYPE kt) {
		StringWriter sw = new StringWriter();
		String defStr = null;
		
		switch(kt){
			case SGKMS_CERTIFICATE:
				defStr = "CERTIFICATE";
				break;
			case SGKMS_PUBLIC:
				defStr = "RSA PUBLIC KEY";
				break;
			case SGKMS_PRIVATE:
				defStr = "RSA PRIVATE KEY";
				break;
			case SGKMS_SECRET:
				// Secret keys have no PEM form here, so the method returns null without writing
				// anything.
				return null;	
		}
		
		sw.write("-----BEGIN "+defStr+"-----\n");
		// Inserts a newline after every full 64-character run; a 130-character body becomes lines
		// of 64, 64 and 2 characters.
		sw.write(b64Cert.replaceAll("(.{64})", "$1\n"));	
		sw.write("\n-----END "+defStr+"-----\n");

		return sw.toString();
	}
	
	private final byte[] getValue(long obj) throws PKCS11Exception{
		// Finders return -1 for an unknown label, so a missing object surfaces here as
		// CKR_KEY_HANDLE_INVALID rather than as a token call.
		if(obj < 0){
			throw new PKCS11Exception(PKCS11Constants.CKR_KEY_HANDLE_INVALID);			
		}
		
		CK_ATTRIBUTE[] ptt = new CK_ATTRIBUTE[1];
		ptt[0] = new CK_ATTRIBUTE();
		ptt[0].type = PKCS11Constants.CKA_VALUE;
		// The token fills pValue of the single CKA_VALUE attribute, which is then read back as raw
		// bytes.
		p11.C_GetAttributeValue(session, obj, ptt, false);
		
		return (byte[]) ptt[0].pValue;	
	}
	
	private final String getB64EncodedValue(long obj) throws PKCS11Exception {
		return Base64.encode(getValue(obj));	
	}	
	
	private final long getCertificate(String label) throws PKCS11Exception{
		// A cached handle skips the token search entirely.
		Long hObj = findKey(label, certObj);
		if(hObj != null){
			return hObj;
		}
		
		CK_ATTRIBUTE[] pt = new CK_ATTRIBUTE[2];
		pt[0] = new CK_ATTRIBUTE();
		pt[0].type = PKCS11Constants.CKA_CLASS;
		pt[0].pValue = certObj;
		pt[1] = new CK_ATTRIBUTE();
		pt[1].type = PKCS11Constants.CKA_LABEL;
		pt[1].pValue = label.toCharArray();

		p11.C_FindObjectsInit(session, pt, false);
		// At most one handle is requested, so if several certificates share a label only the first
		// one the token returns is used.
		long[] objs = p11.C_FindObjects(session, 1);
		// The find operation is ended before the result is checked, so the session can start
		// another search afterwards.
		p11.C_FindObjectsFinal(session);
		
		// Misses are not cached, so the next call with the same label searches the token again.
		if(objs.length == 0){
			return -1;
		}
		
		typeLabelNKey.put(certObj+"#"+label, objs[0]);
		return objs[0];
	}
	
	public final synchronized void SGKMS_Login(String loginPw) throws PKCS11Exception {
		try {
			// Tolerates CKR_CRYPTOKI_ALREADY_INITIALIZED, so a module that is already initialized
			// is reused rather than treated as an error.
			p11.C_Initialize(null, false);
			initalized = true;
		} catch (PKCS11Exception e) {
			if(e.getErrorCode() !=PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
				throw e;
		}
		
		// An open session is kept, so calling Login again does not open a second one.
		if(session == -1){
			session = p11.C_OpenSession(1L, PKCS11Constants.CKF_RW_SESSION|PKCS11Constants.CKF_SERIAL_SESSION, null, null);
		}
		
		// Once logged in, later calls skip C_Login and ignore the password they pass.
		if(!logined){						
			// A null password is passed to the token as a null PIN.
			p11.C_Login(session, PKCS11Constants.CKU_USER, (loginPw == null) ? null : loginPw.toCharArray(), false);
			logined = true;
			
			CK_INFO inf = p11.C_GetInfo();
			
			String manufacturerID = new	String(inf.manufacturerID);		
			if(manufacturerID.equals("PENTASECURITY SYSTEM")){		
				throw new PKCS11Exception(PKCS11Constants.CKR_DEVICE_ERROR);
			}
		}	
	}
	
	public final synchronized void SGKMS_Close() throws PKCS11Exception {
		// Logout has to come before the session is closed, and finalize comes last.
		if(session != -1){
			if (logined) {
				p11.C_Logout(session);
				logined = false;
			}
			p11.C_CloseSession(session);
			session = -1;
			// Handles are not kept past the session, so the cache goes with it.
			typeLabelNKey.clear();
		}
		
		try {
			p11.C_Finalize(null);
			initalized = false;
		} catch (PKCS11Exception e) {
			// Tolerates CKR_CRYPTOKI_NOT_INITIALIZED, so calling Close when the module is not
			// initialized does not throw.
			if(e.getErrorCode() !=PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED)
				throw e;
		}
		
	}
	
	/**
	 * Returns the certificate's CKA_VALUE bytes as the token stores them.
	 */
	public final synchronized byte[] SGKMS_GetCertificateDER(String certName) throws PKCS11Exception{
		return getValue(getCertificate(certName));
	}
	
	public final synchronized String SGKMS_GetCertificateB64(String certName) throws PKCS11Exception{
		return getB64EncodedValue(getCertificate(certName));
	}
	
	public final synchronized String SGKMS_GetCertificatePEM(String certName) throws PKCS11Exception{
		// The Base64 text of the same CKA_VALUE, framed with CERTIFICATE PEM lines.
		return convertToBase64PEMString(
				getB64EncodedValue(getCertificate(certName)), KEY_TYPE.SGKMS_CERTIFICATE);
	}
	
	// Public Key
	private final long getPublicKey(String label) throws PKCS11Exception{
		
		// Same cache-then-find pattern as getCertificate, using the public key class.
		Long hObj = findKey(label, pubKeyObj);
		if(hObj != null){
			return hObj;
		}		
		
		CK_ATTRIBUTE[] pt = new CK_ATTRIBUTE[2];
		pt[0] = new CK_ATTRIBUTE();
		pt[0].type = PKCS11Constants.CKA_CLASS;
		pt[0].pValue = pubKeyObj;
		pt[1] = new CK_ATTRIBUTE();
		pt[1].type = PKCS11Constants.CKA_LABEL;
		pt[1].pValue = label.toCharArray();
		p11.C_FindObjectsInit(session, pt, false);
		long[] objs = p11.C_FindObjects(session, 1);
		p11.C_FindObjectsFinal(session);

		if(objs.length == 0){
			return -1;
		}
		
		typeLabelNKey.put(pubKeyObj+"#"+label, objs[0]);
		return objs[0];
	}
	public final synchronized byte[] SGKMS_GetPublicKeyDER(String pubName) throws PKCS11Exception{
		return getValue(getPublicKey(pubName));		
	}

	public final synchronized String SGKMS_GetPublicKeyB64(String pubName) throws PKCS11Exception{
		return getB64EncodedValue(getPublicKey(pubName));
	}	
	
	public final synchronized String SGKMS_GetPublicKeyPEM(String pubName) throws PKCS11Exception{
		// Framed with RSA PUBLIC KEY lines whatever the key's actual algorithm.
		return convertToBase64PEMString(
				getB64EncodedValue(getPublicKey(pubName)), KEY_TYPE.SGKMS_PUBLIC);
	}	
	
	// Private Key
	private final long getPrivateKey(String label) throws PKCS11Exception{

		// Same cache-then-find pattern, using the private key class.
		Long hObj = findKey(label, priKeyObj);
		if(hObj != null){
			return hObj;
		}
		CK_ATTRIBUTE[] pt = new CK_ATTRIBUTE[2];
		pt[0] = new CK_ATTRIBUTE();
		pt[0].type = PKCS11Constants.CKA_CLASS;
		pt[0].pValue = priKeyObj;
		pt[1] = new CK_ATTRIBUTE();
		pt[1].type = PKCS11Constants.CKA_LABEL;
		pt[1].pValue = label.toCharArray();
		p11.C_FindObjectsInit(session, pt, false);
		long[] objs = p11.C_FindObjects(session, 1);
		p11.C_FindObjectsFinal(session);

		if(objs.length == 0){
			return -1;
		}
		
		typeLabelNKey.put(priKeyObj+"#"+label, objs[0]);
		return objs[0];	
	}
	
	public final synchronized byte[] SGKMS_GetPrivateKeyDER(String priName) throws PKCS11Exception{
		// Private key bytes come from the wrap-and-decrypt path, not from getValue.
		return getWrapKeyValue(getPrivateKey(priName));		
	}

	public final synchronized String SGKMS_GetPrivateKeyB64(String priName) throws PKCS11Exception{
		return getB64EncodedWrapKeyValue(getPrivateKey(priName));
	}		
	public final synchronized String SGKMS_GetPrivateKeyPEM(String priName) throws PKCS11Exception{
		return convertToBase64PEMString(
				getB64EncodedWrapKeyValue(getPrivateKey(priName)), KEY_TYPE.SGKMS_PRIVATE);		
	}	

	// Get Wrapping Secret Key Handle
	private final long getWrappingKeyHandle() throws PKCS11Exception{
		// The wrapping key is looked up once per session and then served from the cache.
		Long hObj = findKey(wrappingKeyLabel, secKeyObj);
		if(hObj != null){
			return hObj;
		}
		
		CK_ATTRIBUTE[] secKeyAttributes = new CK_ATTRIBUTE[2];
		secKeyAttributes[0] = new CK_ATTRIBUTE();
		secKeyAttributes[0].type = PKCS11Constants.CKA_CLASS;
		secKeyAttributes[0].pValue = secKeyObj;
		secKeyAttributes[1] = new CK_ATTRIBUTE();
		secKeyAttributes[1].type = PKCS11Constants.CKA_LABEL;
		secKeyAttributes[1].pValue = wrappingKeyLabel.toCharArray();
		p11.C_FindObjectsInit(session, secKeyAttributes, false);
		long[] objs = p11.C_FindObjects(session, 1);
		p11.C_FindObjectsFinal(session);

		// If no key with the wrapping label exists, a new one is generated and cached under the
		// same key as a found one.
		if(objs.length == 0){
			long key = genSecretKey();
			typeLabelNKey.put(secKeyObj+"#"+wrappingKeyLabel, key);
			return key;
		}
		
		typeLabelNKey.put(secKeyObj+"#"+wrappingKeyLabel, objs[0]);		
		return objs[0];
	}
		
	// Generate AES Secret Key used for wrapping private keys
	private final long genSecretKey() throws PKCS11Exception{
		// The template holds class, label and length; the mechanism sets the key type.
		CK_ATTRIBUTE[] secTemplate = new CK_ATTRIBUTE[3];
		secTemplate[0] = new CK_ATTRIBUTE();
		secTemplate[0].type = PKCS11Constants.CKA_CLASS;
		secTemplate[0].pValue = secKeyObj;
		secTemplate[1] = new CK_ATTRIBUTE();
		secTemplate[1].type = PKCS11Constants.CKA_LABEL;
		secTemplate[1].pValue = wrappingKeyLabel.toCharArray();
		// AES key generation needs the key length: 32 bytes, a 256-bit key.
		secTemplate[2] = new CK_ATTRIBUTE();
		secTemplate[2].type = PKCS11Constants.CKA_VALUE_LEN;
		// Passed as a Long because CKA_VALUE_LEN takes a numeric value.
		secTemplate[2].pValue = 32L;

		CK_MECHANISM mechQuery = new CK_MECHANISM();
		mechQuery.mechanism = PKCS11Constants.CKM_AES_KEY_GEN;
		return p11.C_GenerateKey(session, mechQuery, secTemplate, false);
	}
	
	// Get Private Key value by wrapping it and decrypting the wrapped bytes
	private final byte[] getWrapKeyValue(long priKey) throws PKCS11Exception{
		CK_ATTRIBUTE[] pt = new CK_ATTRIBUTE[1];
		pt[0] = new CK_ATTRIBUTE();
		pt[0].type = PKCS11Constants.CKA_VALUE;
		
		// Looking up or creating the wrapping key happens before wrapping, so the first
		// private-key read in a session may create it.
		long wrappingKeyHandle = getWrappingKeyHandle();		
		
		CK_MECHANISM mechQuery = new CK_MECHANISM();
		mechQuery.mechanism = PKCS11Constants.CKM_AES_CBC_PAD;	
		// A fresh byte[16] is all zeros and serves as the CBC IV.
		mechQuery.pParameter = new byte[16];
		
		// The key is wrapped under AES-CBC-PAD with a zero 16-byte IV. Decrypting with the same key,
		// mechanism and IV then gives back the private key's plain encoding.
		byte[] ks = p11.C_WrapKey(session, mechQuery, wrappingKeyHandle, priKey, false);		
		
		// The same mechanism object, with the same IV, is reused for decryption, so wrap and
		// decrypt parameters always match.
		return decryptSecret(mechQuery, wrappingKeyHandle, ks);
	}
	
	private final String getB64EncodedWrapKeyValue(long priKey) throws PKCS11Exception{
		return Base64.encode(getWrapKeyValue(priKey));
	}

	private final byte[] decryptSecret (CK_MECHANISM mechQuery, long hKey, byte[] ks) throws PKCS11Exception{
		// Decryption needs C_DecryptInit and then a single C_Decrypt over the whole buffer; the
		// decrypt operation is set up for that one call only.
		p11.C_DecryptInit(session, mechQuery, hKey, false);
		return p11.C_Decrypt(session, ks);
	}
	
	//=================================================================================================================
	//
	//		Data Object Function
	//
	//=================================================================================================================	
	public synchronized long SGKMS_SetObjectData(String label, String application, byte[] bInput) throws PKCS11Exception {
		CK_ATTRIBUTE[] ptt = null;
		// The template has four slots when an application is given and three otherwise, and the
		// index i fills them in order.
		if (application != null)
			ptt = new CK_ATTRIBUTE[4];
		else
			ptt = new CK_ATTRIBUTE[3];
		int i = 0;

		ptt[i] = new CK_ATTRIBUTE();
		ptt[i].type = PKCS11Constants.CKA_CLASS;
		ptt[i++].pValue = dataObj;

		ptt[i] = new CK_ATTRIBUTE();
		ptt[i].type = PKCS11Constants.CKA_LABEL;
		ptt[i++].pValue = label.toCharArray();

		ptt[i] = new CK_ATTRIBUTE();
		ptt[i].type = PKCS11Constants.CKA_VALUE;
		ptt[i++].pValue = bInput;

		if (application != null) {
			ptt[i] = new CK_ATTRIBUTE();
			ptt[i].type = PKCS11Constants.CKA_APPLICATION;
			ptt[i++].pValue = application.toCharArray();
		}

		long oHandle = p11.C_CreateObject(session, ptt, false);

		// The new handle is cached under the data class and label only when the token returns a
		// positive handle.
		if (oHandle > 0) {
			typeLabelNKey.put(dataObj + "#" + label, oHandle);
		}

		return 0;
	}

	private long getObjectData(String label, String application) throws PKCS11Exception {
		// The cache key has no application part, so a cached handle for the label is returned
		// whatever application is passed.
		Long hObj = findKey(label, dataObj);

		if (hObj != null) {
			return hObj;
		}

		CK_ATTRIBUTE[] ptt = null;

		// The application, when given, narrows the token search as a third attribute.
		if (application != null)
			ptt = new CK_ATTRIBUTE[3];
		else
			ptt = new CK_ATTRIBUTE[2];

		ptt[0] = new CK_ATTRIBUTE();
		ptt[0].type = PKCS11Constants.CKA_CLASS;
		ptt[0].pValue = dataObj;

		ptt[1] = new CK_ATTRIBUTE();
		ptt[1].type = PKCS11Constants.CKA_LABEL;
		ptt[1].pValue = label.toCharArray();

		if (application != null) {
			ptt[2] = new CK_ATTRIBUTE();
			ptt[2].type = PKCS11Constants.CKA_APPLICATION;
			ptt[2].pValue = application.toCharArray();
		}

		p11.C_FindObjectsInit(this.session, ptt, false);
		long[] objs = this.p11.C_FindObjects(this.session, 1);
		p11.C_FindObjectsFinal(this.session);

		// Returns -1 for no match, which getValue later rejects.
		if (objs.length == 0) {
			return -1L;
		}

		typeLabelNKey.put(dataObj + "#" + label, objs[0]);
		return objs[0];
	}
	
	
	public synchronized String SGKMS_GetObjectDataB64(String label, String application) throws PKCS11Exception {		
		// The overloads without an application pass null, which searches by class and label only.
		return getB64EncodedValue(getObjectData(label, application));
	}
	
	public synchronized String SGKMS_GetObjectDataB64(String label) throws PKCS11Exception{
		return getB64EncodedValue(getObjectData(label, null));
	}
	
	public synchronized byte[] SGKMS_GetObjectDataByte(String label, String application) throws PKCS11Exception {
		return getValue(getObjectData(label, application));
	}
	
	public synchronized byte[] SGKMS_GetObjectDataByte(String label) throws PKCS11Exception{
		return getValue(getObjectData(label, null));
	}
	
	public synchronized long SGKMS_DestoryObjectData(String label, String application) throws PKCS11Exception {		
		// Returns -1 when no matching object exists and 0 after one is destroyed.
		return DestoryObjectData(label, application);
	}
	
	public synchronized long SGKMS_DestoryObjectData(String label) throws PKCS11Exception{
		return DestoryObjectData(label, null);
	}
	private long DestoryObjectData(String label, String application) throws PKCS11Exception {		

		// Any cached handle for the label is dropped first, so later reads search the token again.
		Long hObj = findKey(label, dataObj);

		if (hObj != null) {
			this.typeLabelNKey.remove(dataObj + "#" + label);
		}
		
		CK_ATTRIBUTE[] ptt = null;
		
		if (application != null)
			ptt = new CK_ATTRIBUTE[3];
		else
			ptt = new CK_ATTRIBUTE[2];
		
		ptt[0] = new CK_ATTRIBUTE();
		ptt[0].type = PKCS11Constants.CKA_CLASS;
		ptt[0].pValue = dataObj;
		
		ptt[1] = new CK_ATTRIBUTE();
		ptt[1].type = PKCS11Constants.CKA_LABEL;
		ptt[1].pValue = label.toCharArray();
		
		if (application != null) {
			ptt[2] = new CK_ATTRIBUTE();
			ptt[2].type = PKCS11Constants.CKA_APPLICATION;
			ptt[2].pValue = application.toCharArray();
		}
		
		// Always searches the token afresh, with the application if given, rather than trusting
		// the cached handle.
		p11.C_FindObjectsInit(this.session, ptt, false);
		long[] objs = p11.C_FindObjects(this.session, 1);
		p11.C_FindObjectsFinal(this.session);
		
		if (objs.length == 0) {
			return -1;
		}else{
			// Only the first match is destroyed; other objects with the same label and application
			// remain.
			DestoryObject(objs[0]);
		}
		
		return 0;
	}
	
	private void DestoryObject(long obj) throws PKCS11Exception{
		// Negative handles are rejected before reaching C_DestroyObject.
		if(obj < 0){
			throw new PKCS11Exception(PKCS11Constants.CKR_KEY_HANDLE_INVALID);
		}
		p11.C_DestroyObject(session, obj);
	}	
}
