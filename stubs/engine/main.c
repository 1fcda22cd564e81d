/*
 * Stand-in for the game engine (libmain): every native method of com.wellenor.hades2.MainActivity,
 * each printing its call and arguments to stderr, so a run shows what the game was handed.
 * No rendering and no audio. The env values are set in the process environment, as the engine
 * reads them. Frames count as presented once the paths have been handed over (the engine's boot);
 * the frame rate is then the one HADES2_FRAME_US asks for (60 without a limit). A prepare pass
 * (HADES2_MODS_PREPARE=1) bakes the mods' cache with the paths: redirects.txt and stamp.txt in
 * hades2-mods/plugins_data/_sjson_cache under the ext path. The dual-screen mode is 1 while the
 * enabled mods (HADES2_MODS, comma-separated) include RensaVio-DualScreen, else 0.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static int g_frame_us = -1;
static int g_presenting = 0;
static int g_vpad = 0;

#define SAY(...) do { fprintf(stderr, "[engine] " __VA_ARGS__); fputc('\n', stderr); fflush(stderr); } while (0)
#define FN(name) JNICALL Java_com_wellenor_hades2_MainActivity_##name

static const char *chars(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; }
static void release(JNIEnv *env, jstring s, const char *c) { if (s) (*env)->ReleaseStringUTFChars(env, s, c); }

JNIEXPORT void FN(nativeSetFrameUs)(JNIEnv *env, jclass cls, jint us) {
    g_frame_us = us;
    SAY("setFrameUs %d", us);
}

JNIEXPORT void FN(nativeSetEnv)(JNIEnv *env, jclass cls, jstring key, jstring value) {
    const char *k = chars(env, key), *v = chars(env, value);
    if (k && v) setenv(k, v, 1);
    SAY("setEnv %s=%s", k ? k : "(null)", v ? v : "(null)");
    release(env, key, k);
    release(env, value, v);
}

/* Writes the live bake cache of the enabled mods under the ext path. */
static void bake(const char *ext, const char *mods) {
    char path[4096];
    const char *parts[] = { "/hades2-mods", "/plugins_data", "/_sjson_cache" };
    snprintf(path, sizeof path, "%s", ext);
    for (int i = 0; i < 3; i++) {
        strncat(path, parts[i], sizeof path - strlen(path) - 1);
        mkdir(path, 0700);
    }
    size_t dir = strlen(path);
    strncat(path, "/redirects.txt", sizeof path - dir - 1);
    FILE *f = fopen(path, "w");
    if (f) { fprintf(f, "# baked for %s\n", mods ? mods : ""); fclose(f); }
    path[dir] = 0;
    strncat(path, "/stamp.txt", sizeof path - dir - 1);
    f = fopen(path, "w");
    if (f) { fprintf(f, "%lld\n", (long long) time(NULL)); fclose(f); }
    SAY("prepare pass: baked the mod cache for %s", mods ? mods : "");
}

JNIEXPORT void FN(nativeSetPaths)(JNIEnv *env, jclass cls, jstring conf, jstring lib, jstring ext, jstring shaders) {
    const char *c = chars(env, conf), *l = chars(env, lib), *e = chars(env, ext), *s = chars(env, shaders);
    SAY("setPaths conf=%s lib=%s ext=%s shaders=%s", c ? c : "(null)", l ? l : "(null)", e ? e : "(null)", s ? s : "(null)");
    const char *prepare = getenv("HADES2_MODS_PREPARE");
    if (e && prepare && strcmp(prepare, "1") == 0) bake(e, getenv("HADES2_MODS"));
    release(env, conf, c);
    release(env, lib, l);
    release(env, ext, e);
    release(env, shaders, s);
    g_presenting = 1;
}

JNIEXPORT void FN(nativeHostBackground)(JNIEnv *env, jclass cls, jboolean background) {
    SAY("hostBackground %d", background);
}

JNIEXPORT jfloat FN(nativeReadFps)(JNIEnv *env, jclass cls) {
    if (!g_presenting) return -1.0f;
    return g_frame_us > 0 ? 1000000.0f / g_frame_us : 60.0f;
}

JNIEXPORT jboolean FN(nativeVPadAttached)(JNIEnv *env, jclass cls) { return g_vpad; }

JNIEXPORT void FN(nativeVPadEnable)(JNIEnv *env, jclass cls, jboolean enabled) {
    g_vpad = enabled;
    SAY("vpadEnable %d", enabled);
}

JNIEXPORT void FN(nativeVPadButton)(JNIEnv *env, jclass cls, jint code, jboolean pressed) {
    SAY("vpadButton %d %s", code, pressed ? "pressed" : "released");
}

JNIEXPORT void FN(nativeVPadAxis)(JNIEnv *env, jclass cls, jint code, jint value) {
    SAY("vpadAxis %d %d", code, value);
}

JNIEXPORT jint FN(nativeDualScreenMode)(JNIEnv *env, jclass cls) {
    const char *mods = getenv("HADES2_MODS");
    char list[4096];
    snprintf(list, sizeof list, ",%s,", mods ? mods : "");
    return strstr(list, ",RensaVio-DualScreen,") != NULL;
}

JNIEXPORT void FN(nativeDualScreenSurface)(JNIEnv *env, jclass cls, jlong gen, jobject surface, jint sw, jint sh,
                                           jint cw, jint ch, jfloat left, jfloat top, jfloat scale) {
    SAY("dualScreenSurface gen=%lld surface=%s %dx%d content=%dx%d at %.1f,%.1f scale %.3f",
        (long long) gen, surface ? "set" : "null", sw, sh, cw, ch, left, top, scale);
}

JNIEXPORT void FN(nativeDualScreenChanged)(JNIEnv *env, jclass cls, jlong gen, jint sw, jint sh,
                                           jint cw, jint ch, jfloat left, jfloat top, jfloat scale) {
    SAY("dualScreenChanged gen=%lld %dx%d content=%dx%d at %.1f,%.1f scale %.3f",
        (long long) gen, sw, sh, cw, ch, left, top, scale);
}

JNIEXPORT void FN(nativeDualScreenDestroyed)(JNIEnv *env, jclass cls, jlong gen) {
    SAY("dualScreenDestroyed gen=%lld", (long long) gen);
}

JNIEXPORT void FN(nativeDualScreenActive)(JNIEnv *env, jclass cls, jlong gen, jboolean active) {
    SAY("dualScreenActive gen=%lld %d", (long long) gen, active);
}

JNIEXPORT void FN(nativeDualScreenTouch)(JNIEnv *env, jclass cls, jlong gen, jint action, jint pointer,
                                         jfloat x, jfloat y, jlong timeMillis) {
    SAY("dualScreenTouch gen=%lld action=%d pointer=%d at %.1f,%.1f", (long long) gen, action, pointer, x, y);
}
