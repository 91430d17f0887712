/*
 * Stands in for libviplexcore, NovaStar's ViPlex Core SDK, which drives NovaStar LED controllers
 * over the network and can't be had here. It keeps one controller in memory: IP 127.0.0.1, serial
 * number NOVA00000001, user admin with password 123456, its screen power (OPEN or CLOSE) and
 * brightness ratio. Each call answers at once through its callback: code 0 and the controller's
 * JSON on success, code 1 otherwise. Screen calls need a login to the controller's serial number.
 */
#include <stdio.h>
#include <string.h>

typedef void (*callback)(int code, const char *data);

static const char *IP = "127.0.0.1";
static const char *SN = "NOVA00000001";
static const char *PASSWORD = "123456";

static int logged_in = 0;
static char power[8] = "OPEN";
static char ratio[32] = "100.0";

/* Copies the value of the first "key" in json, a string without its quotes or a number, to out. */
static int field(const char *json, const char *key, char *out, size_t size) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\":", key);
    const char *p = strstr(json, pattern);
    if (!p) return 0;
    p += strlen(pattern);
    size_t n = 0;
    if (*p == '"') {
        p++;
        while (p[n] && p[n] != '"') n++;
    } else {
        while (p[n] && p[n] != ',' && p[n] != '}') n++;
    }
    if (n >= size) return 0;
    memcpy(out, p, n);
    out[n] = 0;
    return 1;
}

static int has(const char *json, const char *key, const char *value) {
    char found[64];
    return field(json, key, found, sizeof found) && strcmp(found, value) == 0;
}

/* Whether the request is for the controller and its session is logged in. */
static int session(const char *json) {
    return logged_in && has(json, "sn", SN);
}

int nvInit(const char *sdkRootDir, const char *data) {
    return 0;
}

void nvSearchAppointIpAsync(const char *data, callback cb) {
    char reply[128];
    if (has(data, "ip", IP)) {
        snprintf(reply, sizeof reply, "{\"sn\":\"%s\",\"ip\":\"%s\"}", SN, IP);
        cb(0, reply);
    } else {
        cb(1, "{\"errorMessage\":\"No device found\"}");
    }
}

void nvLoginAsync(const char *data, callback cb) {
    int ok = has(data, "sn", SN) && has(data, "username", "admin") && has(data, "password", PASSWORD);
    if (ok) logged_in = 1;
    cb(ok ? 0 : 1, ok ? "{\"logined\":true}" : "{\"logined\":false}");
}

void nvLogoutAsync(const char *data, callback cb) {
    int ok = session(data);
    logged_in = 0;
    cb(ok ? 0 : 1, ok ? "disconnectSuccess" : "disconnectFailed");
}

void nvGetScreenPowerStateAsync(const char *data, callback cb) {
    char reply[64];
    snprintf(reply, sizeof reply, "{\"state\":\"%s\"}", power);
    cb(session(data) ? 0 : 1, session(data) ? reply : "{}");
}

void nvSetScreenPowerStateAsync(const char *data, callback cb) {
    char state[8];
    int ok = session(data) && field(data, "state", state, sizeof state) &&
             (strcmp(state, "OPEN") == 0 || strcmp(state, "CLOSE") == 0);
    if (ok) strcpy(power, state);
    cb(ok ? 0 : 1, "{}");
}

void nvGetScreenBrightnessAsync(const char *data, callback cb) {
    char reply[64];
    snprintf(reply, sizeof reply, "{\"ratio\":%s}", ratio);
    cb(session(data) ? 0 : 1, session(data) ? reply : "{}");
}

void nvSetScreenBrightnessAsync(const char *data, callback cb) {
    char value[32];
    int ok = session(data) && field(data, "ratio", value, sizeof value);
    if (ok) strcpy(ratio, value);
    cb(ok ? 0 : 1, "{}");
}
