/*
 * Stand-in for libanlokvkey, the lock maker's native command packer (not available here).
 * Implements the one function the SDK calls, com.lorvito.utils.VKeyUtil.vkeyCommandPack: it returns
 * the 20-byte unlock command that LorvitoBle frames (55 AA 02 03 14 + 20 bytes). The command is
 * computed from all inputs so a lock played by a test can check it:
 *     out[i] = (type + i), then every byte b[j] of the lock's challenge, the device key and the
 *     first key in turn is XOR-ed into out[j % 20].
 * Built by the Maven build with gcc into target/native (found through java.library.path).
 */
#include <jni.h>

#define CMD_LEN 20

static void fold(JNIEnv *env, jbyteArray array, jbyte *out)
{
    jsize len, i;
    jbyte *bytes;

    if (array == NULL) {
        return;
    }
    len = (*env)->GetArrayLength(env, array);
    bytes = (*env)->GetByteArrayElements(env, array, NULL);
    for (i = 0; i < len; i++) {
        out[i % CMD_LEN] ^= bytes[i];
    }
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL
Java_com_lorvito_utils_VKeyUtil_vkeyCommandPack(JNIEnv *env, jclass clazz, jbyteArray vkey,
                                                jbyteArray data, jbyteArray privateKey, jint type)
{
    jbyte out[CMD_LEN];
    jbyteArray result;
    int i;

    for (i = 0; i < CMD_LEN; i++) {
        out[i] = (jbyte) (type + i);
    }
    fold(env, vkey, out);
    fold(env, data, out);
    fold(env, privateKey, out);
    result = (*env)->NewByteArray(env, CMD_LEN);
    (*env)->SetByteArrayRegion(env, result, 0, CMD_LEN, out);
    return result;
}
