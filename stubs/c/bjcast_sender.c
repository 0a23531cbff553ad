/*
 * Stand-in for the native library bjcast_sender (libbjcast_sender.so), which can't be had.
 * A JNI shim only: each native method of com.ixtavik.project.ctrl.BJCastModule that the app
 * calls is handed to the static method of the same name in stubs.BJCastSenderLib
 * (stubs/java), which does the work. Built by the Maven build with gcc into target/native.
 */
#include <jni.h>

#define LIB "stubs/BJCastSenderLib"
#define FN(name) JNICALL Java_com_ixtavik_project_ctrl_BJCastModule_##name

static jclass lib(JNIEnv *env, const char *name, const char *sig, jmethodID *m) {
    jclass c = (*env)->FindClass(env, LIB);
    if (c != NULL) *m = (*env)->GetStaticMethodID(env, c, name, sig);
    return (c != NULL && *m != NULL) ? c : NULL;
}

#define CALL_V(name, sig, ...) jmethodID m; jclass c = lib(env, name, sig, &m); \
    if (c != NULL) (*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__)

JNIEXPORT jboolean FN(nativeInit)(JNIEnv *env, jobject self, jobject props) {
    jmethodID m; jclass c = lib(env, "init", "(Ljava/util/Properties;)Z", &m);
    return c != NULL ? (*env)->CallStaticBooleanMethod(env, c, m, props) : JNI_FALSE;
}

JNIEXPORT void FN(nativeUninit)(JNIEnv *env, jobject self) {
    jmethodID m; jclass c = lib(env, "uninit", "()V", &m);
    if (c != NULL) (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jlong FN(nativeCreateCtrlSessionEx)(JNIEnv *env, jobject self, jobject para) {
    jmethodID m; jclass c = lib(env, "createCtrlSessionEx", "(Lcom/ixtavik/project/sender/BJCastSessionPara;)J", &m);
    return c != NULL ? (*env)->CallStaticLongMethod(env, c, m, para) : 0;
}

JNIEXPORT void FN(nativeDestroyCtrlSession)(JNIEnv *env, jobject self, jlong h) { CALL_V("destroyCtrlSession", "(J)V", h); }
JNIEXPORT void FN(nativeEnableWeakNetworkFt)(JNIEnv *env, jobject self, jboolean on) { CALL_V("enableWeakNetworkFt", "(Z)V", on); }
JNIEXPORT void FN(nativeSendVideo)(JNIEnv *env, jobject self, jbyteArray d, jint n, jlong ts) { CALL_V("sendVideo", "([BIJ)V", d, n, ts); }
JNIEXPORT void FN(nativeSendAudio)(JNIEnv *env, jobject self, jbyteArray d, jint n, jlong ts) { CALL_V("sendAudio", "([BIJ)V", d, n, ts); }
JNIEXPORT void FN(nativeReAuth)(JNIEnv *env, jobject self, jlong h, jstring pin) { CALL_V("reAuth", "(JLjava/lang/String;)V", h, pin); }
JNIEXPORT void FN(nativeModifyCtrlSession)(JNIEnv *env, jobject self, jlong h, jint cmd) { CALL_V("modifyCtrlSession", "(JI)V", h, cmd); }
JNIEXPORT void FN(nativeSetConfBitrate)(JNIEnv *env, jobject self, jint v) { CALL_V("setConfBitrate", "(I)V", v); }
JNIEXPORT void FN(nativeSetConfFrameRate)(JNIEnv *env, jobject self, jint v) { CALL_V("setConfFrameRate", "(I)V", v); }
JNIEXPORT void FN(nativeSetPlayerMode)(JNIEnv *env, jobject self, jint v) { CALL_V("setPlayerMode", "(I)V", v); }
