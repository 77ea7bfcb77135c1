/*
 * Stand-in for libmomo_llama.so (llama.cpp behind JNI), which is not available here.
 * build/prepare-android.sh compiles it with gcc and the JDK's JNI headers into
 * target/native/libmomo_llama.so; MomoLlamaNative loads it with System.loadLibrary("momo_llama")
 * through java.library.path. It provides the seven functions MomoLlamaNative.kt declares:
 * - nativeInitEngine accepts a GGUF file (magic "GGUF", then version, tensor and key/value counts)
 *   and returns a handle, 0 for anything else;
 * - nativeTokenize splits text into pieces (ChatML markers "<|...|>", runs of letters/digits,
 *   single other characters) and gives each piece a hashed id;
 * - nativeGenerate streams through LlamaTokenCallback.onToken the words of the prompt's last user
 *   turn, one per token, stopping at maxTokens, at the end of those words or at nativeStop; it
 *   returns the number of tokens sent, or -2 when the prompt's pieces exceed the context;
 * - nativeStop, nativeFree, nativeGetMetadataJson and nativeIsLibraryLoaded.
 */
#include <jni.h>
#include <ctype.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VOCAB_SIZE 151936u

typedef struct {
    char *path;
    int context_size;
    int threads;
    long long ram_mb;
    long long file_size;
    uint32_t version;
    uint64_t tensor_count;
    uint64_t kv_count;
    volatile int stop;
} engine_t;

static int is_word_byte(unsigned char c) { return isalnum(c) || c >= 0x80; }

/* Finds the next piece of s[0..len) from *pos; returns its length (0 at the end) and its start. */
static int next_piece(const char *s, int len, int *pos, int *start) {
    int i = *pos;
    while (i < len && isspace((unsigned char)s[i])) i++;
    if (i >= len) { *pos = i; return 0; }
    *start = i;
    if (s[i] == '<' && i + 1 < len && s[i + 1] == '|') {
        const char *end = strstr(s + i + 2, "|>");
        if (end != NULL && end + 2 <= s + len) i = (int)(end - s) + 2; else i++;
    } else if (is_word_byte((unsigned char)s[i])) {
        while (i < len && is_word_byte((unsigned char)s[i])) i++;
    } else {
        i++;
    }
    *pos = i;
    return i - *start;
}

static int count_pieces(const char *s, int len) {
    int pos = 0, start = 0, n = 0;
    while (next_piece(s, len, &pos, &start) > 0) n++;
    return n;
}

static jint piece_id(const char *s, int n) {
    uint32_t h = 2166136261u; /* FNV-1a */
    for (int i = 0; i < n; i++) { h ^= (unsigned char)s[i]; h *= 16777619u; }
    return (jint)(h % VOCAB_SIZE);
}

JNIEXPORT jlong JNICALL Java_com_velrirex_features_ai_MomoLlamaNative_nativeInitEngine(
        JNIEnv *env, jclass cls, jstring modelPath, jint contextSize, jint threadCount, jlong availableRamMb) {
    (void)cls;
    if (modelPath == NULL || contextSize <= 0) return 0;
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    if (path == NULL) return 0;
    FILE *f = fopen(path, "rb");
    unsigned char header[24];
    size_t got = f ? fread(header, 1, sizeof header, f) : 0;
    engine_t *e = NULL;
    if (got == sizeof header && memcmp(header, "GGUF", 4) == 0) {
        e = calloc(1, sizeof *e);
        if (e != NULL) {
            e->path = strdup(path);
            e->context_size = contextSize;
            e->threads = threadCount;
            e->ram_mb = availableRamMb;
            for (int i = 3; i >= 0; i--) e->version = (e->version << 8) | header[4 + i];
            for (int i = 7; i >= 0; i--) e->tensor_count = (e->tensor_count << 8) | header[8 + i];
            for (int i = 7; i >= 0; i--) e->kv_count = (e->kv_count << 8) | header[16 + i];
            fseek(f, 0, SEEK_END);
            e->file_size = ftell(f);
        }
    }
    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    return (jlong)(intptr_t)e;
}

JNIEXPORT jintArray JNICALL Java_com_velrirex_features_ai_MomoLlamaNative_nativeTokenize(
        JNIEnv *env, jclass cls, jlong handle, jstring text) {
    (void)cls; (void)handle;
    if (text == NULL) return (*env)->NewIntArray(env, 0);
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    int len = (int)strlen(s);
    int n = count_pieces(s, len);
    jint *ids = malloc(sizeof(jint) * (n > 0 ? n : 1));
    int pos = 0, start = 0, k = 0, plen;
    while ((plen = next_piece(s, len, &pos, &start)) > 0) ids[k++] = piece_id(s + start, plen);
    jintArray out = (*env)->NewIntArray(env, n);
    if (out != NULL) (*env)->SetIntArrayRegion(env, out, 0, n, ids);
    free(ids);
    (*env)->ReleaseStringUTFChars(env, text, s);
    return out;
}

JNIEXPORT jint JNICALL Java_com_velrirex_features_ai_MomoLlamaNative_nativeGenerate(
        JNIEnv *env, jclass cls, jlong handle, jstring prompt, jint maxTokens, jobject callback) {
    (void)cls;
    engine_t *e = (engine_t *)(intptr_t)handle;
    if (e == NULL || prompt == NULL || callback == NULL) return -1;
    const char *p = (*env)->GetStringUTFChars(env, prompt, NULL);
    int len = (int)strlen(p);
    if (count_pieces(p, len) > e->context_size) {
        (*env)->ReleaseStringUTFChars(env, prompt, p);
        return -2;
    }
    e->stop = 0;

    /* The last user turn of a ChatML prompt, or the whole text when it has none. */
    static const char *user_marker = "<|im_start|>user";
    const char *from = p, *to = p + len, *found, *last = NULL;
    for (const char *q = p; (found = strstr(q, user_marker)) != NULL; q = found + 1) last = found;
    if (last != NULL) {
        from = last + strlen(user_marker);
        const char *end = strstr(from, "<|im_end|>");
        if (end != NULL) to = end;
    }

    jclass cb_class = (*env)->GetObjectClass(env, callback);
    jmethodID on_token = (*env)->GetMethodID(env, cb_class, "onToken", "(Ljava/lang/String;)V");
    if (on_token == NULL) {
        (*env)->ReleaseStringUTFChars(env, prompt, p);
        return -1;
    }
    int sent = 0;
    const char *w = from;
    char *buf = malloc((size_t)(to - from) + 2);
    while (sent < maxTokens && !e->stop) {
        while (w < to && isspace((unsigned char)*w)) w++;
        if (w >= to) break;
        const char *we = w;
        while (we < to && !isspace((unsigned char)*we)) we++;
        int n = 0;
        if (sent > 0) buf[n++] = ' ';
        memcpy(buf + n, w, (size_t)(we - w));
        buf[n + (we - w)] = '\0';
        jstring token = (*env)->NewStringUTF(env, buf);
        (*env)->CallVoidMethod(env, callback, on_token, token);
        (*env)->DeleteLocalRef(env, token);
        if ((*env)->ExceptionCheck(env)) break;
        sent++;
        w = we;
    }
    free(buf);
    (*env)->ReleaseStringUTFChars(env, prompt, p);
    return sent;
}

JNIEXPORT void JNICALL Java_com_velrirex_features_ai_MomoLlamaNative_nativeStop(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    engine_t *e = (engine_t *)(intptr_t)handle;
    if (e != NULL) e->stop = 1;
}

JNIEXPORT void JNICALL Java_com_velrirex_features_ai_MomoLlamaNative_nativeFree(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    engine_t *e = (engine_t *)(intptr_t)handle;
    if (e == NULL) return;
    free(e->path);
    free(e);
}

JNIEXPORT jstring JNICALL Java_com_velrirex_features_ai_MomoLlamaNative_nativeGetMetadataJson(
        JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    engine_t *e = (engine_t *)(intptr_t)handle;
    if (e == NULL) return (*env)->NewStringUTF(env, "{}");
    size_t plen = strlen(e->path);
    char *escaped = malloc(plen * 2 + 1), *o = escaped;
    for (size_t i = 0; i < plen; i++) {
        if (e->path[i] == '"' || e->path[i] == '\\') *o++ = '\\';
        *o++ = e->path[i];
    }
    *o = '\0';
    char *json = malloc(plen * 2 + 256);
    sprintf(json, "{\"path\":\"%s\",\"ggufVersion\":%u,\"tensorCount\":%llu,\"kvCount\":%llu,"
            "\"fileSizeBytes\":%lld,\"contextSize\":%d,\"threads\":%d,\"availableRamMb\":%lld}",
            escaped, e->version, (unsigned long long)e->tensor_count, (unsigned long long)e->kv_count,
            e->file_size, e->context_size, e->threads, e->ram_mb);
    jstring out = (*env)->NewStringUTF(env, json);
    free(json);
    free(escaped);
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_velrirex_features_ai_MomoLlamaNative_nativeIsLibraryLoaded(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    return JNI_TRUE;
}
