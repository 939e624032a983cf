/*
 * Stand-in for the game engine's native library (libunity.so); not the engine itself.
 * It implements every native method that UnityPlayerActivity declares and prints each call with
 * its arguments on one line to standard output. When ENGINE_LOG names a file, the same line is
 * appended there. nativeRender answers true until the engine has received key code 27 (Escape,
 * where Android's Back is mapped): a game that quits on Back. LICENSE_KEY gives the public key
 * that the licence check is handed (none when unset), LICENSE_POLICY the policy (0 when unset).
 */
#include <jni.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_unity3d_player_UnityPlayerActivity_##name

static volatile int quit_requested = 0;

static void say(const char *format, ...)
{
    char line[512];
    va_list args;
    va_start(args, format);
    int n = vsnprintf(line, sizeof line - 1, format, args);
    va_end(args);
    if (n < 0) return;
    if (n > (int) sizeof line - 2) n = sizeof line - 2;
    line[n++] = '\n';
    write(1, line, n);
    const char *path = getenv("ENGINE_LOG");
    if (path != NULL && *path != '\0') {
        int fd = open(path, O_WRONLY | O_CREAT | O_APPEND, 0644);
        if (fd >= 0) {
            write(fd, line, n);
            close(fd);
        }
    }
}

static void say_string(JNIEnv *env, const char *name, jstring value)
{
    const char *text = value == NULL ? NULL : (*env)->GetStringUTFChars(env, value, NULL);
    say("engine: %s \"%s\"", name, text == NULL ? "(null)" : text);
    if (text != NULL) (*env)->ReleaseStringUTFChars(env, value, text);
}

void FN(initJni)(JNIEnv *env, jobject self) { quit_requested = 0; say("engine: initJni"); }

void FN(nativeInit)(JNIEnv *env, jobject self, jint gles_mode, jbyteArray image, jint image_width,
                    jint image_height, jint splash_width, jint splash_height, jint splash_mode,
                    jboolean show_profiler)
{
    say("engine: nativeInit gles_mode=%d bytes=%d image=%dx%d splash=%dx%d splash_mode=%d profiler=%d",
        gles_mode, image == NULL ? 0 : (*env)->GetArrayLength(env, image), image_width, image_height,
        splash_width, splash_height, splash_mode, show_profiler);
}

void FN(nativeDone)(JNIEnv *env, jobject self) { say("engine: nativeDone"); }
void FN(nativePause)(JNIEnv *env, jobject self) { say("engine: nativePause"); }
void FN(nativeResume)(JNIEnv *env, jobject self) { say("engine: nativeResume"); }
void FN(nativeFile)(JNIEnv *env, jobject self, jstring path) { say_string(env, "nativeFile", path); }

void FN(nativeSensor)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z, jlong timestamp)
{
    say("engine: nativeSensor %.3f %.3f %.3f %lld", x, y, z, (long long) timestamp);
}

void FN(nativeKeyDown)(JNIEnv *env, jobject self, jint key)
{
    if (key == 27) quit_requested = 1;
    say("engine: nativeKeyDown %d", key);
}

void FN(nativeKeyUp)(JNIEnv *env, jobject self, jint key) { say("engine: nativeKeyUp %d", key); }

void FN(nativeJoyButtonState)(JNIEnv *env, jobject self, jint joystick, jint button, jint state)
{
    say("engine: nativeJoyButtonState %d %d %d", joystick, button, state);
}

void FN(nativeTouch)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jint state, jlong time)
{
    say("engine: nativeTouch %d %.1f %.1f %d %lld", id, x, y, state, (long long) time);
}

jboolean FN(nativeRender)(JNIEnv *env, jobject self)
{
    say("engine: nativeRender -> %s", quit_requested ? "false" : "true");
    return quit_requested ? JNI_FALSE : JNI_TRUE;
}

void FN(nativeRecreateGfxState)(JNIEnv *env, jobject self) { say("engine: nativeRecreateGfxState"); }

void FN(nativeResize)(JNIEnv *env, jobject self, jint width, jint height)
{
    say("engine: nativeResize %dx%d", width, height);
}

void FN(unityAndroidInit)(JNIEnv *env, jobject self, jstring data_dir, jstring lib_dir, jstring results_dir)
{
    say_string(env, "unityAndroidInit data", data_dir);
    say_string(env, "unityAndroidInit lib", lib_dir);
    say_string(env, "unityAndroidInit results", results_dir);
}

void FN(nativeSoftInputClosed)(JNIEnv *env, jobject self) { say("engine: nativeSoftInputClosed"); }
void FN(nativeSetInputString)(JNIEnv *env, jobject self, jstring input) { say_string(env, "nativeSetInputString", input); }

jstring FN(nativeGetLicenseKey)(JNIEnv *env, jobject self)
{
    const char *key = getenv("LICENSE_KEY");
    say("engine: nativeGetLicenseKey -> %s", key != NULL && *key != '\0' ? "a public key" : "none");
    return key != NULL && *key != '\0' ? (*env)->NewStringUTF(env, key) : NULL;
}

jstring FN(nativeGetLicenseDeviceId)(JNIEnv *env, jobject self)
{
    say("engine: nativeGetLicenseDeviceId");
    return (*env)->NewStringUTF(env, "engine-stand-in-device");
}

jint FN(nativeGetLicensePolicy)(JNIEnv *env, jobject self)
{
    const char *policy = getenv("LICENSE_POLICY");
    int value = policy == NULL ? 0 : atoi(policy);
    say("engine: nativeGetLicensePolicy -> %d", value);
    return value;
}

void FN(nativeDeviceOrientation)(JNIEnv *env, jobject self, jint orientation)
{
    say("engine: nativeDeviceOrientation %d", orientation);
}
