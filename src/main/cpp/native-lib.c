#include <jni.h>

/* The game screen that MainActivity opens. */
JNIEXPORT jstring JNICALL
Java_com_telvonex_rubysapphire_MainActivity_classGame(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "com.zalvevik.gba.EmulatorActivity");
}

/* The password of the app's own expansion file. */
JNIEXPORT jstring JNICALL
Java_com_telvonex_rubysapphire_MainActivity_getPassword(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "t7Kq-Rm4v-Zp9w-Hx2c");
}
