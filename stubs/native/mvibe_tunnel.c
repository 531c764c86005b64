/*
 * Stand-in for the native tun-to-SOCKS5 bridge libmvibe_tunnel.so (hev-socks5-tunnel style) behind
 * core/TunnelNative (TProxyStartService, TProxyStopService, TProxyGetStats). A plain stand-in for the
 * part that works on the tun device: it reads the YAML file core/TunnelHevConfig writes, refuses one
 * without a socks5 address and port (IllegalArgumentException), holds a duplicate of the tun
 * descriptor until stopped, and reports four counters [tx packets, tx bytes, rx packets, rx bytes] of
 * what it moved. It moves no packets, so they stay at zero.
 */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int held_fd = -1;
static jlong counters[4];

static void throw_iae(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* Trims blanks and one pair of surrounding quotes in place. */
static char *scalar(char *s) {
    while (isspace((unsigned char)*s)) s++;
    char *e = s + strlen(s);
    while (e > s && isspace((unsigned char)e[-1])) *--e = 0;
    if (e - s >= 2 && (*s == '\'' || *s == '"') && e[-1] == *s) {
        e[-1] = 0;
        s++;
    }
    return s;
}

/* Reads socks5.address and socks5.port; returns 0 when both are there and the port is valid. */
static int read_socks5(const char *path, char *addr, size_t alen, long *port) {
    FILE *f = fopen(path, "r");
    if (!f) return -1;
    char line[1024], section[64] = "";
    *addr = 0;
    *port = -1;
    while (fgets(line, sizeof line, f)) {
        char *hash = strchr(line, '#');
        if (hash) *hash = 0;
        char *colon = strchr(line, ':');
        if (!colon) continue;
        *colon = 0;
        if (!isspace((unsigned char)line[0])) {
            snprintf(section, sizeof section, "%s", scalar(line));
            continue;
        }
        if (strcmp(section, "socks5")) continue;
        char *key = scalar(line), *val = scalar(colon + 1);
        if (!strcmp(key, "address")) {
            snprintf(addr, alen, "%s", val);
        } else if (!strcmp(key, "port")) {
            char *end;
            *port = strtol(val, &end, 10);
            if (!*val || *end) *port = -1;
        }
    }
    fclose(f);
    return *addr && *port > 0 && *port < 65536 ? 0 : -1;
}

static void stop_locked(void) {
    if (held_fd >= 0) close(held_fd);
    held_fd = -1;
}

JNIEXPORT void JNICALL Java_com_zendalor_core_TunnelNative_TProxyStartService(JNIEnv *env, jobject self, jstring configPath, jint tunFd) {
    char addr[256], msg[512];
    long port;
    const char *path = configPath ? (*env)->GetStringUTFChars(env, configPath, NULL) : NULL;
    int bad = !path || read_socks5(path, addr, sizeof addr, &port);
    snprintf(msg, sizeof msg, "tunnel config without socks5 address and port: %s", path ? path : "null");
    if (path) (*env)->ReleaseStringUTFChars(env, configPath, path);
    if (bad) {
        throw_iae(env, msg);
        return;
    }
    pthread_mutex_lock(&lock);
    stop_locked();
    held_fd = dup(tunFd);
    memset(counters, 0, sizeof counters);
    pthread_mutex_unlock(&lock);
    if (held_fd < 0) {
        snprintf(msg, sizeof msg, "bad tun descriptor %d", (int)tunFd);
        throw_iae(env, msg);
    }
}

JNIEXPORT void JNICALL Java_com_zendalor_core_TunnelNative_TProxyStopService(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    stop_locked();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlongArray JNICALL Java_com_zendalor_core_TunnelNative_TProxyGetStats(JNIEnv *env, jobject self) {
    jlongArray out = (*env)->NewLongArray(env, 4);
    if (!out) return NULL;
    pthread_mutex_lock(&lock);
    (*env)->SetLongArrayRegion(env, out, 0, 4, counters);
    pthread_mutex_unlock(&lock);
    return out;
}
