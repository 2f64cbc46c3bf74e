/*
 * Stand-in for the native engine libgrainstorm.so (audio, the main screen's drawing, MIDI), which
 * is not part of this project. It implements every native method of MyApplication over a small
 * state of its own: the control items, the track source, each track's effect, the loaded sample,
 * the learned MIDI assignments, and the presets and MIDI mappings it saves and loads as text files.
 * Recording writes the loaded sample (silence when none) to the descriptor it is given. Work the
 * engine hands back to Java goes through JNI, as the engine does.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include "me_rocks_grainstorm_MyApplication.h"

#define GS(name) Java_me_rocks_grainstorm_MyApplication_##name

typedef struct { const char *name; int track; jboolean active; } item_t;

static item_t items[] = { { "LOOP SYNC", 0, JNI_TRUE }, { "TEMPO SYNC", 0, JNI_FALSE },
                          { "LOOP SYNC", 1, JNI_FALSE }, { "TEMPO SYNC", 1, JNI_TRUE } };
#define NITEMS ((int)(sizeof items / sizeof items[0]))

static const char *grainfx[] = { "FREEZE", "REVERSE", "SCATTER" };
static const char *monofx[] = { "DELAY", "FILTER", "BITCRUSH" };
static const char *stereofx[] = { "REVERB", "CHORUS", "WIDTH" };

static int track_source = 1;
static char effect[3][64];
static int audio_running;
static unsigned char *sample;
static size_t sample_len;
static char assigned[32][64];
static int nassigned;

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* <path>/<name>, created for writing; NULL when either is missing (a cancelled save) or it can't be. */
static FILE *create_in(JNIEnv *env, jstring name, jstring path)
{
    if (name == NULL || path == NULL) return NULL;
    char n[256], d[4096], file[4400];
    copy_jstring(env, name, n, sizeof n);
    copy_jstring(env, path, d, sizeof d);
    snprintf(file, sizeof file, "%s/%s", d, n);
    return fopen(file, "w");
}

static FILE *open_path(JNIEnv *env, jstring path)
{
    char p[4096];
    copy_jstring(env, path, p, sizeof p);
    return fopen(p, "r");
}

static jobjectArray string_array(JNIEnv *env, const char **list, int n)
{
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, list[i]));
    return a;
}

static void fill_item(JNIEnv *env, jobject obj, int i)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, c, "name", "Ljava/lang/String;"), (*env)->NewStringUTF(env, items[i].name));
    (*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, c, "active", "Z"), items[i].active);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, c, "pointer", "J"), (jlong)(intptr_t)&items[i]);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, "trackindex", "I"), items[i].track);
}

JNIEXPORT jobjectArray JNICALL GS(java_1get_1controlitems)(JNIEnv *env, jclass cls)
{
    jclass c = (*env)->FindClass(env, "me/rocks/grainstorm/ControlItem");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "()V");
    jobjectArray a = (*env)->NewObjectArray(env, NITEMS, c, NULL);
    for (int i = 0; i < NITEMS; i++)
    {
        jobject o = (*env)->NewObject(env, c, init);
        fill_item(env, o, i);
        (*env)->SetObjectArrayElement(env, a, i, o);
    }
    return a;
}

JNIEXPORT jboolean JNICALL GS(java_1get_1controlitems2)(JNIEnv *env, jclass cls, jobject item)
{
    int i = (*env)->GetIntField(env, item, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, item), "count", "I"));
    if (i < 0 || i >= NITEMS) return JNI_FALSE;
    fill_item(env, item, i);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL GS(java_1set_1controlitem)(JNIEnv *env, jclass cls, jobject item)
{
    item_t *it = (item_t *)(intptr_t)(*env)->GetLongField(env, item, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, item), "pointer", "J"));
    if (it < items || it >= items + NITEMS) return JNI_FALSE;
    it->active = !it->active;
    return it->active;
}

JNIEXPORT void JNICALL GS(java_1save_1preset)(JNIEnv *env, jclass cls)
{
    jclass g = (*env)->FindClass(env, "me/rocks/grainstorm/Grainstorm");
    (*env)->CallStaticVoidMethod(env, g, (*env)->GetStaticMethodID(env, g, "savePreset", "()V"));
}

JNIEXPORT void JNICALL GS(java_1control)(JNIEnv *env, jclass cls, jint command)
{
    if (command == 2)   /* show the effects */
    {
        jclass g = (*env)->FindClass(env, "me/rocks/grainstorm/Grainstorm");
        jmethodID m = (*env)->GetStaticMethodID(env, g, "showFx", "([Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;)V");
        (*env)->CallStaticVoidMethod(env, g, m, string_array(env, grainfx, 3), string_array(env, monofx, 3), string_array(env, stereofx, 3));
    }
}

JNIEXPORT void JNICALL GS(java_1set_1track_1source)(JNIEnv *env, jclass cls, jint source)
{
    track_source = source;
}

JNIEXPORT void JNICALL GS(java_1switchfx)(JNIEnv *env, jclass cls, jint track, jstring name)
{
    if (track >= 0 && track < 3) copy_jstring(env, name, effect[track], sizeof effect[track]);
}

/* Writes size bytes of the loaded sample, looped (silence when none), then closes fd. */
static jint record(int fd, long long size)
{
    unsigned char buf[4096];
    jint result = (size > 0) ? 0 : -1;
    for (long long done = 0; result == 0 && done < size; )
    {
        size_t n = (size - done < (long long)sizeof buf) ? (size_t)(size - done) : sizeof buf;
        for (size_t i = 0; i < n; i++) buf[i] = sample_len ? sample[(done + i) % sample_len] : 0;
        if (write(fd, buf, n) != (ssize_t)n) result = -1;
        done += n;
    }
    if (close(fd) != 0) result = -1;
    return result;
}

JNIEXPORT jint JNICALL GS(java_1record_1live)(JNIEnv *env, jclass cls, jint fd)
{
    return record(fd, sample_len ? (long long)sample_len : 4096);
}

JNIEXPORT jint JNICALL GS(java_1record_1loop)(JNIEnv *env, jclass cls, jint fd, jlong loopSize)
{
    return record(fd, loopSize);
}

JNIEXPORT void JNICALL GS(filebrowsercallback)(JNIEnv *env, jclass cls, jstring uri)
{
    jclass g = (*env)->FindClass(env, "me/rocks/grainstorm/Grainstorm");
    jmethodID m = (*env)->GetStaticMethodID(env, g, "getPathfromUri", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring)(*env)->CallStaticObjectMethod(env, g, m, uri);
    if (path == NULL) return;

    char p[4096];
    copy_jstring(env, path, p, sizeof p);
    int fd = (strncmp(p, "pipe:", 5) == 0) ? atoi(p + 5) : (strncmp(p, "file:", 5) == 0) ? open(p + 5, O_RDONLY) : -1;
    if (fd < 0) return;

    unsigned char *data = NULL;
    size_t len = 0, cap = 0;
    ssize_t n;
    do
    {
        if (len == cap) data = realloc(data, cap = cap ? cap * 2 : 65536);
        n = read(fd, data + len, cap - len);
        if (n > 0) len += n;
    } while (n > 0);
    close(fd);
    free(sample);
    sample = data;
    sample_len = len;
}

JNIEXPORT void JNICALL GS(save_1preset_1callback)(JNIEnv *env, jclass cls, jstring name, jstring path)
{
    FILE *f = create_in(env, name, path);
    if (f == NULL) return;
    fprintf(f, "source %d\n", track_source);
    for (int t = 0; t < 3; t++) fprintf(f, "fx%d %s\n", t, effect[t]);
    for (int i = 0; i < NITEMS; i++) fprintf(f, "item%d %d\n", i, items[i].active);
    fclose(f);
}

JNIEXPORT void JNICALL GS(java_1load_1preset)(JNIEnv *env, jclass cls, jstring path)
{
    char line[128];
    FILE *f = open_path(env, path);
    if (f == NULL) return;
    int t, v;
    while (fgets(line, sizeof line, f))
    {
        line[strcspn(line, "\n")] = 0;
        if (sscanf(line, "source %d", &v) == 1) track_source = v;
        else if (sscanf(line, "fx%d ", &t) == 1 && t >= 0 && t < 3) snprintf(effect[t], sizeof effect[t], "%s", line + 4);
        else if (sscanf(line, "item%d %d", &t, &v) == 2 && t >= 0 && t < NITEMS) items[t].active = v != 0;
    }
    fclose(f);
}

JNIEXPORT jboolean JNICALL GS(java_1start_1audio)(JNIEnv *env, jclass cls)
{
    audio_running = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL GS(java_1save_1midimapping)(JNIEnv *env, jclass cls, jstring name, jstring path)
{
    FILE *f = create_in(env, name, path);
    if (f == NULL) return;
    for (int i = 0; i < nassigned; i++) fprintf(f, "%s\n", assigned[i]);
    fclose(f);
}

JNIEXPORT void JNICALL GS(java_1load_1midimapping)(JNIEnv *env, jclass cls, jstring path)
{
    char line[64];
    FILE *f = open_path(env, path);
    if (f == NULL) return;
    nassigned = 0;
    while (nassigned < 32 && fgets(line, sizeof line, f))
    {
        line[strcspn(line, "\n")] = 0;
        snprintf(assigned[nassigned++], sizeof assigned[0], "%s", line);
    }
    fclose(f);
}

JNIEXPORT void JNICALL GS(java_1midi_1assign)(JNIEnv *env, jclass cls, jstring label)
{
    if (nassigned < 32) copy_jstring(env, label, assigned[nassigned++], sizeof assigned[0]);
}
