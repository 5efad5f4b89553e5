/*
 * Stand-in for libqrm, the native engine (no registry serves it): the JNI part only. Every
 * native method of chat.qrm.QRMBridge hands its arguments to the static method of the same name
 * on qrm.engine.Engine (stubs/qrm/engine/Engine.kt), which does the work in this process.
 * FindClass runs with the class loader of QRMBridge, so the engine lives in the same loader as the
 * app.
 */
#include <jni.h>

#define U(...) __VA_ARGS__
#define S "Ljava/lang/String;"
/* R name(JNIEnv*, jobject, params) → Engine.name(args), returned through CallStatic<T>Method. */
#define N(R, T, name, sig, params, args) \
    JNIEXPORT R JNICALL Java_chat_qrm_QRMBridge_native##name(JNIEnv *e, jobject self, U params) { \
        jclass cls = (*e)->FindClass(e, "qrm/engine/Engine"); \
        return (*e)->CallStatic##T##Method(e, cls, (*e)->GetStaticMethodID(e, cls, "native" #name, sig), U args); }
#define B(name, sig, params, args) N(jboolean, Boolean, name, sig, params, args)
#define O(name, sig, params, args) N(jobject, Object, name, sig, params, args)

N(jlong, Long, Start, "(" S S S ")J", (jstring a, jstring b, jstring c), (a, b, c))
O(Address, "(J)" S, (jlong h), (h))
B(Watch, "(J" S ")Z", (jlong h, jstring a), (h, a))
B(Forget, "(J" S ")Z", (jlong h, jstring a), (h, a))
O(Send, "(J" S S ")" S, (jlong h, jstring a, jstring b), (h, a, b))
O(Poll, "(J)" S, (jlong h), (h))
B(AcceptUnknown, "(JZ)Z", (jlong h, jboolean on), (h, on))
B(WakeEnable, "(JZ)Z", (jlong h, jboolean on), (h, on))
O(WakeSlots, "(J)" S, (jlong h), (h))
O(WakeRegistration, "(J" S ")" S, (jlong h, jstring t), (h, t))
O(WakeSecret, "(J" S ")" S, (jlong h, jstring a), (h, a))
B(Tap, "(J" S "FFF)Z", (jlong h, jstring a, jfloat x, jfloat y, jfloat f), (h, a, x, y, f))

B(RoomSetSink, "(JLchat/qrm/QRMBridge$RoomSink;)Z", (jlong h, jobject s), (h, s))
O(RoomOpen, "(J" S S S S ")" S, (jlong h, jstring t, jstring m, jstring c, jstring i), (h, t, m, c, i))
B(RoomJoin, "(J" S S "Z)Z", (jlong h, jstring r, jstring n, jboolean m), (h, r, n, m))
B(RoomLeave, "(J)Z", (jlong h), (h))
B(RoomChat, "(J" S ")Z", (jlong h, jstring t), (h, t))
B(RoomReact, "(J" S ")Z", (jlong h, jstring k), (h, k))
B(RoomGift, "(J" S "I)Z", (jlong h, jstring k, jint n), (h, k, n))
B(RoomHand, "(JZ)Z", (jlong h, jboolean up), (h, up))
B(RoomGrant, "(J" S "Z)Z", (jlong h, jstring w, jboolean on), (h, w, on))
B(RoomGrantVideo, "(J" S "Z)Z", (jlong h, jstring w, jboolean on), (h, w, on))
B(RoomFocus, "(J" S ")Z", (jlong h, jstring w), (h, w))
B(RoomDropStage, "(J" S ")Z", (jlong h, jstring w), (h, w))
B(RoomChatLife, "(J" S S ")Z", (jlong h, jstring t, jstring l), (h, t, l))
B(RoomEditComment, "(J" S S ")Z", (jlong h, jstring c, jstring t), (h, c, t))
B(RoomDeleteComment, "(J" S ")Z", (jlong h, jstring c), (h, c))
B(RoomCamera, "(JZ)Z", (jlong h, jboolean on), (h, on))
N(jint, Int, RoomAudioPush, "(J[SI)I", (jlong h, jshortArray p, jint n), (h, p, n))
N(jint, Int, RoomAudioPull, "(J[SI)I", (jlong h, jshortArray p, jint n), (h, p, n))
B(RoomVideoPush, "(J[BIZ)Z", (jlong h, jbyteArray d, jint n, jboolean k), (h, d, n, k))
O(RoomVideoPull, "(J[BI[I)" S, (jlong h, jbyteArray d, jint n, jintArray m), (h, d, n, m))

B(WallAdd, "(J" S ")Z", (jlong h, jstring s), (h, s))
B(WallGet, "(J" S ")Z", (jlong h, jstring a), (h, a))
B(WallHome, "(J)Z", (jlong h), (h))
B(WallSet, "(J" S S S ")Z", (jlong h, jstring i, jstring a, jstring c), (h, i, a, c))
B(WallOrder, "(J" S ")Z", (jlong h, jstring i), (h, i))
B(WallRemove, "(J" S ")Z", (jlong h, jstring i), (h, i))

B(BulletinPost, "(J" S ")Z", (jlong h, jstring s), (h, s))
B(BulletinEdit, "(J" S S S S ")Z", (jlong h, jstring i, jstring t, jstring r, jstring a), (h, i, t, r, a))
B(BulletinDelete, "(J" S ")Z", (jlong h, jstring i), (h, i))
B(BulletinDefaultAudience, "(J" S ")Z", (jlong h, jstring a), (h, a))
B(BulletinClaims, "(J" S ")Z", (jlong h, jstring c), (h, c))
B(BulletinList, "(J" S "JI)Z", (jlong h, jstring a, jlong b, jint n), (h, a, b, n))
B(BulletinHome, "(J)Z", (jlong h), (h))
B(BulletinFetchMedia, "(J" S S S ")Z", (jlong h, jstring a, jstring m, jstring o), (h, a, m, o))
B(PostRead, "(J" S S S ")Z", (jlong h, jstring a, jstring p, jstring n), (h, a, p, n))
B(PostComment, "(J" S S ")Z", (jlong h, jstring p, jstring t), (h, p, t))
B(PostEditComment, "(J" S S S ")Z", (jlong h, jstring p, jstring c, jstring t), (h, p, c, t))
B(PostDeleteComment, "(J" S S ")Z", (jlong h, jstring p, jstring c), (h, p, c))
B(ProfileActive, "(JZ)Z", (jlong h, jboolean on), (h, on))
B(ProfileSet, "(J" S ")Z", (jlong h, jstring s), (h, s))
B(ProfileGet, "(J" S ")Z", (jlong h, jstring a), (h, a))
O(SendLife, "(J" S S S ")" S, (jlong h, jstring a, jstring b, jstring l), (h, a, b, l))

JNIEXPORT void JNICALL Java_chat_qrm_QRMBridge_nativeStop(JNIEnv *e, jobject self, jlong h) {
    jclass cls = (*e)->FindClass(e, "qrm/engine/Engine");
    (*e)->CallStaticVoidMethod(e, cls, (*e)->GetStaticMethodID(e, cls, "nativeStop", "(J)V"), h);
}

JNIEXPORT jobject JNICALL Java_chat_qrm_QRMBridge_nativeVideoTier(JNIEnv *e, jobject self) {
    jclass cls = (*e)->FindClass(e, "qrm/engine/Engine");
    return (*e)->CallStaticObjectMethod(e, cls, (*e)->GetStaticMethodID(e, cls, "nativeVideoTier", "()" S));
}
