/*
 * Stand-in for the engine bridge library (libut2004_android_bridge), built for the host.
 * On a device the bridge hands these calls to the engine; here there is no engine, so each
 * call only becomes a log line through android.util.Log. Prepare creates the config root and
 * reports whether the data root has a System folder; the menu button (5) opens the stand-in
 * engine's menu until the next prepare starts a new engine process.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <errno.h>
#include <sys/stat.h>

#define BTN_MENU 5

static int menu_visible = 0;

static void log_line(JNIEnv *env, const char *format, ...) {
    char msg[8400];
    va_list args;
    va_start(args, format);
    vsnprintf(msg, sizeof msg, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "UT2004-bridge");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static int make_dirs(const char *path) {
    char buf[4096];
    size_t len = strlen(path);
    if (len == 0 || len >= sizeof buf) return -1;
    memcpy(buf, path, len + 1);
    for (char *p = buf + 1; *p; p++) {
        if (*p != '/') continue;
        *p = '\0';
        if (mkdir(buf, 0700) != 0 && errno != EEXIST) return -1;
        *p = '/';
    }
    return mkdir(buf, 0700) != 0 && errno != EEXIST ? -1 : 0;
}

JNIEXPORT jboolean JNICALL
Java_com_ut2004_android_GameActivity_nativePrepareProcess(JNIEnv *env, jclass cls,
        jstring dataRoot, jstring configRoot) {
    const char *data = (*env)->GetStringUTFChars(env, dataRoot, NULL);
    const char *config = (*env)->GetStringUTFChars(env, configRoot, NULL);
    char system[4096];
    struct stat st;
    snprintf(system, sizeof system, "%s/System", data);
    int made = make_dirs(config) == 0;
    jboolean ok = made && stat(system, &st) == 0 && S_ISDIR(st.st_mode);
    menu_visible = 0;
    log_line(env, "prepare dataRoot=%s configRoot=%s -> %s",
            data, config, ok ? "true" : "false");
    (*env)->ReleaseStringUTFChars(env, configRoot, config);
    (*env)->ReleaseStringUTFChars(env, dataRoot, data);
    return ok;
}

JNIEXPORT void JNICALL
Java_com_ut2004_android_GameActivity_nativeTouchAxis(JNIEnv *env, jclass cls,
        jint axis, jfloat value) {
    log_line(env, "axis %d = %.3f", (int) axis, (double) value);
}

JNIEXPORT void JNICALL
Java_com_ut2004_android_GameActivity_nativeTouchLook(JNIEnv *env, jclass cls,
        jfloat dx, jfloat dy) {
    log_line(env, "look dx=%.1f dy=%.1f", (double) dx, (double) dy);
}

JNIEXPORT void JNICALL
Java_com_ut2004_android_GameActivity_nativeTouchButton(JNIEnv *env, jclass cls,
        jint button, jboolean pressed) {
    if (button == BTN_MENU && pressed) menu_visible = 1;
    log_line(env, "button %d %s", (int) button, pressed ? "pressed" : "released");
}

JNIEXPORT jboolean JNICALL
Java_com_ut2004_android_GameActivity_nativeIsMenuVisible(JNIEnv *env, jclass cls) {
    return menu_visible ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_ut2004_android_GameActivity_nativeGyroLook(JNIEnv *env, jclass cls,
        jfloat yaw, jfloat pitch) {
    log_line(env, "gyro yaw=%.3f pitch=%.3f", (double) yaw, (double) pitch);
}
