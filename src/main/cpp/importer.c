/*
 * The native importer behind GameImporter: reads the game CD image (ISO 9660) from a file
 * descriptor, copies the InstallShield installer (data1.hdr and its data*.cab volumes) off it,
 * and unpacks the cabinet with libunshield.
 */
#include <jni.h>

#include <ctype.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <libunshield.h>

#define SECTOR 2048
#define MAX_FILES 64
#define MAX_DEPTH 8

typedef struct {
    char name[256];     /* lower case, without the ";1" version */
    uint32_t lba;
    uint32_t size;
} IsoFile;

typedef struct {
    int fd;
    uint32_t hdr_dir;   /* extent of the folder that holds data1.hdr, 0 until found */
    IsoFile found[MAX_FILES];
    uint32_t found_dir[MAX_FILES];
    int count;
} Scan;

static int read_at(int fd, void *buf, size_t len, uint64_t off) {
    size_t done = 0;
    while (done < len) {
        ssize_t n = pread(fd, (char *) buf + done, len - done, (off_t) (off + done));
        if (n <= 0) return -1;
        done += (size_t) n;
    }
    return 0;
}

static uint32_t le32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

/* The primary volume descriptor's root directory record, or -1 when this is no ISO 9660 image. */
static int root_record(int fd, unsigned char *root) {
    unsigned char vd[SECTOR];
    for (int s = 16; s < 64; s++) {
        if (read_at(fd, vd, SECTOR, (uint64_t) s * SECTOR) != 0) return -1;
        if (memcmp(vd + 1, "CD001", 5) != 0) return -1;
        if (vd[0] == 1) {
            memcpy(root, vd + 156, 34);
            return 0;
        }
        if (vd[0] == 255) return -1;
    }
    return -1;
}

static int is_cab_name(const char *n) {
    /* data<N>.cab */
    if (strncmp(n, "data", 4) != 0) return 0;
    const char *p = n + 4;
    if (!isdigit((unsigned char) *p)) return 0;
    while (isdigit((unsigned char) *p)) p++;
    return strcmp(p, ".cab") == 0;
}

/* Walks one directory, noting installer files and descending into sub-folders. */
static int scan_dir(Scan *s, uint32_t lba, uint32_t size, int depth) {
    if (depth > MAX_DEPTH) return 0;
    unsigned char *buf = malloc(size ? size : 1);
    if (!buf) return -1;
    if (read_at(s->fd, buf, size, (uint64_t) lba * SECTOR) != 0) {
        free(buf);
        return -1;
    }
    uint32_t pos = 0;
    while (pos < size) {
        unsigned len = buf[pos];
        if (len == 0) {
            /* Records never cross a sector: the rest of this one is padding. */
            pos = (pos / SECTOR + 1) * SECTOR;
            continue;
        }
        if (len < 34 || pos + len > size) break;
        unsigned char *r = buf + pos;
        unsigned nlen = r[32];
        pos += len;
        if (nlen == 1 && (r[33] == 0 || r[33] == 1)) continue;   /* "." and ".." */
        if (33 + nlen > len) break;
        IsoFile f;
        unsigned k = 0;
        for (unsigned i = 0; i < nlen && r[33 + i] != ';' && k < sizeof f.name - 1; i++)
            f.name[k++] = (char) tolower(r[33 + i]);
        if (k > 0 && f.name[k - 1] == '.') k--;
        f.name[k] = 0;
        f.lba = le32(r + 2);
        f.size = le32(r + 10);
        if (r[25] & 2) {
            if (scan_dir(s, f.lba, f.size, depth + 1) != 0) {
                free(buf);
                return -1;
            }
        } else if ((strcmp(f.name, "data1.hdr") == 0 || is_cab_name(f.name)) && s->count < MAX_FILES) {
            if (strcmp(f.name, "data1.hdr") == 0 && s->hdr_dir == 0) s->hdr_dir = lba;
            s->found_dir[s->count] = lba;
            s->found[s->count++] = f;
        }
    }
    free(buf);
    return 0;
}

/* mkdir -p for the folders above a file path. */
static void make_parents(char *path) {
    for (char *p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(path, 0755);
            *p = '/';
        }
    }
}

static jboolean report(JNIEnv *env, jobject progress, jmethodID on, int step, long long done,
                       long long total) {
    if (!progress || !on) return JNI_FALSE;
    jboolean stop = (*env)->CallBooleanMethod(env, progress, on, step, (jlong) done, (jlong) total);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_TRUE;
    }
    return stop;
}

static const char *copy_file(JNIEnv *env, int fd, const IsoFile *f, const char *dst,
                             jobject progress, jmethodID on, long long *done, long long total) {
    FILE *out = fopen(dst, "wb");
    if (!out) return "Couldn't write the installer into the app's storage.";
    static unsigned char buf[1 << 16];
    uint64_t off = (uint64_t) f->lba * SECTOR;
    uint32_t left = f->size;
    while (left > 0) {
        uint32_t n = left < sizeof buf ? left : (uint32_t) sizeof buf;
        if (read_at(fd, buf, n, off) != 0 || fwrite(buf, 1, n, out) != n) {
            fclose(out);
            return "Couldn't read the installer off the CD image.";
        }
        off += n;
        left -= n;
        *done += n;
        if (report(env, progress, on, 0, *done, total)) {
            fclose(out);
            return "The import was cancelled.";
        }
    }
    return fclose(out) == 0 ? NULL : "Couldn't write the installer into the app's storage.";
}

static const char *unpack(JNIEnv *env, const char *cab, const char *name, jobject progress,
                          jmethodID on) {
    unshield_set_log_level(UNSHIELD_LOG_LEVEL_ERROR);
    Unshield *u = unshield_open(cab);
    if (!u) return "The installer's cabinet could not be opened.";
    int count = unshield_file_count(u);
    const char *error = NULL;
    for (int i = 0; i < count && !error; i++) {
        if (unshield_file_is_valid(u, i)) {
            const char *dir = unshield_directory_name(u, unshield_file_directory(u, i));
            const char *file = unshield_file_name(u, i);
            size_t len = strlen(name) + (dir ? strlen(dir) : 0) + strlen(file) + 3;
            char *path = malloc(len);
            snprintf(path, len, "%s/%s%s%s", name, dir && *dir ? dir : "", dir && *dir ? "/" : "",
                     file);
            for (char *p = path + strlen(name); *p; p++)
                if (*p == '\\') *p = '/';
            make_parents(path);
            if (!unshield_file_save(u, i, path)) error = "A file in the cabinet could not be unpacked.";
            free(path);
        }
        if (!error && report(env, progress, on, 1, i + 1, count)) error = "The import was cancelled.";
    }
    unshield_close(u);
    return error;
}

JNIEXPORT jboolean JNICALL
Java_com_fensaza_spongebob_GameImporter_isIso(JNIEnv *env, jclass cls, jint fd) {
    unsigned char root[34];
    return root_record(fd, root) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_fensaza_spongebob_GameImporter_importIso(JNIEnv *env, jclass cls, jint fd, jstring jname,
                                                  jstring joutput, jobject progress) {
    unsigned char root[34];
    if (root_record(fd, root) != 0)
        return (*env)->NewStringUTF(env, "This file is not a CD image (ISO 9660).");

    Scan scan;
    memset(&scan, 0, sizeof scan);
    scan.fd = fd;
    if (scan_dir(&scan, le32(root + 2), le32(root + 10), 0) != 0)
        return (*env)->NewStringUTF(env, "The CD image could not be read to the end.");
    if (scan.hdr_dir == 0)
        return (*env)->NewStringUTF(env, "No game installer (data1.hdr) was found on the CD image.");

    jmethodID on = NULL;
    if (progress) {
        jclass pc = (*env)->GetObjectClass(env, progress);
        on = (*env)->GetMethodID(env, pc, "onProgress", "(IJJ)Z");
    }
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *output = (*env)->GetStringUTFChars(env, joutput, NULL);

    /* Step 0: the installer's files, from the folder that holds data1.hdr. */
    long long total = 0, done = 0;
    int cabs = 0;
    for (int i = 0; i < scan.count; i++) {
        if (scan.found_dir[i] != scan.hdr_dir) continue;
        total += scan.found[i].size;
        if (is_cab_name(scan.found[i].name)) cabs++;
    }
    const char *error = cabs == 0 ? "The installer on the CD image has no data1.cab." : NULL;
    size_t plen = strlen(output) + 300;
    char *path = malloc(plen);
    snprintf(path, plen, "%s/x", output);
    make_parents(path);
    for (int i = 0; i < scan.count && !error; i++) {
        if (scan.found_dir[i] != scan.hdr_dir) continue;
        snprintf(path, plen, "%s/%s", output, scan.found[i].name);
        error = copy_file(env, fd, &scan.found[i], path, progress, on, &done, total);
    }

    /* Step 1: the cabinet, unpacked into name with its folders. */
    if (!error) {
        snprintf(path, plen, "%s/x", name);
        make_parents(path);
        snprintf(path, plen, "%s/data1.cab", output);
        error = unpack(env, path, name, progress, on);
    }
    free(path);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, joutput, output);
    return error ? (*env)->NewStringUTF(env, error) : NULL;
}
