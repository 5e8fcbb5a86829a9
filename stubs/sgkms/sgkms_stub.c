/*
 * Stand-in for the key management server's PKCS#11 module (libsgkms_cryptoki.so), which can't be had
 * here. It is no server: one slot (id 1) whose objects live in this process's memory.
 *
 * At the first C_Initialize it loads the folder named by SGKMS_STUB_STORE, one object a file: the
 * file's name is "<class>#<label>" (for example "1#server" for the certificate labelled server) and
 * its bytes are the object's CKA_VALUE. C_Login as CKU_USER takes the PIN in SGKMS_STUB_PIN. Objects
 * are found by exact attribute match, created, destroyed, and AES keys generated with random bytes;
 * CKM_AES_CBC_PAD wraps a key's CKA_VALUE and decrypts with OpenSSL. Objects created or generated
 * without CKA_TOKEN true are session objects, gone when their session closes. Only the functions that
 * SGKMSCryptoki calls are in the function list.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <p11-kit/pkcs11.h>

typedef struct {
	int live;
	CK_SESSION_HANDLE owner;
	CK_ULONG count;
	CK_ATTRIBUTE *attrs;
} object;

typedef struct {
	int open, logged, finding, decrypting;
	CK_OBJECT_HANDLE *found;
	CK_ULONG nfound, next;
	CK_OBJECT_HANDLE decryptKey;
	CK_MECHANISM decryptMech;
} session;

static int initialized, loaded;
static object *objects;
static CK_ULONG nobjects;
static session *sessions;
static CK_ULONG nsessions;

static void add_attr(object *o, CK_ATTRIBUTE_TYPE type, const void *value, CK_ULONG len) {
	o->attrs = realloc(o->attrs, (o->count + 1) * sizeof(CK_ATTRIBUTE));
	o->attrs[o->count].type = type;
	o->attrs[o->count].pValue = malloc(len ? len : 1);
	memcpy(o->attrs[o->count].pValue, value, len);
	o->attrs[o->count++].ulValueLen = len;
}

static CK_ATTRIBUTE *get_attr(object *o, CK_ATTRIBUTE_TYPE type) {
	for (CK_ULONG i = 0; i < o->count; i++)
		if (o->attrs[i].type == type)
			return &o->attrs[i];
	return NULL;
}

/* A new object, with handle = index + 1: a session object of session h unless CKA_TOKEN is true. */
static CK_OBJECT_HANDLE new_object(CK_SESSION_HANDLE h, CK_ATTRIBUTE *templ, CK_ULONG count, object **out) {
	objects = realloc(objects, (nobjects + 1) * sizeof(object));
	object *o = &objects[nobjects++];
	memset(o, 0, sizeof(object));
	o->live = 1;
	for (CK_ULONG i = 0; i < count; i++)
		add_attr(o, templ[i].type, templ[i].pValue, templ[i].ulValueLen);
	CK_ATTRIBUTE *token = get_attr(o, CKA_TOKEN);
	o->owner = (token && token->ulValueLen == 1 && *(CK_BBOOL *) token->pValue) ? 0 : h;
	if (out)
		*out = o;
	return nobjects;
}

static object *get_object(CK_OBJECT_HANDLE h) {
	return (h >= 1 && h <= nobjects && objects[h - 1].live) ? &objects[h - 1] : NULL;
}

static void destroy(object *o) {
	for (CK_ULONG i = 0; i < o->count; i++)
		free(o->attrs[i].pValue);
	free(o->attrs);
	memset(o, 0, sizeof(object));
}

static void load_store(void) {
	const char *dir = getenv("SGKMS_STUB_STORE");
	DIR *d = dir ? opendir(dir) : NULL;
	struct dirent *e;
	while (d && (e = readdir(d))) {
		char *hash = strchr(e->d_name, '#'), path[4096];
		if (e->d_name[0] == '.' || !hash)
			continue;
		snprintf(path, sizeof(path), "%s/%s", dir, e->d_name);
		FILE *f = fopen(path, "rb");
		if (!f)
			continue;
		unsigned char buf[65536];
		size_t len = fread(buf, 1, sizeof(buf), f);
		fclose(f);
		CK_OBJECT_CLASS cls = strtoul(e->d_name, NULL, 10);
		object *o;
		new_object(0, NULL, 0, &o);
		add_attr(o, CKA_CLASS, &cls, sizeof(cls));
		add_attr(o, CKA_LABEL, hash + 1, strlen(hash + 1));
		add_attr(o, CKA_VALUE, buf, len);
	}
	if (d)
		closedir(d);
}

static CK_RV get_session(CK_SESSION_HANDLE h, session **s) {
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (h < 1 || h > nsessions || !sessions[h - 1].open)
		return CKR_SESSION_HANDLE_INVALID;
	*s = &sessions[h - 1];
	return CKR_OK;
}

static void end_find(session *s) {
	free(s->found);
	s->found = NULL;
	s->finding = 0;
}

static void close_session(CK_SESSION_HANDLE h) {
	end_find(&sessions[h - 1]);
	sessions[h - 1].open = 0;
	for (CK_ULONG i = 0; i < nobjects; i++)
		if (objects[i].live && objects[i].owner == h)
			destroy(&objects[i]);
}

/* AES-CBC with PKCS#7 padding under the key's CKA_VALUE; the IV is the mechanism's 16-byte parameter. */
static CK_RV aes_cbc_pad(int encrypt, object *key, CK_MECHANISM *mech, CK_BYTE *in, CK_ULONG inLen,
		CK_BYTE **out, int *outLen) {
	CK_ATTRIBUTE *value = get_attr(key, CKA_VALUE);
	CK_BYTE iv[16] = {0};
	const EVP_CIPHER *cipher = !value ? NULL : value->ulValueLen == 16 ? EVP_aes_128_cbc()
			: value->ulValueLen == 24 ? EVP_aes_192_cbc() : value->ulValueLen == 32 ? EVP_aes_256_cbc() : NULL;
	if (!cipher)
		return CKR_KEY_SIZE_RANGE;
	if (!mech->pParameter || mech->ulParameterLen != sizeof(iv))
		return CKR_MECHANISM_PARAM_INVALID;
	memcpy(iv, mech->pParameter, sizeof(iv));
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int len1 = 0, len2 = 0;
	*out = malloc(inLen + 16);
	int ok = EVP_CipherInit_ex(ctx, cipher, NULL, value->pValue, iv, encrypt)
			&& EVP_CipherUpdate(ctx, *out, &len1, in, (int) inLen)
			&& EVP_CipherFinal_ex(ctx, *out + len1, &len2);
	EVP_CIPHER_CTX_free(ctx);
	*outLen = len1 + len2;
	if (!ok) {
		free(*out);
		return encrypt ? CKR_FUNCTION_FAILED : CKR_ENCRYPTED_DATA_INVALID;
	}
	return CKR_OK;
}

/* Hands out a result in the standard way: a NULL buffer asks only for the length. */
static CK_RV give(CK_BYTE *result, int len, CK_BYTE *out, CK_ULONG *outLen) {
	CK_RV rv = (out && *outLen < (CK_ULONG) len) ? CKR_BUFFER_TOO_SMALL : CKR_OK;
	if (out && rv == CKR_OK)
		memcpy(out, result, len);
	*outLen = len;
	free(result);
	return rv;
}

CK_RV C_Initialize(void *initArgs) {
	if (initialized)
		return CKR_CRYPTOKI_ALREADY_INITIALIZED;
	initialized = 1;
	if (!loaded) {
		loaded = 1;
		load_store();
	}
	return CKR_OK;
}

CK_RV C_Finalize(void *reserved) {
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	for (CK_ULONG i = 0; i < nsessions; i++)
		if (sessions[i].open)
			close_session(i + 1);
	initialized = 0;
	return CKR_OK;
}

static void pad(unsigned char *field, const char *text) {
	memset(field, ' ', 32);
	memcpy(field, text, strlen(text));
}

CK_RV C_GetInfo(CK_INFO *info) {
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	memset(info, 0, sizeof(*info));
	info->cryptokiVersion.major = 2;
	info->cryptokiVersion.minor = 40;
	pad(info->manufacturerID, "Stand-in module");
	pad(info->libraryDescription, "Stand-in key management module");
	info->libraryVersion.major = 1;
	return CKR_OK;
}

CK_RV C_OpenSession(CK_SLOT_ID slot, CK_FLAGS flags, void *application, CK_NOTIFY notify,
		CK_SESSION_HANDLE *phSession) {
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (slot != 1)
		return CKR_SLOT_ID_INVALID;
	sessions = realloc(sessions, (nsessions + 1) * sizeof(session));
	memset(&sessions[nsessions], 0, sizeof(session));
	sessions[nsessions++].open = 1;
	*phSession = nsessions;
	return CKR_OK;
}

CK_RV C_CloseSession(CK_SESSION_HANDLE h) {
	session *s;
	CK_RV rv = get_session(h, &s);
	if (rv)
		return rv;
	close_session(h);
	return CKR_OK;
}

CK_RV C_Login(CK_SESSION_HANDLE h, CK_USER_TYPE userType, CK_UTF8CHAR *pin, CK_ULONG pinLen) {
	session *s;
	CK_RV rv = get_session(h, &s);
	const char *expected = getenv("SGKMS_STUB_PIN");
	if (rv)
		return rv;
	if (userType != CKU_USER)
		return CKR_USER_TYPE_INVALID;
	if (s->logged)
		return CKR_USER_ALREADY_LOGGED_IN;
	if (!expected || !pin || strlen(expected) != pinLen || memcmp(expected, pin, pinLen))
		return CKR_PIN_INCORRECT;
	s->logged = 1;
	return CKR_OK;
}

CK_RV C_Logout(CK_SESSION_HANDLE h) {
	session *s;
	CK_RV rv = get_session(h, &s);
	if (rv)
		return rv;
	if (!s->logged)
		return CKR_USER_NOT_LOGGED_IN;
	s->logged = 0;
	return CKR_OK;
}

CK_RV C_FindObjectsInit(CK_SESSION_HANDLE h, CK_ATTRIBUTE *templ, CK_ULONG count) {
	session *s;
	CK_RV rv = get_session(h, &s);
	if (rv)
		return rv;
	if (s->finding)
		return CKR_OPERATION_ACTIVE;
	s->found = malloc((nobjects + 1) * sizeof(CK_OBJECT_HANDLE));
	s->nfound = s->next = 0;
	s->finding = 1;
	for (CK_ULONG i = 0; i < nobjects; i++) {
		CK_ULONG j = 0;
		if (!objects[i].live)
			continue;
		for (; j < count; j++) {
			CK_ATTRIBUTE *a = get_attr(&objects[i], templ[j].type);
			if (!a || a->ulValueLen != templ[j].ulValueLen || memcmp(a->pValue, templ[j].pValue, a->ulValueLen))
				break;
		}
		if (j == count)
			s->found[s->nfound++] = i + 1;
	}
	return CKR_OK;
}

CK_RV C_FindObjects(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE *phObject, CK_ULONG max, CK_ULONG *count) {
	session *s;
	CK_RV rv = get_session(h, &s);
	if (rv)
		return rv;
	if (!s->finding)
		return CKR_OPERATION_NOT_INITIALIZED;
	for (*count = 0; *count < max && s->next < s->nfound; (*count)++)
		phObject[*count] = s->found[s->next++];
	return CKR_OK;
}

CK_RV C_FindObjectsFinal(CK_SESSION_HANDLE h) {
	session *s;
	CK_RV rv = get_session(h, &s);
	if (rv)
		return rv;
	if (!s->finding)
		return CKR_OPERATION_NOT_INITIALIZED;
	end_find(s);
	return CKR_OK;
}

CK_RV C_GetAttributeValue(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE hObject, CK_ATTRIBUTE *templ, CK_ULONG count) {
	session *s;
	CK_RV rv = get_session(h, &s);
	object *o = get_object(hObject);
	if (rv)
		return rv;
	if (!o)
		return CKR_OBJECT_HANDLE_INVALID;
	for (CK_ULONG i = 0; i < count; i++) {
		CK_ATTRIBUTE *a = get_attr(o, templ[i].type);
		if (!a) {
			templ[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
			rv = CKR_ATTRIBUTE_TYPE_INVALID;
		} else if (!templ[i].pValue) {
			templ[i].ulValueLen = a->ulValueLen;
		} else if (templ[i].ulValueLen < a->ulValueLen) {
			templ[i].ulValueLen = CK_UNAVAILABLE_INFORMATION;
			rv = CKR_BUFFER_TOO_SMALL;
		} else {
			memcpy(templ[i].pValue, a->pValue, a->ulValueLen);
			templ[i].ulValueLen = a->ulValueLen;
		}
	}
	return rv;
}

CK_RV C_CreateObject(CK_SESSION_HANDLE h, CK_ATTRIBUTE *templ, CK_ULONG count, CK_OBJECT_HANDLE *phObject) {
	session *s;
	CK_RV rv = get_session(h, &s);
	if (rv)
		return rv;
	*phObject = new_object(h, templ, count, NULL);
	return CKR_OK;
}

CK_RV C_DestroyObject(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE hObject) {
	session *s;
	CK_RV rv = get_session(h, &s);
	object *o = get_object(hObject);
	if (rv)
		return rv;
	if (!o)
		return CKR_OBJECT_HANDLE_INVALID;
	destroy(o);
	return CKR_OK;
}

CK_RV C_GenerateKey(CK_SESSION_HANDLE h, CK_MECHANISM *mech, CK_ATTRIBUTE *templ, CK_ULONG count,
		CK_OBJECT_HANDLE *phKey) {
	session *s;
	CK_RV rv = get_session(h, &s);
	object *o;
	CK_BYTE value[32];
	CK_ULONG len = 0;
	if (rv)
		return rv;
	if (mech->mechanism != CKM_AES_KEY_GEN)
		return CKR_MECHANISM_INVALID;
	for (CK_ULONG i = 0; i < count; i++)
		if (templ[i].type == CKA_VALUE_LEN)
			len = *(CK_ULONG *) templ[i].pValue;
	if (!len)
		return CKR_TEMPLATE_INCOMPLETE;
	if (len != 16 && len != 24 && len != 32)
		return CKR_KEY_SIZE_RANGE;
	if (RAND_bytes(value, (int) len) != 1)
		return CKR_FUNCTION_FAILED;
	*phKey = new_object(h, templ, count, &o);
	add_attr(o, CKA_VALUE, value, len);
	return CKR_OK;
}

CK_RV C_WrapKey(CK_SESSION_HANDLE h, CK_MECHANISM *mech, CK_OBJECT_HANDLE hWrappingKey, CK_OBJECT_HANDLE hKey,
		CK_BYTE *wrapped, CK_ULONG *wrappedLen) {
	session *s;
	CK_RV rv = get_session(h, &s);
	object *wrapping = get_object(hWrappingKey), *key = get_object(hKey);
	CK_ATTRIBUTE *value = key ? get_attr(key, CKA_VALUE) : NULL;
	CK_BYTE *result;
	int len;
	if (rv)
		return rv;
	if (mech->mechanism != CKM_AES_CBC_PAD)
		return CKR_MECHANISM_INVALID;
	if (!wrapping)
		return CKR_WRAPPING_KEY_HANDLE_INVALID;
	if (!key)
		return CKR_KEY_HANDLE_INVALID;
	if (!value)
		return CKR_KEY_NOT_WRAPPABLE;
	rv = aes_cbc_pad(1, wrapping, mech, value->pValue, value->ulValueLen, &result, &len);
	if (rv == CKR_KEY_SIZE_RANGE)
		return CKR_WRAPPING_KEY_SIZE_RANGE;
	if (rv)
		return rv;
	return give(result, len, wrapped, wrappedLen);
}

CK_RV C_DecryptInit(CK_SESSION_HANDLE h, CK_MECHANISM *mech, CK_OBJECT_HANDLE hKey) {
	session *s;
	CK_RV rv = get_session(h, &s);
	if (rv)
		return rv;
	if (s->decrypting)
		return CKR_OPERATION_ACTIVE;
	if (mech->mechanism != CKM_AES_CBC_PAD)
		return CKR_MECHANISM_INVALID;
	if (!get_object(hKey))
		return CKR_KEY_HANDLE_INVALID;
	s->decryptKey = hKey;
	s->decryptMech = *mech;
	if (mech->pParameter) {
		s->decryptMech.pParameter = malloc(mech->ulParameterLen);
		memcpy(s->decryptMech.pParameter, mech->pParameter, mech->ulParameterLen);
	}
	s->decrypting = 1;
	return CKR_OK;
}

CK_RV C_Decrypt(CK_SESSION_HANDLE h, CK_BYTE *encrypted, CK_ULONG encryptedLen, CK_BYTE *data, CK_ULONG *dataLen) {
	session *s;
	CK_RV rv = get_session(h, &s);
	object *key;
	CK_BYTE *result;
	int len;
	if (rv)
		return rv;
	if (!s->decrypting)
		return CKR_OPERATION_NOT_INITIALIZED;
	key = get_object(s->decryptKey);
	rv = key ? aes_cbc_pad(0, key, &s->decryptMech, encrypted, encryptedLen, &result, &len) : CKR_KEY_HANDLE_INVALID;
	if (rv == CKR_OK)
		rv = give(result, len, data, dataLen);
	/* A length query (no output buffer) or a buffer too small leaves the operation active. */
	if ((rv == CKR_OK && !data) || rv == CKR_BUFFER_TOO_SMALL)
		return rv;
	free(s->decryptMech.pParameter);
	s->decrypting = 0;
	return rv;
}

static CK_FUNCTION_LIST functionList = {
	.version = {2, 40},
	.C_Initialize = C_Initialize,
	.C_Finalize = C_Finalize,
	.C_GetInfo = C_GetInfo,
	.C_GetFunctionList = C_GetFunctionList,
	.C_OpenSession = C_OpenSession,
	.C_CloseSession = C_CloseSession,
	.C_Login = C_Login,
	.C_Logout = C_Logout,
	.C_CreateObject = C_CreateObject,
	.C_DestroyObject = C_DestroyObject,
	.C_GetAttributeValue = C_GetAttributeValue,
	.C_FindObjectsInit = C_FindObjectsInit,
	.C_FindObjects = C_FindObjects,
	.C_FindObjectsFinal = C_FindObjectsFinal,
	.C_DecryptInit = C_DecryptInit,
	.C_Decrypt = C_Decrypt,
	.C_GenerateKey = C_GenerateKey,
	.C_WrapKey = C_WrapKey,
};

CK_RV C_GetFunctionList(CK_FUNCTION_LIST **ppFunctionList) {
	*ppFunctionList = &functionList;
	return CKR_OK;
}
