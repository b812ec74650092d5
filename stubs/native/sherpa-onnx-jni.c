/*
 * Stand-in for sherpa-onnx's native library sherpa-onnx-jni (not served by any registry here):
 * only OnlinePunctuation's native methods. It runs no model: addPunctuation puts the first letter
 * in upper case and ends the text with a period unless it already ends in punctuation.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <wctype.h>

typedef struct {
    int created;
} Punctuation;

static jlong create(jobject config) {
    if (config == NULL) return 0;
    Punctuation *p = calloc(1, sizeof(Punctuation));
    if (p == NULL) return 0;
    p->created = 1;
    return (jlong) (intptr_t) p;
}

JNIEXPORT jlong JNICALL Java_com_k2fsa_sherpa_onnx_OnlinePunctuation_newFromFile(
        JNIEnv *env, jobject self, jobject config) {
    return create(config);
}

JNIEXPORT jlong JNICALL Java_com_k2fsa_sherpa_onnx_OnlinePunctuation_newFromAsset(
        JNIEnv *env, jobject self, jobject assetManager, jobject config) {
    return create(config);
}

JNIEXPORT jstring JNICALL Java_com_k2fsa_sherpa_onnx_OnlinePunctuation_addPunctuation(
        JNIEnv *env, jobject self, jlong ptr, jstring text) {
    jsize length = (*env)->GetStringLength(env, text);
    jchar *out = malloc((length + 1) * sizeof(jchar));
    if (out == NULL) return NULL;
    (*env)->GetStringRegion(env, text, 0, length, out);
    if (length > 0) {
        out[0] = (jchar) towupper(out[0]);
        jchar last = out[length - 1];
        if (last != '.' && last != '!' && last != '?' && last != ',' && last != ';' && last != ':') {
            out[length++] = '.';
        }
    }
    jstring result = (*env)->NewString(env, out, length);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_com_k2fsa_sherpa_onnx_OnlinePunctuation_delete(
        JNIEnv *env, jobject self, jlong ptr) {
    free((Punctuation *) (intptr_t) ptr);
}
