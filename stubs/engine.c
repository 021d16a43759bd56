/*
 * Stand-in for the game engine, the native host that is not part of this project: the JNI functions
 * that the app's code calls. It prints each call and keeps them for GameEngine.received().
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

static char calls[65536];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void record(JNIEnv *e, const char *call, jint id, jobject arg) {
    char line[4096];
    jstring text = arg ? (*e)->CallObjectMethod(e, arg, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, arg),
        "toString", "()Ljava/lang/String;")) : NULL;
    const char *chars = text ? (*e)->GetStringUTFChars(e, text, NULL) : "";
    snprintf(line, sizeof line, "%s %d %s\n", call, id, chars);
    if (text) (*e)->ReleaseStringUTFChars(e, text, chars);
    printf("engine: %s", line);
    fflush(stdout);
    pthread_mutex_lock(&lock);
    if (strlen(calls) + strlen(line) < sizeof calls) strcat(calls, line);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_norvavex_bronline_launcher_di_HelpshiftManager_nativeInit(JNIEnv *e, jobject o) {
    record(e, "helpshiftInit", 0, NULL);
}

JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_GUIManager_sendJsonData(JNIEnv *e, jobject o, jint guiId, jobject json) {
    record(e, "sendJsonData", guiId, json);
}

JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_GUIManager_closeGUI(JNIEnv *e, jobject o, jobject json, jint guiId) {
    record(e, "closeGUI", guiId, json);
}

JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_core_utils_payment_Donate2BillingBridge_deliverDonate2PurchaseSuccess(
    JNIEnv *e, jobject o, jstring store) {
    record(e, "donate2PurchaseSuccess", 0, store);
}

JNIEXPORT jstring JNICALL Java_com_norvavex_bronline_engine_GameEngine_received(JNIEnv *e, jobject o) {
    pthread_mutex_lock(&lock);
    jstring all = (*e)->NewStringUTF(e, calls);
    pthread_mutex_unlock(&lock);
    return all;
}
