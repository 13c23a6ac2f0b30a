/*
 * Stand-in for the car lock vendor's native library aes-java, whose code and keys can't be had.
 * BleByteUtil's Key<n>Encryption and Key<n>Decryption: AES-128 in ECB mode without padding (OpenSSL),
 * 16 bytes in and 16 out, with stand-in keys of its own, one per key number.
 */
#include <jni.h>
#include <openssl/evp.h>

static const unsigned char KEY1[16] = "standin-key-0001";
static const unsigned char KEY2[16] = "standin-key-0002";
static const unsigned char KEY4[16] = "standin-key-0004";
static const unsigned char KEY5[16] = "standin-key-0005";

static jbyteArray crypt(JNIEnv *env, jbyteArray message, const unsigned char *key, int encrypt) {
    unsigned char in[16], out[32];
    int len = 0;
    if (message == NULL || (*env)->GetArrayLength(env, message) != 16) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, message, 0, 16, (jbyte *) in);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_CipherInit_ex(ctx, EVP_aes_128_ecb(), NULL, key, NULL, encrypt);
    EVP_CIPHER_CTX_set_padding(ctx, 0);
    EVP_CipherUpdate(ctx, out, &len, in, 16);
    EVP_CIPHER_CTX_free(ctx);
    jbyteArray result = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, result, 0, 16, (jbyte *) out);
    return result;
}

#define KEY_FUNCTION(name, key, encrypt) \
    JNIEXPORT jbyteArray JNICALL Java_com_ixreno_control_util_BleByteUtil_##name(JNIEnv *env, jclass cls, jbyteArray message) { \
        return crypt(env, message, key, encrypt); \
    }

KEY_FUNCTION(Key1Encryption, KEY1, 1)
KEY_FUNCTION(Key1Decryption, KEY1, 0)
KEY_FUNCTION(Key2Encryption, KEY2, 1)
KEY_FUNCTION(Key4Encryption, KEY4, 1)
KEY_FUNCTION(Key4Decryption, KEY4, 0)
KEY_FUNCTION(Key5Encryption, KEY5, 1)
