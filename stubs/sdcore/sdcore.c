/*
 * STAND-IN for the app's native core "sdcore" (libsdcore.so, loaded by SdcStub).
 *
 * The real core is a renderer with its own terrain data format; it is not rebuilt here. This
 * stand-in implements only the natives that the app calls, from what their callers expect. It
 * draws no terrain: the image is sky, ground and one mark for each mountain in view, worked out
 * from the data and the draw parameters it is given.
 *
 * Data format of this stand-in (the built-in asset SanzaDoutei.bin, and the SD-card files
 * Download/SanzaDoutei.<name>.bin): plain text in UTF-8, lines ending in LF or CRLF.
 *   line 1:   SDCORE-STUB-DATA <version>          version 1 is the one supported
 *   each further line, one mountain, fields separated by blanks:
 *             <category> <latitude> <longitude> <altitude in m> <name>
 *   category 1..6 in the order of SdcParam's bMt100, bMt200, bMt300, bMtGsi, bMtOther1,
 *   bMtOther2; latitude and longitude in degrees; the name is the rest of the line.
 *   Empty lines and lines starting with '#' are skipped.
 *
 * Error codes (GetLastError): 1 cancelled, 901 out of memory, 902 data not valid,
 * 903 data version not supported.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "jp_velretra_sd_navi_SdcStub.h"

#define ERR_CANCELED 1
#define ERR_NO_MEMORY 901
#define ERR_INVALID_DATA 902
#define ERR_UNSUPPORTED_VERSION 903
#define DATA_HEADER "SDCORE-STUB-DATA "
#define DATA_VERSION 1
#define EARTH_RADIUS 6371000.0
#define REFRACTION 0.13         /* share of the earth's curvature that refraction takes back */
#define MIN_DISTANCE 100.0      /* mountains nearer than this are the viewpoint itself */
#define MARK_HALF 3             /* a mark is a square of 2 * MARK_HALF + 1 image pixels */
#define TOUCH_RADIUS 32.0       /* view pixels within which a touch finds a mark */
#define COLOR_SKY 0xFF87CEEB
#define COLOR_GROUND 0xFF556B2F
#define COLOR_MARK 0xFFFF1744

typedef struct {
    int cat;
    double lat, lon, alt;
    char name[128];
} Mountain;

typedef struct {
    int idx;                    /* 1-based index into the mountains */
    int x, y;                   /* image pixels */
    double dist;
} Mark;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int imgW, imgH;
static char *data;
static int dataSize, dataFilled;
static volatile int cancelInit, stopImage;
static int lastError;
static float magRatio = 1.0f;
static Mountain *mts;
static int nMt;
/* the last image made */
static int hasImage;
static double lastLat, lastLon, lastDir, lastAngle, focalPx;
static unsigned char *pixels;   /* index of the mountain marked at each pixel, 0 for none */
static Mark *marks;
static int nMarks;
static double angleX, angleY;

static double rad(double deg) { return deg * M_PI / 180.0; }
static double deg(double rad) { return rad * 180.0 / M_PI; }

static double wrap180(double d) {
    while (d > 180.0) d -= 360.0;
    while (d < -180.0) d += 360.0;
    return d;
}

/* great-circle distance in m and initial bearing in degrees from (lat1, lon1) to (lat2, lon2) */
static double distanceTo(double lat1, double lon1, double lat2, double lon2, double *bearing) {
    double p1 = rad(lat1), p2 = rad(lat2), dl = rad(lon2 - lon1);
    double a = sin((p2 - p1) / 2) * sin((p2 - p1) / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2);
    *bearing = deg(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)));
    return 2 * EARTH_RADIUS * atan2(sqrt(a), sqrt(1 - a));
}

static Mountain *mountain(int idx) {
    return (idx >= 1 && idx <= nMt) ? &mts[idx - 1] : NULL;
}

static void freeImage(void) {
    free(pixels);
    free(marks);
    pixels = NULL;
    marks = NULL;
    nMarks = 0;
    hasImage = 0;
}

JNIEXPORT void JNICALL Java_jp_velretra_sd_1navi_SdcStub_Reset(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    freeImage();
    free(data);
    free(mts);
    data = NULL;
    mts = NULL;
    nMt = dataSize = dataFilled = imgW = imgH = 0;
    lastError = 0;
    lastLat = lastLon = 0.0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_jp_velretra_sd_1navi_SdcStub_SetupSdCore(JNIEnv *env, jclass cls,
        jint w, jint h, jint size) {
    pthread_mutex_lock(&lock);
    imgW = w;
    imgH = h;
    free(data);
    data = malloc(size > 0 ? size : 1);
    dataSize = size;
    dataFilled = 0;
    if (data == NULL || w <= 0 || h <= 0) lastError = ERR_NO_MEMORY;
    pthread_mutex_unlock(&lock);
    return data != NULL && w > 0 && h > 0;
}

JNIEXPORT jboolean JNICALL Java_jp_velretra_sd_1navi_SdcStub_SetSdData(JNIEnv *env, jclass cls,
        jbyteArray buff, jint start, jint n) {
    if (cancelInit) {
        lastError = ERR_CANCELED;
        return JNI_FALSE;
    }
    if (data == NULL || start < 0 || n < 0 || start + n > dataSize || n > (*env)->GetArrayLength(env, buff)) {
        lastError = ERR_INVALID_DATA;
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, buff, 0, n, (jbyte *) (data + start));
    if (start + n > dataFilled) dataFilled = start + n;
    return JNI_TRUE;
}

/* reads the mountains out of the data; returns 0 or an error code */
static int parseData(void) {
    char *text = malloc(dataSize + 1), *line, *save = NULL;
    int cap = 16, version;
    if (text == NULL) return ERR_NO_MEMORY;
    memcpy(text, data, dataSize);
    text[dataSize] = '\0';
    if (strncmp(text, DATA_HEADER, strlen(DATA_HEADER)) != 0) {
        free(text);
        return ERR_INVALID_DATA;
    }
    version = atoi(text + strlen(DATA_HEADER));
    if (version != DATA_VERSION) {
        free(text);
        return ERR_UNSUPPORTED_VERSION;
    }
    mts = malloc(cap * sizeof(Mountain));
    nMt = 0;
    strtok_r(text, "\n", &save);        /* the header */
    while (mts != NULL && (line = strtok_r(NULL, "\n", &save)) != NULL) {
        Mountain m;
        int used = 0;
        size_t len = strlen(line);
        if (len > 0 && line[len - 1] == '\r') line[--len] = '\0';
        if (len == 0 || line[0] == '#') continue;
        if (sscanf(line, "%d %lf %lf %lf %n", &m.cat, &m.lat, &m.lon, &m.alt, &used) != 4
                || used == 0 || m.cat < 1 || m.cat > 6 || line[used] == '\0') {
            free(text);
            return ERR_INVALID_DATA;
        }
        snprintf(m.name, sizeof(m.name), "%s", line + used);
        if (nMt == cap) {
            Mountain *more = realloc(mts, (cap *= 2) * sizeof(Mountain));
            if (more == NULL) free(mts);
            mts = more;
            if (mts == NULL) break;
        }
        mts[nMt++] = m;
    }
    free(text);
    return mts == NULL ? ERR_NO_MEMORY : 0;
}

JNIEXPORT jboolean JNICALL Java_jp_velretra_sd_1navi_SdcStub_InitializeSdCore(JNIEnv *env, jclass cls,
        jobject context) {
    int err;
    pthread_mutex_lock(&lock);
    freeImage();
    free(mts);
    mts = NULL;
    nMt = 0;
    if (cancelInit) err = ERR_CANCELED;
    else if (data == NULL || dataFilled < dataSize) err = ERR_INVALID_DATA;
    else err = parseData();
    if (err != 0) {
        free(mts);
        mts = NULL;
        nMt = 0;
        lastError = err;
    }
    pthread_mutex_unlock(&lock);
    return err == 0;
}

JNIEXPORT void JNICALL Java_jp_velretra_sd_1navi_SdcStub_CancelInit(JNIEnv *env, jclass cls, jboolean force) {
    cancelInit = force;
}

JNIEXPORT jint JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetLastError(JNIEnv *env, jclass cls) {
    return lastError;
}

JNIEXPORT jstring JNICALL Java_jp_velretra_sd_1navi_SdcStub_ErrorExp(JNIEnv *env, jclass cls, jint code) {
    const char *text;
    switch (code) {
        case 0: text = "エラーなし"; break;
        case ERR_CANCELED: text = "中断されました"; break;
        case ERR_NO_MEMORY: text = "メモリが不足しています"; break;
        case ERR_INVALID_DATA: text = "地形データが正しくありません"; break;
        case ERR_UNSUPPORTED_VERSION: text = "地形データのバージョンに対応していません"; break;
        default: text = "不明なエラー"; break;
    }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_jp_velretra_sd_1navi_SdcStub_SetMagRatio(JNIEnv *env, jclass cls, jfloat ratio) {
    magRatio = ratio > 0 ? ratio : 1.0f;
}

static double getDouble(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    return (*env)->GetDoubleField(env, obj, (*env)->GetFieldID(env, cls, name, "D"));
}

static int getBoolean(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    return (*env)->GetBooleanField(env, obj, (*env)->GetFieldID(env, cls, name, "Z"));
}

JNIEXPORT jboolean JNICALL Java_jp_velretra_sd_1navi_SdcStub_SdcMakeImage(JNIEnv *env, jclass cls, jobject param) {
    static const char *flagNames[6] = {"bMt100", "bMt200", "bMt300", "bMtGsi", "bMtOther1", "bMtOther2"};
    jclass pc = (*env)->GetObjectClass(env, param);
    double lat = getDouble(env, param, pc, "gLat"), lon = getDouble(env, param, pc, "gLon");
    double dir = getDouble(env, param, pc, "gDir"), dist = getDouble(env, param, pc, "gDist");
    double angle = getDouble(env, param, pc, "gAngle"), lens = getDouble(env, param, pc, "gLens");
    double altOffs = getDouble(env, param, pc, "gAltOffs");
    int flags[6], i, j, w, h;
    double focal;
    Mark *newMarks;
    unsigned char *newPixels;
    int n = 0;

    for (i = 0; i < 6; i++) flags[i] = getBoolean(env, param, pc, flagNames[i]);
    stopImage = 0;
    pthread_mutex_lock(&lock);
    w = imgW;
    h = imgH;
    if (mts == NULL || lens <= 0) {
        lastError = ERR_INVALID_DATA;
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    /* 35 mm film: 36 mm wide, so half the horizontal field of view is atan(18 / lens) */
    focal = (w / 2.0) / (18.0 / lens);
    newMarks = malloc((nMt > 0 ? nMt : 1) * sizeof(Mark));
    newPixels = calloc((size_t) w * h, 1);
    if (newMarks == NULL || newPixels == NULL) {
        free(newMarks);
        free(newPixels);
        lastError = ERR_NO_MEMORY;
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    for (i = 0; i < nMt && !stopImage; i++) {
        Mountain *m = &mts[i];
        double bearing, d = distanceTo(lat, lon, m->lat, m->lon, &bearing), rel, elev, x, y;
        if (!flags[m->cat - 1] || d < MIN_DISTANCE || d > dist) continue;
        rel = wrap180(bearing - dir);
        elev = deg(atan2(m->alt - altOffs - d * d / (2 * EARTH_RADIUS) * (1 - REFRACTION), d));
        if (fabs(rel) >= 90.0 || fabs(elev - angle) >= 90.0) continue;
        x = w / 2.0 + focal * tan(rad(rel));
        y = h / 2.0 - focal * tan(rad(elev - angle));
        if (x < 0 || x >= w || y < 0 || y >= h) continue;
        newMarks[n].idx = i + 1;
        newMarks[n].x = (int) x;
        newMarks[n].y = (int) y;
        newMarks[n].dist = d;
        n++;
    }
    if (stopImage) {
        free(newMarks);
        free(newPixels);
        lastError = ERR_CANCELED;
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    /* farthest first, so that nearer marks lie on top */
    for (i = 1; i < n; i++) {
        Mark k = newMarks[i];
        for (j = i - 1; j >= 0 && newMarks[j].dist < k.dist; j--) newMarks[j + 1] = newMarks[j];
        newMarks[j + 1] = k;
    }
    for (i = 0; i < n; i++) {
        int x, y;
        for (y = newMarks[i].y - MARK_HALF; y <= newMarks[i].y + MARK_HALF; y++)
            for (x = newMarks[i].x - MARK_HALF; x <= newMarks[i].x + MARK_HALF; x++)
                if (x >= 0 && x < w && y >= 0 && y < h)
                    newPixels[y * w + x] = newMarks[i].idx > 255 ? 255 : newMarks[i].idx;
    }
    freeImage();
    marks = newMarks;
    nMarks = n;
    pixels = newPixels;
    lastLat = lat;
    lastLon = lon;
    lastDir = dir;
    lastAngle = angle;
    focalPx = focal;
    hasImage = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_jp_velretra_sd_1navi_SdcStub_SdcStopImage(JNIEnv *env, jclass cls) {
    stopImage = 1;
}

JNIEXPORT jboolean JNICALL Java_jp_velretra_sd_1navi_SdcStub_SdcGetBitmap(JNIEnv *env, jclass cls, jobject bitmap) {
    jintArray colors;
    jint *c;
    int x, y, horizon;
    pthread_mutex_lock(&lock);
    if (!hasImage || (colors = (*env)->NewIntArray(env, imgW * imgH)) == NULL) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    c = (*env)->GetIntArrayElements(env, colors, NULL);
    horizon = (int) (imgH / 2.0 + focalPx * tan(rad(lastAngle)));
    for (y = 0; y < imgH; y++)
        for (x = 0; x < imgW; x++)
            c[y * imgW + x] = pixels[y * imgW + x] ? COLOR_MARK : (y < horizon ? COLOR_SKY : COLOR_GROUND);
    (*env)->ReleaseIntArrayElements(env, colors, c, 0);
    (*env)->CallVoidMethod(env, bitmap,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V"),
            colors, 0, imgW, 0, 0, imgW, imgH);
    pthread_mutex_unlock(&lock);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jint JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetMtIdx(JNIEnv *env, jclass cls, jint vx, jint vy) {
    double x = vx / magRatio, y = vy / magRatio, best = TOUCH_RADIUS / magRatio;
    int i, idx = 0;
    pthread_mutex_lock(&lock);
    for (i = 0; hasImage && i < nMarks; i++) {
        double d = hypot(marks[i].x - x, marks[i].y - y);
        if (d <= best) {
            best = d;
            idx = marks[i].idx;
        }
    }
    pthread_mutex_unlock(&lock);
    return idx;
}

JNIEXPORT jstring JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetMtInfoText(JNIEnv *env, jclass cls, jint idx) {
    char text[256];
    double bearing;
    Mountain *m;
    pthread_mutex_lock(&lock);
    m = mountain(idx);
    if (m != NULL)
        snprintf(text, sizeof(text), "%s\n標高 %.0fm\n距離 %.1fkm", m->name, m->alt,
                distanceTo(lastLat, lastLon, m->lat, m->lon, &bearing) / 1000.0);
    pthread_mutex_unlock(&lock);
    return m != NULL ? (*env)->NewStringUTF(env, text) : NULL;
}

JNIEXPORT jstring JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetMtName(JNIEnv *env, jclass cls, jint idx) {
    char name[128];
    Mountain *m;
    pthread_mutex_lock(&lock);
    m = mountain(idx);
    if (m != NULL) memcpy(name, m->name, sizeof(name));
    pthread_mutex_unlock(&lock);
    return m != NULL ? (*env)->NewStringUTF(env, name) : NULL;
}

JNIEXPORT jdouble JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetMtLat(JNIEnv *env, jclass cls, jint idx) {
    Mountain *m = mountain(idx);
    return m != NULL ? m->lat : 0.0;
}

JNIEXPORT jdouble JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetMtLon(JNIEnv *env, jclass cls, jint idx) {
    Mountain *m = mountain(idx);
    return m != NULL ? m->lon : 0.0;
}

JNIEXPORT jboolean JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetAngle(JNIEnv *env, jclass cls, jint vx, jint vy) {
    int ok;
    pthread_mutex_lock(&lock);
    ok = hasImage;
    if (ok) {
        angleX = wrap180(lastDir + deg(atan((vx / magRatio - imgW / 2.0) / focalPx)));
        angleY = lastAngle + deg(atan((imgH / 2.0 - vy / magRatio) / focalPx));
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jdouble JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetAngleX(JNIEnv *env, jclass cls) {
    return angleX;
}

JNIEXPORT jdouble JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetAngleY(JNIEnv *env, jclass cls) {
    return angleY;
}

JNIEXPORT jintArray JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetMtDimension(JNIEnv *env, jclass cls) {
    jintArray dim = NULL;
    jint wh[2];
    pthread_mutex_lock(&lock);
    if (hasImage && (dim = (*env)->NewIntArray(env, 2)) != NULL) {
        wh[0] = imgW;
        wh[1] = imgH;
        (*env)->SetIntArrayRegion(env, dim, 0, 2, wh);
    }
    pthread_mutex_unlock(&lock);
    return dim;
}

JNIEXPORT jbyteArray JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetMtPixels(JNIEnv *env, jclass cls) {
    jbyteArray bytes = NULL;
    pthread_mutex_lock(&lock);
    if (hasImage && (bytes = (*env)->NewByteArray(env, imgW * imgH)) != NULL)
        (*env)->SetByteArrayRegion(env, bytes, 0, imgW * imgH, (const jbyte *) pixels);
    pthread_mutex_unlock(&lock);
    return bytes;
}

JNIEXPORT jdouble JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetLastLat(JNIEnv *env, jclass cls) {
    return lastLat;
}

JNIEXPORT jdouble JNICALL Java_jp_velretra_sd_1navi_SdcStub_GetLastLon(JNIEnv *env, jclass cls) {
    return lastLon;
}
