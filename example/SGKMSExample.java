/*
 * Logs in to the key store with the given PIN and prints, as PEM, the certificate, public key and
 * private key stored under the label. It then stores two data objects, one under an application
 * name and one without, reads each back as Base64 and as bytes, and destroys both. The finally
 * block closes the instance even when a read throws.
 */
import iaik.pkcs.pkcs11.wrapper.SGKMSCryptoki;

/**
 * A caller of SGKMSCryptoki: java SGKMSExample.java <pin> <label> [module path]. With no module path
 * the default module under /opt/penta/kms/lib/ is opened.
 */
public class SGKMSExample{
	public static void main(String[] args) throws Exception{
		String pin = args[0], label = args[1];
		SGKMSCryptoki kms = (args.length > 2) ? new SGKMSCryptoki(args[2]) : new SGKMSCryptoki();
		kms.SGKMS_Login(pin);
		try{
			System.out.print(kms.SGKMS_GetCertificatePEM(label));
			System.out.print(kms.SGKMS_GetPublicKeyPEM(label));
			System.out.print(kms.SGKMS_GetPrivateKeyPEM(label));

			kms.SGKMS_SetObjectData(label + "-app", "example", "stored with an application name".getBytes());
			kms.SGKMS_SetObjectData(label + "-plain", null, "stored without one".getBytes());
			System.out.println("Base64 with application: " + kms.SGKMS_GetObjectDataB64(label + "-app", "example"));
			System.out.println("bytes with application: " + new String(kms.SGKMS_GetObjectDataByte(label + "-app", "example")));
			System.out.println("Base64 without: " + kms.SGKMS_GetObjectDataB64(label + "-plain"));
			System.out.println("bytes without: " + new String(kms.SGKMS_GetObjectDataByte(label + "-plain")));
			// Each destroy prints its returned status, which is 0 when an object was removed and
			// -1 when none matched.
			System.out.println("destroy with application: " + kms.SGKMS_DestoryObjectData(label + "-app", "example"));
			System.out.println("destroy without: " + kms.SGKMS_DestoryObjectData(label + "-plain"));
		}finally{
			kms.SGKMS_Close();
		}
	}
}
