/*
 * libnetcamera: natives of CameraMgr, the stored camera list.
 * File (text; strings as Java's modified UTF-8 from GetStringUTFChars): a header line
 * "NCLIST1 <next id>", then one camera per line, tab-separated:
 *   id name cid pwd alarmcnt alarmreadcnt quality fps video_mode rotate mt mtcnt
 * with backslash, tab, newline and CR in strings written as \\ \t \n \r.
 * Every change is saved at once: written to <file>.tmp, then renamed over <file>.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { S_NAME, S_CID, S_PWD, NSTR };                       /* strings of an entry */
enum { V_ID, V_ALARM, V_READ, V_SET, V_MT = V_SET + 4, NV = V_SET + 6 }; /* its ints */

typedef struct {
	char *s[NSTR];
	int v[NV]; /* id, alarm count, alarm read count, video set (quality, fps, mode, rotate, mt, mtcnt) */
} Cam;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Cam *cams = NULL;
static int ncam = 0, capcam = 0, next_id = 1;
static char *list_path = NULL;

/* A new entry: no alarms; quality 0, fps 2, normal mode, no rotation, motion alarm off. */
static const int new_v[NV] = { 0, 0, 0, 0, 2, 0, 0, 0, 0 };
static const char esc_from[] = "\\\t\n\r", esc_to[] = "\\tnr"; /* escaped chars, their codes */

#define FN(name) Java_www_glinkwin_com_netcamera_CameraMgr_##name
#define BAD(i) ((i) < 0 || (i) >= ncam)

static void cam_free(Cam *c)
{
	for (int k = 0; k < NSTR; k++)
		free(c->s[k]);
}

/* Appends an entry with the defaults and no strings (NULL when out of memory). */
static Cam *append(void)
{
	if (ncam == capcam) {
		Cam *p = realloc(cams, (capcam + 16) * sizeof(Cam));
		if (!p)
			return NULL;
		cams = p;
		capcam += 16;
	}
	Cam *c = &cams[ncam++];
	memset(c->s, 0, sizeof(c->s));
	memcpy(c->v, new_v, sizeof(c->v));
	return c;
}

/* Writes the list to <path>.tmp and renames it over <path>. Caller holds the lock. */
static int save_list(void)
{
	if (!list_path)
		return -1;
	size_t n = strlen(list_path) + 5;
	char *tmp = malloc(n);
	if (!tmp)
		return -1;
	snprintf(tmp, n, "%s.tmp", list_path);
	FILE *f = fopen(tmp, "w");
	int ok = f != NULL;
	if (f) {
		fprintf(f, "NCLIST1 %d\n", next_id);
		for (int i = 0; i < ncam; i++) {
			fprintf(f, "%d", cams[i].v[V_ID]);
			for (int k = 0; k < NSTR; k++) {
				fputc('\t', f);
				for (const char *s = cams[i].s[k]; *s; s++) {
					const char *e = strchr(esc_from, *s);
					if (e)
						fputc('\\', f);
					fputc(e ? esc_to[e - esc_from] : *s, f);
				}
			}
			for (int k = V_ALARM; k < NV; k++)
				fprintf(f, "\t%d", cams[i].v[k]);
			fputc('\n', f);
		}
		ok = !ferror(f) & (fclose(f) == 0);
	}
	ok = ok && rename(tmp, list_path) == 0;
	if (!ok)
		remove(tmp);
	free(tmp);
	return ok ? 0 : -1;
}

/* Splits off the next tab-separated field of *p in place, unescaped; NULL when none is left. */
static char *next_field(char **p)
{
	char *s = *p, *r = s, *w = s;
	if (!s)
		return NULL;
	for (; *r && *r != '\t'; r++) {
		const char *e = *r == '\\' && r[1] ? strchr(esc_to, *++r) : NULL;
		*w++ = e ? esc_from[e - esc_to] : *r;
	}
	*p = *r ? r + 1 : NULL;
	*w = 0;
	return s;
}

/* Loads the list from path (nothing when missing). Caller holds the lock; the list is empty. */
static void load_list(const char *path)
{
	FILE *f = fopen(path, "rb");
	if (!f)
		return;
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	rewind(f);
	char *buf = size >= 0 ? malloc(size + 1) : NULL;
	if (buf)
		buf[fread(buf, 1, size, f)] = 0;
	fclose(f);
	if (!buf)
		return;
	char *line = buf, *eol, *p, *fld[1 + NSTR];
	if (sscanf(buf, "NCLIST1 %d", &next_id) != 1)
		next_id = 1;
	for (; line && *line; line = eol) {
		if ((eol = strchr(line, '\n')) != NULL)
			*eol++ = 0;
		p = line;
		for (int k = 0; k <= NSTR; k++)
			fld[k] = next_field(&p);
		Cam *c;
		if (!fld[NSTR] || atoi(fld[0]) <= 0 || !(c = append()))
			continue; /* header, or a broken line */
		c->v[V_ID] = atoi(fld[0]);
		for (int k = 0; k < NSTR; k++)
			c->s[k] = strdup(fld[1 + k]);
		for (int k = V_ALARM; k < NV && (fld[0] = next_field(&p)) != NULL; k++)
			c->v[k] = atoi(fld[0]);
		if (c->v[V_ID] >= next_id)
			next_id = c->v[V_ID] + 1;
		if (!c->s[S_NAME] || !c->s[S_CID] || !c->s[S_PWD])
			cam_free(&cams[--ncam]);
	}
	free(buf);
}

static char *jdup(JNIEnv *env, jstring js)
{
	const char *s = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
	char *r = strdup(s ? s : "");
	if (s)
		(*env)->ReleaseStringUTFChars(env, js, s);
	return r;
}

JNIEXPORT jint JNICALL FN(CameraInit)(JNIEnv *env, jclass cls, jstring file)
{
	char *path = file ? jdup(env, file) : NULL;
	pthread_mutex_lock(&lock);
	while (ncam > 0)
		cam_free(&cams[--ncam]);
	next_id = 1;
	free(list_path);
	if ((list_path = path) != NULL)
		load_list(path);
	int n = ncam;
	pthread_mutex_unlock(&lock);
	return n;
}

/* Sets the strings of entry i, or of a new entry when i is -1. Returns its index, or -1. */
static int store(JNIEnv *env, int i, jstring name, jstring cid, jstring pwd)
{
	char *s[NSTR] = { jdup(env, name), jdup(env, cid), jdup(env, pwd) };
	Cam *c = NULL;
	pthread_mutex_lock(&lock);
	if (s[S_NAME] && s[S_CID] && s[S_PWD]) {
		if (i == -1 && (c = append()) != NULL) {
			c->v[V_ID] = next_id++;
			i = ncam - 1;
		} else if (!BAD(i)) {
			cam_free(c = &cams[i]);
		}
	}
	if (c) {
		memcpy(c->s, s, sizeof(s));
		save_list();
	} else {
		for (int k = 0; k < NSTR; k++)
			free(s[k]);
	}
	pthread_mutex_unlock(&lock);
	return c ? i : -1;
}

JNIEXPORT jint JNICALL FN(CameraAdd)(JNIEnv *env, jobject o, jstring name, jstring cid, jstring pwd)
{
	return store(env, -1, name, cid, pwd);
}

JNIEXPORT jint JNICALL FN(CameraEdit)(JNIEnv *env, jobject o, jint i, jstring name, jstring cid, jstring pwd)
{
	return i >= 0 && store(env, i, name, cid, pwd) >= 0 ? 1 : -1;
}

JNIEXPORT jint JNICALL FN(CameraDelete)(JNIEnv *env, jobject o, jint i)
{
	int r = -1;
	pthread_mutex_lock(&lock);
	if (!BAD(i)) {
		cam_free(&cams[i]);
		memmove(&cams[i], &cams[i + 1], (ncam - i - 1) * sizeof(Cam));
		ncam--;
		save_list();
		r = 1;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL FN(CameraNumber)(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&lock);
	int n = ncam;
	pthread_mutex_unlock(&lock);
	return n;
}

/* Int k of entry i, or bad for an index that is no camera. */
static int get_int(int i, int k, int bad)
{
	pthread_mutex_lock(&lock);
	int r = BAD(i) ? bad : cams[i].v[k];
	pthread_mutex_unlock(&lock);
	return r;
}

/* Stores n ints from v at int k of entry i and saves: 1, or -1 for a bad index. */
static int set_ints(int i, int k, const jint *v, int n)
{
	int r = -1;
	pthread_mutex_lock(&lock);
	if (!BAD(i)) {
		for (int j = 0; j < n; j++)
			cams[i].v[k + j] = v[j];
		save_list();
		r = 1;
	}
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL FN(CObjGet)(JNIEnv *env, jobject o, jint i) { return get_int(i, V_ID, 0); }
JNIEXPORT jint JNICALL FN(CameraAlarmCnt)(JNIEnv *env, jobject o, jint i) { return get_int(i, V_ALARM, -1); }
JNIEXPORT jint JNICALL FN(CameraAlarmReadCnt)(JNIEnv *env, jobject o, jint i) { return get_int(i, V_READ, -1); }
JNIEXPORT jint JNICALL FN(CameraAlarmEn)(JNIEnv *env, jobject o, jint i) { return get_int(i, V_MT, 0); }
JNIEXPORT jint JNICALL FN(CameraAlarmCntStore)(JNIEnv *env, jobject o, jint i, jint n) { return set_ints(i, V_ALARM, &n, 1); }
JNIEXPORT jint JNICALL FN(CameraAlarmReadCntStore)(JNIEnv *env, jobject o, jint i, jint n) { return set_ints(i, V_READ, &n, 1); }

/* String k of entry i, or null for a bad index. */
static jstring get_str(JNIEnv *env, int i, int k)
{
	char *s = NULL;
	pthread_mutex_lock(&lock);
	if (!BAD(i))
		s = strdup(cams[i].s[k]);
	pthread_mutex_unlock(&lock);
	jstring r = s ? (*env)->NewStringUTF(env, s) : NULL;
	free(s);
	return r;
}

JNIEXPORT jstring JNICALL FN(CameraName)(JNIEnv *env, jobject o, jint i) { return get_str(env, i, S_NAME); }
JNIEXPORT jstring JNICALL FN(CameraCid)(JNIEnv *env, jobject o, jint i) { return get_str(env, i, S_CID); }
JNIEXPORT jstring JNICALL FN(CameraPwd)(JNIEnv *env, jobject o, jint i) { return get_str(env, i, S_PWD); }

JNIEXPORT jint JNICALL FN(CameraGetVideoSet)(JNIEnv *env, jobject o, jint i, jintArray arr)
{
	jint v[6];
	pthread_mutex_lock(&lock);
	int ok = !BAD(i);
	for (int k = 0; ok && k < 6; k++)
		v[k] = cams[i].v[V_SET + k];
	pthread_mutex_unlock(&lock);
	if (!ok)
		return -1;
	if (arr) {
		jsize n = (*env)->GetArrayLength(env, arr);
		(*env)->SetIntArrayRegion(env, arr, 0, n < 6 ? n : 6, v);
	}
	return 1;
}

JNIEXPORT jint JNICALL FN(CameraSetVideoSet)(JNIEnv *env, jobject o, jint i, jintArray arr)
{
	jint v[6];
	if (!arr)
		return -1;
	jsize n = (*env)->GetArrayLength(env, arr);
	(*env)->GetIntArrayRegion(env, arr, 0, n < 6 ? n : 6, v);
	return set_ints(i, V_SET, v, n < 6 ? n : 6);
}
