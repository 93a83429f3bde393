/*
 * Stand-in for the game library "spongebob" (the port's engine), which is not rebuilt here.
 * It answers Companion's four natives from a small state of its own that only the panel's
 * commands change, and prints every call with its arguments on standard error.
 */
#include <jni.h>

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PLACES 3
#define TALK 16

static const char *ITEMS[] = { "spatula", "net", "bubbles", "jelly" };
static const char *NAMES[] = { "Golden Spatula", "Jellyfish Net", "Bubble Soap", "Jellyfish Jelly" };
static const char *PLACE_NAME[PLACES] = { "The Krusty Krab", "Goo Lagoon", "Downtown" };
static const char *PLACE_CODE[PLACES] = { "krusty", "lagoon", "downtown" };
static const int PLACE_BOX[PLACES][4] = { { 60, 80, 160, 120 }, { 260, 260, 160, 120 }, { 440, 90, 140, 120 } };
static const int PLACE_OPEN[PLACES] = { 1, 1, 0 };
static const char *LINES[] = { "Me Krabby Patty formula is missing, boy!", "Will ye help me find it?" };
static const char *CHOICES[] = { "Aye aye, Mr. Krabs!", "After my jellyfishing." };

static int enabled;
static char sel[32];
static char hint[96];
static char caption[96];
static int here;
static int visited[PLACES] = { 1, 0, 0 };
static int dlg = 0;            /* index into LINES; 2 is the choice, 3 is the end */
static int combine_n, combine_ok;
static char combine_t[160];
static struct { int id; const char *who; char text[96]; } talk[TALK];
static int talk_n;
static float cursor_x = 320, cursor_y = 240;
static int button;
static char json[8192];

static void say(const char *who, const char *text) {
    if (talk_n == TALK) {
        memmove(talk, talk + 1, sizeof talk[0] * (TALK - 1));
        talk_n--;
    }
    talk[talk_n].id = talk_n == 0 ? 1 : talk[talk_n - 1].id + 1;
    talk[talk_n].who = who;
    snprintf(talk[talk_n].text, sizeof talk[0].text, "%s", text);
    talk_n++;
}

static const char *item_name(const char *id) {
    for (int i = 0; i < 4; i++)
        if (strcmp(ITEMS[i], id) == 0) return NAMES[i];
    return id;
}

static void append(size_t *n, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int k = vsnprintf(json + *n, sizeof json - *n, fmt, ap);
    va_end(ap);
    if (k > 0) *n = *n + (size_t) k < sizeof json ? *n + (size_t) k : sizeof json - 1;
}

static void build(void) {
    size_t n = 0;
    int seen = 0;
    for (int i = 0; i < PLACES; i++) seen += visited[i];
    append(&n, "{\"game\":1,\"chapter_title\":\"Chapter 1\",\"scene_title\":\"%s\",\"hint\":\"%s\","
           "\"caption\":\"%s\",\"sel\":\"%s\",\"cut\":0,\"icons\":\"\",\"items\":[",
           PLACE_NAME[here], hint, caption, sel);
    for (int i = 0; i < 4; i++) append(&n, "%s\"%s\"", i ? "," : "", ITEMS[i]);
    append(&n, "],\"names\":[");
    for (int i = 0; i < 4; i++) append(&n, "%s\"%s\"", i ? "," : "", NAMES[i]);
    append(&n, "],\"visited\":[");
    for (int i = 0, k = 0; i < PLACES; i++)
        if (visited[i]) append(&n, "%s\"%s\"", k++ ? "," : "", PLACE_NAME[i]);
    append(&n, "]");
    if (dlg < 2)
        append(&n, ",\"dlg\":{\"choice\":0,\"speaker\":\"Mr. Krabs\",\"text\":\"%s\",\"choices\":[]}",
               LINES[dlg]);
    else if (dlg == 2)
        append(&n, ",\"dlg\":{\"choice\":1,\"speaker\":\"SpongeBob\",\"text\":\"\",\"choices\":[\"%s\",\"%s\"]}",
               CHOICES[0], CHOICES[1]);
    append(&n, ",\"map\":[");
    for (int i = 0; i < PLACES; i++)
        append(&n, "%s{\"n\":\"%s\",\"c\":\"%s\",\"x\":%d,\"y\":%d,\"w\":%d,\"h\":%d,\"ok\":%d,\"v\":%d,\"here\":%d}",
               i ? "," : "", PLACE_NAME[i], PLACE_CODE[i], PLACE_BOX[i][0], PLACE_BOX[i][1],
               PLACE_BOX[i][2], PLACE_BOX[i][3], PLACE_OPEN[i], visited[i], i == here);
    append(&n, "],\"mapbusy\":0,\"talk\":[");
    for (int i = 0; i < talk_n; i++)
        append(&n, "%s{\"i\":%d,\"s\":\"%s\",\"t\":\"%s\",\"v\":1}", i ? "," : "", talk[i].id,
               talk[i].who, talk[i].text);
    append(&n, "],\"combine\":{\"n\":%d,\"ok\":%d,\"t\":\"%s\"}", combine_n, combine_ok, combine_t);
    append(&n, ",\"goals\":{\"sv\":%d,\"st\":%d,\"sc\":%d,\"places\":[", seen, PLACES, talk_n);
    for (int i = 0; i < PLACES; i++)
        append(&n, "%s{\"n\":\"%s\",\"v\":%d,\"t\":1}", i ? "," : "", PLACE_NAME[i], visited[i]);
    append(&n, "]}}");
}

JNIEXPORT jstring JNICALL
Java_com_fensaza_spongebob_Companion_nativeSnapshot(JNIEnv *env, jclass cls) {
    fprintf(stderr, "spongebob: nativeSnapshot() enabled=%d\n", enabled);
    if (!enabled) return (*env)->NewStringUTF(env, "{}");
    build();
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL
Java_com_fensaza_spongebob_Companion_nativeSetEnabled(JNIEnv *env, jclass cls, jboolean on) {
    fprintf(stderr, "spongebob: nativeSetEnabled(%d)\n", on);
    enabled = on;
}

static void command(const char *c) {
    if (strncmp(c, "item:", 5) == 0) {
        snprintf(sel, sizeof sel, "%s", c + 5);
    } else if (strcmp(c, "noitem") == 0) {
        sel[0] = 0;
    } else if (strncmp(c, "combine:", 8) == 0) {
        char a[32] = "", *b;
        snprintf(a, sizeof a, "%s", c + 8);
        b = strchr(a, ':');
        if (!b) return;
        *b++ = 0;
        combine_n++;
        combine_ok = 0;
        snprintf(combine_t, sizeof combine_t, "%s and %s don't go together.", item_name(a), item_name(b));
    } else if (strncmp(c, "travel:", 7) == 0) {
        for (int i = 0; i < PLACES; i++) {
            if (strcmp(PLACE_CODE[i], c + 7) == 0 && PLACE_OPEN[i]) {
                here = i;
                visited[i] = 1;
            }
        }
    } else if (strcmp(c, "advance") == 0 || strcmp(c, "skip") == 0) {
        if (dlg < 2) {
            say("Mr. Krabs", LINES[dlg]);
            dlg++;
        }
    } else if (strncmp(c, "choice:", 7) == 0) {
        int k = atoi(c + 7);
        if (dlg == 2 && k >= 0 && k < 2) {
            say("SpongeBob", CHOICES[k]);
            dlg = 3;
        }
    } else if (strcmp(c, "hint") == 0) {
        snprintf(hint, sizeof hint, "Ask Mr. Krabs about the formula in %s.", PLACE_NAME[here]);
    } else if (strcmp(c, "reveal") == 0 || strcmp(c, "menu") == 0 || strncmp(c, "voice:", 6) == 0) {
        snprintf(caption, sizeof caption, "%s", c);
    }
}

JNIEXPORT void JNICALL
Java_com_fensaza_spongebob_Companion_nativeCommand(JNIEnv *env, jclass cls, jstring jcmd) {
    const char *c = (*env)->GetStringUTFChars(env, jcmd, NULL);
    fprintf(stderr, "spongebob: nativeCommand(\"%s\")\n", c);
    command(c);
    (*env)->ReleaseStringUTFChars(env, jcmd, c);
}

JNIEXPORT void JNICALL
Java_com_fensaza_spongebob_Companion_nativeTouchpad(JNIEnv *env, jclass cls, jfloat dx, jfloat dy,
                                                     jint buttons) {
    cursor_x += dx;
    cursor_y += dy;
    cursor_x = cursor_x < 0 ? 0 : cursor_x > 639 ? 639 : cursor_x;
    cursor_y = cursor_y < 0 ? 0 : cursor_y > 479 ? 479 : cursor_y;
    if (buttons >= 0) button = buttons;
    fprintf(stderr, "spongebob: nativeTouchpad(%.1f, %.1f, %d) cursor=%.0f,%.0f button=%d\n",
            dx, dy, buttons, cursor_x, cursor_y, button);
}
