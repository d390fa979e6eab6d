/*
 * Stand-in for the native library GetAccessKey, whose real key is not to be had here. It holds no
 * key: it returns a token that it generates once per process from the system's random source.
 */
#include <jni.h>
#include <stdio.h>

static char token[33];

JNIEXPORT jstring JNICALL
Java_com_lorrolin_manutdnews2_AppData_00024Companion_getAccessKey(JNIEnv *env, jobject self)
{
    if (!token[0]) {
        unsigned char bytes[16] = {0};
        FILE *f = fopen("/dev/urandom", "rb");
        if (f) {
            fread(bytes, 1, sizeof bytes, f);
            fclose(f);
        }
        for (int i = 0; i < 16; i++) sprintf(token + 2 * i, "%02x", bytes[i]);
    }
    return (*env)->NewStringUTF(env, token);
}
