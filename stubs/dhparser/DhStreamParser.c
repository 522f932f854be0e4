/*
 * Stand-in for the recorder maker's native stream parser library (libDhStreamParser.so) that
 * com.stream.dhparser.DhStreamParser loads. It parses this project's own test framing, shared
 * with stubs/dvr/DvrStandIn.java, not the maker's format.
 *
 * Framing: each frame is a 12-byte header followed by its payload.
 *   0..3  marker 'S' 'T' 'F' 'R'
 *   4     encode type (DvrProtocol.DH_ENCODE_*: 4 H.264, 1 MPEG-4, 0xe G.711A, 0x14 AMR)
 *   5     key flag (1 = key frame)
 *   6     frame rate
 *   7     check byte: XOR of bytes 4..6 and 8..11, XOR 0xA5
 *   8..11 payload length, little-endian
 * Bytes that do not form a valid header are dropped one at a time until the next one does.
 *
 * Build: gcc -O2 -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        -o libDhStreamParser.so stubs/dhparser/DhStreamParser.c
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define HDR 12

typedef struct {
    unsigned char *buf;
    size_t len, pos, cap, skip; /* skip: bytes still to drop of an oversized frame */
    jlong mode;
} Parser;

static int header_ok(const unsigned char *h) {
    unsigned char c = 0xA5;
    int i;
    if (memcmp(h, "STFR", 4)) return 0;
    for (i = 4; i < HDR; i++) if (i != 7) c ^= h[i];
    return c == h[7];
}

/* The bytes of a heap ByteBuffer: its array, with the array index of buffer index 0. */
static jbyteArray buffer_array(JNIEnv *env, jobject bb, jint *off) {
    jclass cls = (*env)->GetObjectClass(env, bb);
    jbyteArray arr = (jbyteArray)(*env)->CallObjectMethod(env, bb,
        (*env)->GetMethodID(env, cls, "array", "()[B"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    *off = (*env)->CallIntMethod(env, bb, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
    return arr;
}

static jint buffer_int(JNIEnv *env, jobject bb, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, bb);
    return (*env)->CallIntMethod(env, bb, (*env)->GetMethodID(env, cls, name, "()I"));
}

JNIEXPORT jlong JNICALL Java_com_stream_dhparser_DhStreamParser_Initialize(JNIEnv *env, jclass c) {
    return (jlong)(intptr_t)calloc(1, sizeof(Parser));
}

JNIEXPORT jlong JNICALL Java_com_stream_dhparser_DhStreamParser_SetParserMode(JNIEnv *env, jclass c,
        jlong h, jlong mode) {
    if (h) ((Parser *)(intptr_t)h)->mode = mode;
    return 0;
}

JNIEXPORT void JNICALL Java_com_stream_dhparser_DhStreamParser_Destroy(JNIEnv *env, jclass c, jlong h) {
    Parser *p = (Parser *)(intptr_t)h;
    if (p) { free(p->buf); free(p); }
}

JNIEXPORT jint JNICALL Java_com_stream_dhparser_DhStreamParser_InputData(JNIEnv *env, jclass c,
        jlong h, jobject in) {
    Parser *p = (Parser *)(intptr_t)h;
    jint off, pos, n;
    size_t drop;
    jbyteArray arr;
    if (!p || !in || !(arr = buffer_array(env, in, &off))) return -1;
    pos = buffer_int(env, in, "position");
    n = buffer_int(env, in, "limit") - pos;
    if (n <= 0) return 0;
    drop = p->skip < (size_t)n ? p->skip : (size_t)n;
    p->skip -= drop;
    pos += (jint)drop;
    if ((n -= (jint)drop) == 0) return 0;
    if (p->pos) { /* compact: keep only unconsumed bytes */
        memmove(p->buf, p->buf + p->pos, p->len - p->pos);
        p->len -= p->pos;
        p->pos = 0;
    }
    if (p->len + n > p->cap) {
        size_t cap = (p->len + n) * 2;
        unsigned char *b = realloc(p->buf, cap);
        if (!b) return -1;
        p->buf = b;
        p->cap = cap;
    }
    (*env)->GetByteArrayRegion(env, arr, off + pos, n, (jbyte *)p->buf + p->len);
    p->len += n;
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_stream_dhparser_DhStreamParser_GetOneFrame(JNIEnv *env, jclass c,
        jlong h, jobject out, jobject info) {
    Parser *p = (Parser *)(intptr_t)h;
    jclass ic = (*env)->GetObjectClass(env, info);
    jint size = 0, type = 0, key = 0, rate = 0, off = 0, room;
    jbyteArray arr = out ? buffer_array(env, out, &off) : NULL;
    room = arr ? buffer_int(env, out, "capacity") : 0;
    while (p && p->len - p->pos >= HDR) {
        unsigned char *hd = p->buf + p->pos;
        size_t avail = p->len - p->pos - HDR, n;
        if (!header_ok(hd)) { p->pos++; continue; }
        n = hd[8] | hd[9] << 8 | hd[10] << 16 | (size_t)hd[11] << 24;
        if (n > (size_t)room) { /* too big for the caller: drop it, now and as it arrives */
            size_t d = n < avail ? n : avail;
            p->pos += HDR + d;
            p->skip = n - d;
            continue;
        }
        if (n > avail) break; /* wait for the rest */
        (*env)->SetByteArrayRegion(env, arr, off, (jsize)n, (jbyte *)hd + HDR);
        size = (jint)n; type = hd[4]; key = hd[5]; rate = hd[6];
        p->pos += HDR + n;
        break;
    }
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, ic, "Framesize", "I"), size);
    if (size) {
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, ic, "VideoTpye", "I"), type);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, ic, "Iframe", "I"), key ? 0 : 1);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, ic, "FrameRate", "I"), rate);
    }
    return info;
}
