/*
 * Stand-in for the native library libikarus_android_continuousexecution, which no registry
 * serves. The real one keeps a watchdog process running on the device; this one only keeps the
 * names it was started with.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *package_name = NULL;
static char *root_activity_name = NULL;

static char *copy(JNIEnv *env, jstring string)
{
    const char *value = (*env)->GetStringUTFChars(env, string, NULL);
    char *result = strdup(value);
    (*env)->ReleaseStringUTFChars(env, string, value);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_telnolin_android_continuousexecution_IkarusProcessRestarter_startImpl(JNIEnv *env, jclass cls, jstring packageName, jstring rootActivityName)
{
    free(package_name);
    free(root_activity_name);
    package_name = copy(env, packageName);
    root_activity_name = copy(env, rootActivityName);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_telnolin_android_continuousexecution_IkarusProcessRestarter_stopImpl(JNIEnv *env, jclass cls)
{
    if (package_name == NULL) {
        return JNI_FALSE;
    }
    free(package_name);
    free(root_activity_name);
    package_name = NULL;
    root_activity_name = NULL;
    return JNI_TRUE;
}
