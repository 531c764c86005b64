/*
 * Stand-in for the native DPI-bypass proxy engine libmvibe_engine.so behind core/EngineNative
 * (jniStartProxy, jniStopProxy, jniForceClose). A small working replacement: it takes the argv that
 * core/ArgsBuilder builds (program name, -i HOST, -p PORT, then DPI options, which it accepts and
 * ignores), serves SOCKS5 (no authentication) on HOST:PORT and relays each CONNECT to its target until
 * stopped. jniStartProxy blocks while serving and returns 0 when stopped, 1 on a bad argument and 2
 * when it cannot listen on the address.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_CLIENTS 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
#define MAX_ENGINES 8
static int stop_fds[MAX_ENGINES]; /* write ends of the stop pipes of serving engines, 0 = free slot */
static int clients[MAX_CLIENTS]; /* client and upstream sockets of live relays, 0 = free slot */

static void track(int fd, int on) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CLIENTS; i++) {
        if (on ? clients[i] == 0 : clients[i] == fd + 1) {
            clients[i] = on ? fd + 1 : 0;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

static int read_full(int fd, void *buf, size_t n) {
    size_t got = 0;
    while (got < n) {
        ssize_t r = recv(fd, (char *)buf + got, n - got, 0);
        if (r <= 0) return -1;
        got += (size_t)r;
    }
    return 0;
}

static int write_full(int fd, const void *buf, size_t n) {
    size_t sent = 0;
    while (sent < n) {
        ssize_t w = send(fd, (const char *)buf + sent, n - sent, MSG_NOSIGNAL);
        if (w <= 0) return -1;
        sent += (size_t)w;
    }
    return 0;
}

static void reply(int fd, unsigned char rep) {
    unsigned char r[10] = {5, rep, 0, 1, 0, 0, 0, 0, 0, 0};
    write_full(fd, r, sizeof r);
}

/* Reads a CONNECT request and connects to its target; returns the upstream socket or -1. */
static int socks_connect(int c) {
    unsigned char h[4], n;
    if (read_full(c, h, 2) || h[0] != 5 || h[1] == 0) return -1;
    unsigned char methods[255];
    if (read_full(c, methods, h[1])) return -1;
    unsigned char choice = 0xFF;
    for (int i = 0; i < h[1]; i++) if (methods[i] == 0) choice = 0;
    unsigned char greet[2] = {5, choice};
    if (write_full(c, greet, 2) || choice) return -1;

    if (read_full(c, h, 4) || h[0] != 5) return -1;
    char host[256];
    unsigned char port[2];
    int family = AF_UNSPEC;
    if (h[3] == 1) {
        unsigned char a[4];
        if (read_full(c, a, 4)) return -1;
        inet_ntop(AF_INET, a, host, sizeof host);
        family = AF_INET;
    } else if (h[3] == 4) {
        unsigned char a[16];
        if (read_full(c, a, 16)) return -1;
        inet_ntop(AF_INET6, a, host, sizeof host);
        family = AF_INET6;
    } else if (h[3] == 3) {
        if (read_full(c, &n, 1) || read_full(c, host, n)) return -1;
        host[n] = 0;
    } else {
        reply(c, 8);
        return -1;
    }
    if (read_full(c, port, 2)) return -1;
    if (h[1] != 1) {
        reply(c, 7);
        return -1;
    }
    char service[8];
    snprintf(service, sizeof service, "%u", (unsigned)(port[0] << 8 | port[1]));
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_family = family;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, service, &hints, &res)) {
        reply(c, 4);
        return -1;
    }
    int u = -1;
    for (ai = res; ai && u < 0; ai = ai->ai_next) {
        u = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (u >= 0 && connect(u, ai->ai_addr, ai->ai_addrlen)) {
            close(u);
            u = -1;
        }
    }
    freeaddrinfo(res);
    if (u < 0) {
        reply(c, errno == ECONNREFUSED ? 5 : 1);
        return -1;
    }
    reply(c, 0);
    return u;
}

static void *relay(void *arg) {
    int c = (int)(intptr_t)arg;
    int u = socks_connect(c);
    if (u >= 0) {
        track(u, 1);
        struct pollfd p[2] = {{c, POLLIN, 0}, {u, POLLIN, 0}};
        char buf[16384];
        int open_in[2] = {1, 1};
        while (open_in[0] || open_in[1]) {
            if (poll(p, 2, -1) < 0 && errno != EINTR) break;
            int fail = 0;
            for (int i = 0; i < 2; i++) {
                if (!open_in[i] || !(p[i].revents & (POLLIN | POLLHUP | POLLERR))) continue;
                ssize_t r = recv(p[i].fd, buf, sizeof buf, 0);
                if (r > 0) {
                    if (write_full(p[1 - i].fd, buf, (size_t)r)) fail = 1;
                } else {
                    /* one side finished: pass the end on, keep the other direction */
                    if (r < 0) fail = 1;
                    open_in[i] = 0;
                    p[i].fd = -1;
                    shutdown(i ? c : u, SHUT_WR);
                }
            }
            if (fail) break;
        }
        track(u, 0);
        close(u);
    }
    track(c, 0);
    close(c);
    return NULL;
}

static int parse_args(JNIEnv *env, jobjectArray args, char *host, size_t hlen, char *port, size_t plen) {
    snprintf(host, hlen, "127.0.0.1");
    snprintf(port, plen, "1080");
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    for (jsize i = 1; i < n; i++) {
        jstring js = (jstring)(*env)->GetObjectArrayElement(env, args, i);
        const char *a = js ? (*env)->GetStringUTFChars(env, js, NULL) : "";
        int is_ip = !strcmp(a, "-i") || !strcmp(a, "--ip");
        int is_port = !strcmp(a, "-p") || !strcmp(a, "--port");
        if (js) (*env)->ReleaseStringUTFChars(env, js, a);
        if (!is_ip && !is_port) continue; /* DPI options: accepted and ignored */
        if (i + 1 >= n) return -1;
        jstring jv = (jstring)(*env)->GetObjectArrayElement(env, args, ++i);
        if (!jv) return -1;
        const char *v = (*env)->GetStringUTFChars(env, jv, NULL);
        snprintf(is_ip ? host : port, is_ip ? hlen : plen, "%s", v);
        (*env)->ReleaseStringUTFChars(env, jv, v);
    }
    char *end;
    long p = strtol(port, &end, 10);
    return (*port && !*end && p > 0 && p < 65536 && *host) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_zendalor_core_EngineNative_jniStartProxy(JNIEnv *env, jobject self, jobjectArray args) {
    char host[256], port[16];
    if (parse_args(env, args, host, sizeof host, port, sizeof port)) return 1;
    /* the stop pipe exists before the port opens, so a stop that follows readiness is never lost */
    int sp[2], slot = -1;
    if (pipe(sp)) return 2;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_ENGINES && slot < 0; i++) if (!stop_fds[i]) stop_fds[slot = i] = sp[1] + 1;
    pthread_mutex_unlock(&lock);
    if (slot < 0) {
        close(sp[0]);
        close(sp[1]);
        return 2;
    }

    struct addrinfo hints = {0}, *res;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_PASSIVE;
    int listen_fd = -1, rc = 0, one = 1;
    if (getaddrinfo(host, port, &hints, &res)) {
        rc = 1;
    } else {
        listen_fd = socket(res->ai_family, SOCK_STREAM, 0);
        setsockopt(listen_fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        if (listen_fd < 0 || bind(listen_fd, res->ai_addr, res->ai_addrlen) || listen(listen_fd, 64)) rc = 2;
        freeaddrinfo(res);
    }

    struct pollfd p[2] = {{listen_fd, POLLIN, 0}, {sp[0], POLLIN, 0}};
    while (!rc) {
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR) continue;
            break;
        }
        if (p[1].revents) break;
        if (!(p[0].revents & POLLIN)) continue;
        int c = accept(listen_fd, NULL, NULL);
        if (c < 0) continue;
        pthread_t t;
        track(c, 1);
        if (pthread_create(&t, NULL, relay, (void *)(intptr_t)c)) {
            track(c, 0);
            close(c);
        } else {
            pthread_detach(t);
        }
    }
    if (listen_fd >= 0) close(listen_fd);
    pthread_mutex_lock(&lock);
    stop_fds[slot] = 0;
    pthread_mutex_unlock(&lock);
    close(sp[0]);
    close(sp[1]);
    return rc;
}

/* Stops every serving engine; with close_all the live relays are cut as well. Returns 0, or -1 if
 * no engine was serving. */
static jint stop(int close_all) {
    int rc = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_ENGINES; i++) {
        if (stop_fds[i] && write(stop_fds[i] - 1, "s", 1) == 1) rc = 0;
    }
    if (close_all) {
        for (int i = 0; i < MAX_CLIENTS; i++) if (clients[i]) shutdown(clients[i] - 1, SHUT_RDWR);
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_zendalor_core_EngineNative_jniStopProxy(JNIEnv *env, jobject self) {
    return stop(0);
}

JNIEXPORT jint JNICALL Java_com_zendalor_core_EngineNative_jniForceClose(JNIEnv *env, jobject self) {
    return stop(1);
}
