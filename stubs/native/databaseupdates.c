/*
 * Stand-in for the native library libikarus_android_databaseupdates, which no registry serves.
 * The real database format is proprietary and is not rebuilt: this stand-in reads and writes a
 * plain one. A database file starts with the line "IKARUSVDB <version> <yyyy-MM-dd HH:mm>", a
 * diff file with "IKARUSDIFF <fromVersion> <toVersion> <yyyy-MM-dd HH:mm>"; the content follows.
 * It also keeps the device ids that the update URL sends.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct header {
    int from;
    int version;
    int year, month, day, hour, minute;
};

static char *unique_device_id = NULL;
static char *android_id = NULL;

/* Reads a whole file; NULL when it can't be read. */
static char *read_file(const char *path, long *length)
{
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        return NULL;
    }
    char *data = NULL;
    if (fseek(file, 0, SEEK_END) == 0 && (*length = ftell(file)) >= 0 && fseek(file, 0, SEEK_SET) == 0) {
        data = malloc(*length + 1);
        if (data != NULL && fread(data, 1, *length, file) != (size_t) *length) {
            free(data);
            data = NULL;
        }
    }
    fclose(file);
    if (data != NULL) {
        data[*length] = '\0';
    }
    return data;
}

/* Parses the first line; returns the offset of the content after it, or -1 when malformed. */
static long parse_header(const char *data, long length, int diff, struct header *header)
{
    const char *end = memchr(data, '\n', length);
    if (end == NULL) {
        return -1;
    }
    char line[128];
    long line_length = end - data;
    if (line_length >= (long) sizeof(line)) {
        return -1;
    }
    memcpy(line, data, line_length);
    line[line_length] = '\0';
    int parsed;
    char rest;
    if (diff) {
        parsed = sscanf(line, "IKARUSDIFF %d %d %4d-%2d-%2d %2d:%2d%c", &header->from, &header->version,
                        &header->year, &header->month, &header->day, &header->hour, &header->minute, &rest);
        if (parsed != 7) {
            return -1;
        }
    } else {
        header->from = -1;
        parsed = sscanf(line, "IKARUSVDB %d %4d-%2d-%2d %2d:%2d%c", &header->version,
                        &header->year, &header->month, &header->day, &header->hour, &header->minute, &rest);
        if (parsed != 6) {
            return -1;
        }
    }
    if (header->version < 0 || header->month < 1 || header->month > 12 || header->day < 1 || header->day > 31
        || header->hour < 0 || header->hour > 23 || header->minute < 0 || header->minute > 59) {
        return -1;
    }
    return line_length + 1;
}

/* Reads a file's header; returns its content offset, or -1. The data is handed back to free. */
static long read_header(JNIEnv *env, jstring path, int diff, struct header *header, char **data, long *length)
{
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    *data = read_file(file, length);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (*data == NULL) {
        return -1;
    }
    return parse_header(*data, *length, diff, header);
}

JNIEXPORT jint JNICALL
Java_com_telnolin_android_databaseupdates_CommonDatabaseUpdateTask_getLocalDatabaseVersionImpl(JNIEnv *env, jclass cls, jstring database)
{
    struct header header;
    char *data;
    long length;
    long offset = read_header(env, database, 0, &header, &data, &length);
    free(data);
    return offset < 0 ? -1 : header.version;
}

JNIEXPORT jobject JNICALL
Java_com_telnolin_android_databaseupdates_IkarusDatabaseUpdater_getDatabaseMetaDataImpl(JNIEnv *env, jclass cls, jstring database)
{
    struct header header;
    char *data;
    long length;
    long offset = read_header(env, database, 0, &header, &data, &length);
    free(data);
    if (offset < 0) {
        return NULL;
    }
    jclass metaData = (*env)->FindClass(env, "com/telnolin/android/databaseupdates/IkarusDatabaseMetaData");
    if (metaData == NULL) {
        return NULL;
    }
    jmethodID constructor = (*env)->GetMethodID(env, metaData, "<init>", "(IIIIII)V");
    if (constructor == NULL) {
        return NULL;
    }
    return (*env)->NewObject(env, metaData, constructor, header.version, header.year, header.month,
                             header.day, header.hour, header.minute);
}

JNIEXPORT jboolean JNICALL
Java_com_telnolin_android_databaseupdates_DatabaseUpdateTask_isValidDatabaseDiffFileImpl(JNIEnv *env, jclass cls, jint localVersion, jint remoteVersion, jstring diffFile)
{
    struct header header;
    char *data;
    long length;
    long offset = read_header(env, diffFile, 1, &header, &data, &length);
    free(data);
    return offset >= 0 && header.from == localVersion && header.version == remoteVersion;
}

JNIEXPORT jboolean JNICALL
Java_com_telnolin_android_databaseupdates_DatabaseUpdateTask_patchDatabaseImpl(JNIEnv *env, jclass cls, jstring currentDatabase, jstring patchedDatabase, jstring diffFile)
{
    struct header current, diff;
    char *currentData, *diffData;
    long currentLength, diffLength;
    long currentOffset = read_header(env, currentDatabase, 0, &current, &currentData, &currentLength);
    long diffOffset = read_header(env, diffFile, 1, &diff, &diffData, &diffLength);
    jboolean success = JNI_FALSE;
    if (currentOffset >= 0 && diffOffset >= 0 && current.version == diff.from) {
        const char *path = (*env)->GetStringUTFChars(env, patchedDatabase, NULL);
        FILE *patched = fopen(path, "wb");
        (*env)->ReleaseStringUTFChars(env, patchedDatabase, path);
        if (patched != NULL) {
            int written = fprintf(patched, "IKARUSVDB %d %04d-%02d-%02d %02d:%02d\n", diff.version, diff.year,
                                  diff.month, diff.day, diff.hour, diff.minute) > 0
                && fwrite(currentData + currentOffset, 1, currentLength - currentOffset, patched) == (size_t) (currentLength - currentOffset)
                && fwrite(diffData + diffOffset, 1, diffLength - diffOffset, patched) == (size_t) (diffLength - diffOffset);
            success = fclose(patched) == 0 && written;
        }
    }
    free(currentData);
    free(diffData);
    return success;
}

/* Keeps a copy of the given id in *kept, or none for a null id. */
static jboolean keep(JNIEnv *env, jstring id, char **kept)
{
    free(*kept);
    *kept = NULL;
    if (id == NULL) {
        return JNI_FALSE;
    }
    const char *value = (*env)->GetStringUTFChars(env, id, NULL);
    *kept = strdup(value);
    (*env)->ReleaseStringUTFChars(env, id, value);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_telnolin_android_internal_utils_DeviceIdSetter_setUniqueDeviceIdImpl(JNIEnv *env, jclass cls, jstring id)
{
    return keep(env, id, &unique_device_id);
}

JNIEXPORT jboolean JNICALL
Java_com_telnolin_android_internal_utils_AndroidIdSetter_setAndroidIdImpl(JNIEnv *env, jclass cls, jstring id)
{
    return keep(env, id, &android_id);
}

JNIEXPORT jstring JNICALL
Java_com_telnolin_android_internal_utils_updating_MainFileUrl_getUpdateUrlParameterAImpl(JNIEnv *env, jclass cls)
{
    return unique_device_id == NULL ? NULL : (*env)->NewStringUTF(env, unique_device_id);
}

JNIEXPORT jstring JNICALL
Java_com_telnolin_android_internal_utils_updating_MainFileUrl_getUpdateUrlParameterBImpl(JNIEnv *env, jclass cls)
{
    return android_id == NULL ? NULL : (*env)->NewStringUTF(env, android_id);
}
