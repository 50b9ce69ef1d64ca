/*
 * Stand-in for libZallatoMsgNet (not served), the native push client behind
 * com.zallato.gallery.MsgCenterNet. It connects to nothing: it reports the device's sign-in as
 * done when asked to connect, and an app user's sign-in (and logout) as done when asked, through
 * MsgCenterNet's static callbacks, as the native library would. A push arrives when
 * MsgCenterNet.OnReceivePushMsg_Java is called.
 */
#include <jni.h>

#define MSG_CENTER "com/zallato/gallery/MsgCenterNet"

JNIEXPORT void JNICALL Java_com_zallato_gallery_MsgCenterNet_ConnectServer(JNIEnv *env, jobject self, jstring ips)
{
    jclass type = (*env)->FindClass(env, MSG_CENTER);
    (*env)->CallStaticVoidMethod(env, type, (*env)->GetStaticMethodID(env, type, "OnSignedInResult_Java", "(I)V"), 1);
}

JNIEXPORT void JNICALL Java_com_zallato_gallery_MsgCenterNet_SetDeviceInfo(JNIEnv *env, jobject self,
        jint clientId, jstring secret, jstring title)
{
}

JNIEXPORT void JNICALL Java_com_zallato_gallery_MsgCenterNet_StopConnect(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_zallato_gallery_MsgCenterNet_SendAppLogin(JNIEnv *env, jobject self,
        jint appId, jint userId, jstring token)
{
    jclass type = (*env)->FindClass(env, MSG_CENTER);
    (*env)->CallStaticVoidMethod(env, type,
            (*env)->GetStaticMethodID(env, type, "OnAppUserSignedIn_Java", "(III)V"), appId, userId, 1);
}

JNIEXPORT void JNICALL Java_com_zallato_gallery_MsgCenterNet_SendAppLogout(JNIEnv *env, jobject self,
        jint appId, jint userId)
{
    jclass type = (*env)->FindClass(env, MSG_CENTER);
    (*env)->CallStaticVoidMethod(env, type,
            (*env)->GetStaticMethodID(env, type, "OnAppUserLogout_Java", "(II)V"), appId, userId);
}
