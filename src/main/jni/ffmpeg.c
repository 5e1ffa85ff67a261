/*
 * libffmpeg: FFmpeg's natives. Decodes the cameras' JPEG media packets with libavcodec (MJPEG),
 * converts them with libswscale and draws them through the Java Bitmap's own setPixels.
 * Media packet, little-endian ints: [0] type 1 video / 2 audio, [4] payload length n,
 * [8] frame time (s), [12] card record count, [16] card start, [20] card end, [24] ms; payload at 28.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <time.h>
#include <pthread.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define HDR 28
#define MAX_PCM 2224
#define MAX_DEC 16
#define FN(name) JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_FFmpeg_##name

/* One JPEG decoder with its drawing state. */
typedef struct {
	AVCodecContext *cc;
	AVPacket *pkt;
	AVFrame *frm, *pend;     /* last decoded frame; a frame kept for the next call */
	int has_pend;
	struct SwsContext *sws;
	jintArray arr;           /* global ref, pixels handed to setPixels */
	int arrlen;
	uint8_t *buf;            /* packet bytes, with libavcodec's padding */
	int bufcap;
} Dec;

typedef struct {
	int used, netobj, w, h, audio;
	int info[4];             /* [12],[16],[20],[8] of the kept frame's packet */
	Dec d;
} Live;

static Live live[MAX_DEC];
static pthread_mutex_t live_mx = PTHREAD_MUTEX_INITIALIZER;
static jclass net_cls, ff_cls;   /* global refs */
static jmethodID net_media;

static int rd32(const uint8_t *p) { return (int)((uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24); }
static void wr32(uint8_t *p, int v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

static int dec_open(Dec *d)
{
	const AVCodec *c;
	if (d->cc) return 0;
	av_log_set_level(AV_LOG_QUIET);
	if (!(c = avcodec_find_decoder(AV_CODEC_ID_MJPEG))) return -1;
	if (!d->pkt) d->pkt = av_packet_alloc();
	if (!d->frm) d->frm = av_frame_alloc();
	if (!d->pend) d->pend = av_frame_alloc();
	if ((d->cc = avcodec_alloc_context3(c)))
		d->cc->err_recognition = AV_EF_EXPLODE;   /* a damaged JPEG counts as bad */
	if (d->pkt && d->frm && d->pend && d->cc && avcodec_open2(d->cc, c, NULL) == 0) return 0;
	avcodec_free_context(&d->cc);
	return -1;
}

static void dec_close(JNIEnv *env, Dec *d)
{
	avcodec_free_context(&d->cc);
	av_packet_free(&d->pkt);
	av_frame_free(&d->frm);
	av_frame_free(&d->pend);
	sws_freeContext(d->sws);
	if (d->arr) (*env)->DeleteGlobalRef(env, d->arr);
	free(d->buf);
	memset(d, 0, sizeof(*d));
}

static uint8_t *dec_buf(Dec *d, int n)
{
	if (n + AV_INPUT_BUFFER_PADDING_SIZE > d->bufcap) {
		uint8_t *b = realloc(d->buf, n + AV_INPUT_BUFFER_PADDING_SIZE);
		if (!b) return NULL;
		d->buf = b;
		d->bufcap = n + AV_INPUT_BUFFER_PADDING_SIZE;
	}
	memset(d->buf + n, 0, AV_INPUT_BUFFER_PADDING_SIZE);
	return d->buf;
}

/* Decodes the n JPEG bytes in d->buf into d->frm; 0 ok, -1 undecodable. */
static int dec_jpeg(Dec *d, int n)
{
	av_frame_unref(d->frm);
	if (n <= 0 || dec_open(d) < 0) return -1;
	d->pkt->data = d->buf;
	d->pkt->size = n;
	if (avcodec_send_packet(d->cc, d->pkt) < 0 || avcodec_receive_frame(d->cc, d->frm) < 0
			|| d->frm->width <= 0 || d->frm->height <= 0) {
		avcodec_flush_buffers(d->cc);
		av_frame_unref(d->frm);
		return -1;
	}
	return 0;
}

/* Draws f into the bitmap, scaled to the bitmap's size; 0 ok. */
static int draw(JNIEnv *env, Dec *d, AVFrame *f, jobject bitmap)
{
	jclass bc;
	jmethodID gw, gh, sp;
	int bw, bh;
	uint8_t *dst[4] = { 0 };
	int ls[4] = { 0 };
	void *px;

	if (!bitmap) return -1;
	bc = (*env)->GetObjectClass(env, bitmap);
	gw = (*env)->GetMethodID(env, bc, "getWidth", "()I");
	gh = (*env)->GetMethodID(env, bc, "getHeight", "()I");
	sp = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
	(*env)->DeleteLocalRef(env, bc);
	if (!gw || !gh || !sp) { (*env)->ExceptionClear(env); return -1; }
	bw = (*env)->CallIntMethod(env, bitmap, gw);
	bh = (*env)->ExceptionCheck(env) ? 0 : (*env)->CallIntMethod(env, bitmap, gh);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	if (bw <= 0 || bh <= 0) return -1;
	d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format,
			bw, bh, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
	if (!d->sws) return -1;
	if (d->arrlen < bw * bh) {
		jintArray a = (*env)->NewIntArray(env, bw * bh);
		if (!a) { (*env)->ExceptionClear(env); return -1; }
		if (d->arr) (*env)->DeleteGlobalRef(env, d->arr);
		d->arr = (*env)->NewGlobalRef(env, a);
		(*env)->DeleteLocalRef(env, a);
		d->arrlen = bw * bh;
	}
	/* AV_PIX_FMT_RGB32 is a native-endian 0xAARRGGBB int, as setPixels wants */
	if (!(px = (*env)->GetPrimitiveArrayCritical(env, d->arr, NULL))) return -1;
	dst[0] = px;
	ls[0] = bw * 4;
	sws_scale(d->sws, (const uint8_t * const *)f->data, f->linesize, 0, f->height, dst, ls);
	(*env)->ReleasePrimitiveArrayCritical(env, d->arr, px, 0);
	(*env)->CallVoidMethod(env, bitmap, sp, d->arr, 0, bw, 0, 0, bw, bh);
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
	return 0;
}

/* Copies an audio payload as int n at 0, PCM from 4; n limited to MAX_PCM and the buffer. */
static void put_pcm(JNIEnv *env, jbyteArray out, const uint8_t *pcm, int n)
{
	uint8_t nb[4];
	int cap = out ? (*env)->GetArrayLength(env, out) - 4 : -1;
	if (cap < 0) return;
	if (n > MAX_PCM) n = MAX_PCM;
	if (n > cap) n = cap;
	if (n < 0) n = 0;
	wr32(nb, n);
	(*env)->SetByteArrayRegion(env, out, 0, 4, (jbyte *)nb);
	(*env)->SetByteArrayRegion(env, out, 4, n, (const jbyte *)pcm);
}

static Live *get_live(int obj)
{
	return obj >= 1 && obj <= MAX_DEC && live[obj - 1].used ? &live[obj - 1] : NULL;
}

/* ---- live decoders ---- */

FN(CObjNew)(JNIEnv *env, jobject thiz, jint netobj)
{
	int i, r = 0;
	pthread_mutex_lock(&live_mx);
	for (i = 0; i < MAX_DEC && !r; i++)
		if (!live[i].used) {
			memset(&live[i], 0, sizeof(Live));
			live[i].used = 1;
			live[i].netobj = netobj;
			live[i].w = 640, live[i].h = 352;   /* size before any frame */
			r = i + 1;
		}
	pthread_mutex_unlock(&live_mx);
	return r;
}

FN(DecoderWidth)(JNIEnv *env, jobject thiz, jint obj) { Live *l = get_live(obj); return l ? l->w : 640; }
FN(DecoderHeight)(JNIEnv *env, jobject thiz, jint obj) { Live *l = get_live(obj); return l ? l->h : 352; }

FN(DecoderInit)(JNIEnv *env, jobject thiz, jint obj)
{
	Live *l = get_live(obj);
	if (!l || dec_open(&l->d) < 0) return -1;
	l->d.has_pend = 0;
	return 1;
}

FN(DecoderAudioEnable)(JNIEnv *env, jobject thiz, jint obj, jint en)
{
	Live *l = get_live(obj);
	if (!l) return -1;
	l->audio = en == 1;
	return 0;
}

/* Only stops the sound; the decoder loop frees the object with DecoderFree on its own thread. */
FN(DecoderExit)(JNIEnv *env, jobject thiz, jint obj) { Live *l = get_live(obj); if (l) l->audio = 0; return 0; }

FN(DecoderFree)(JNIEnv *env, jobject thiz, jint obj)
{
	Live *l = get_live(obj);
	if (!l) return -1;
	pthread_mutex_lock(&live_mx);
	dec_close(env, &l->d);
	l->used = 0;
	pthread_mutex_unlock(&live_mx);
	return 0;
}

/* Next packet of the Net object, or NULL. Net's class is found through FFmpeg's own loader. */
static jbyteArray next_media(JNIEnv *env, jobject thiz, int netobj)
{
	jclass fc = (*env)->GetObjectClass(env, thiz);
	jbyteArray a;
	if (!ff_cls || !(*env)->IsSameObject(env, ff_cls, fc)) {
		jclass nc = (*env)->FindClass(env, "www/glinkwin/com/netcamera/Net");
		jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "CObjMedia", "(I)[B") : NULL;
		if (!m) { (*env)->ExceptionClear(env); return NULL; }
		net_media = m;   /* an older class's refs are kept, another thread may still use them */
		net_cls = (*env)->NewGlobalRef(env, nc);
		ff_cls = (*env)->NewGlobalRef(env, fc);
		(*env)->DeleteLocalRef(env, nc);
	}
	(*env)->DeleteLocalRef(env, fc);
	a = (*env)->CallStaticObjectMethod(env, net_cls, net_media, netobj);
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
	return a;
}

/* 0 nothing, 1 frame drawn, 2 audio in pcmData, (w << 16) | h new size (frame drawn next call). */
FN(DecoderFrame)(JNIEnv *env, jobject thiz, jint obj, jbyteArray pcm, jobject bitmap)
{
	Live *l = get_live(obj);
	uint8_t h[HDR], inf[16];
	int i;

	if (!l) return 0;
	for (;;) {
		if (!l->d.has_pend) {
			jbyteArray a = next_media(env, thiz, l->netobj);
			int len, n;
			if (!a) return 0;
			len = (*env)->GetArrayLength(env, a);
			if (len < HDR) { (*env)->DeleteLocalRef(env, a); continue; }
			(*env)->GetByteArrayRegion(env, a, 0, HDR, (jbyte *)h);
			n = rd32(h + 4);
			if (n < 0 || n > len - HDR) n = len - HDR;
			if (!dec_buf(&l->d, n)) { (*env)->DeleteLocalRef(env, a); return 0; }
			(*env)->GetByteArrayRegion(env, a, HDR, n, (jbyte *)l->d.buf);
			(*env)->DeleteLocalRef(env, a);
			if (rd32(h) == 2) {
				if (!l->audio) continue;        /* sound off: drop it, look at the next packet */
				put_pcm(env, pcm, l->d.buf, n);
				return 2;
			}
			if (rd32(h) != 1) continue;
			if (dec_jpeg(&l->d, n) < 0) return 0;  /* bad JPEG: skipped */
			for (i = 0; i < 4; i++) l->info[i] = rd32(h + (i < 3 ? 12 + 4 * i : 8));
			av_frame_unref(l->d.pend);
			av_frame_move_ref(l->d.pend, l->d.frm);
			l->d.has_pend = 1;
			if (l->d.pend->width != l->w || l->d.pend->height != l->h) {
				l->w = l->d.pend->width;
				l->h = l->d.pend->height;
				return (l->w << 16) | l->h;
			}
		}
		l->d.has_pend = 0;
		draw(env, &l->d, l->d.pend, bitmap);
		av_frame_unref(l->d.pend);
		for (i = 0; i < 4; i++) wr32(inf + 4 * i, l->info[i]);
		if (pcm && (*env)->GetArrayLength(env, pcm) >= 2244)
			(*env)->SetByteArrayRegion(env, pcm, 2228, 16, (jbyte *)inf);
		return 1;
	}
}

/* ---- record file player (one open file) ---- */

typedef struct { long long off; int type, n, sec, ms; } Pkt;

static struct {
	FILE *f;
	Pkt *idx;
	int cnt, pos;
	int first, last, cur, prevsec;   /* video times (s): min, max, last drawn, second of last drawn */
	int psec;                        /* second of the kept frame */
	int based, gen;
	long long wall0, pts0;           /* pace: wall clock (ms) at which packet time pts0 (ms) came out */
	Dec d;
} R;
static pthread_mutex_t rec_mx = PTHREAD_MUTEX_INITIALIZER;

static long long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void rec_close(JNIEnv *env)
{
	if (R.f) fclose(R.f);
	free(R.idx);
	R.f = NULL;
	R.idx = NULL;
	R.cnt = R.pos = R.based = R.d.has_pend = 0;
	R.gen++;
}

FN(openRecordFile)(JNIEnv *env, jobject thiz, jstring path)
{
	const char *p;
	uint8_t h[HDR];
	int cap = 0, nv = 0;
	long long off = 0, size;

	if (!path || !(p = (*env)->GetStringUTFChars(env, path, NULL))) return -1;
	pthread_mutex_lock(&rec_mx);
	rec_close(env);
	R.f = fopen(p, "rb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (R.f && fseeko(R.f, 0, SEEK_END) == 0 && (size = ftello(R.f)) > 0) {
		/* index the packets; a torn or foreign tail ends the scan */
		while (off + HDR <= size && fseeko(R.f, off, SEEK_SET) == 0 && fread(h, 1, HDR, R.f) == HDR) {
			Pkt k = { off, rd32(h), rd32(h + 4), rd32(h + 8), rd32(h + 24) };
			if ((k.type != 1 && k.type != 2) || k.n < 0 || off + HDR + k.n > size) break;
			if (R.cnt == cap) {
				Pkt *q = realloc(R.idx, (cap = cap ? cap * 2 : 1024) * sizeof(Pkt));
				if (!q) break;
				R.idx = q;
			}
			if (k.ms < 0 || k.ms > 999) k.ms = 0;
			R.idx[R.cnt++] = k;
			if (k.type == 1) {
				if (!nv++) R.first = R.last = R.cur = k.sec;
				if (k.sec < R.first) R.first = k.sec;
				if (k.sec > R.last) R.last = k.sec;
			}
			off += HDR + k.n;
		}
	}
	if (!nv || dec_open(&R.d) < 0) {
		rec_close(env);
		pthread_mutex_unlock(&rec_mx);
		return -1;
	}
	R.prevsec = R.cur;
	pthread_mutex_unlock(&rec_mx);
	return 1;
}

FN(getRecordFilePlayInfo)(JNIEnv *env, jobject thiz, jintArray info)
{
	int r = -1;
	pthread_mutex_lock(&rec_mx);
	if (R.f && info && (*env)->GetArrayLength(env, info) >= 4) {
		jint v[4] = { R.last - R.first + 1, R.first, R.last, R.cur };
		(*env)->SetIntArrayRegion(env, info, 0, 4, v);
		r = 0;
	}
	pthread_mutex_unlock(&rec_mx);
	return r;
}

FN(seekRecordFile)(JNIEnv *env, jobject thiz, jint pos)
{
	int i, r = -1;
	pthread_mutex_lock(&rec_mx);
	if (R.f && pos >= 0)
		for (i = 0; i < R.cnt; i++)
			if (R.idx[i].type == 1 && R.idx[i].sec >= R.first + pos) {
				R.pos = i;
				R.cur = R.prevsec = R.idx[i].sec;
				R.based = 0;             /* the wall clock restarts */
				R.d.has_pend = 0;
				r = 0;
				break;
			}
	pthread_mutex_unlock(&rec_mx);
	return r;
}

/* Reads the payload of packet k into R.d.buf; 0 ok. */
static int rec_read(Pkt *k)
{
	if (!dec_buf(&R.d, k->n) || fseeko(R.f, k->off + HDR, SEEK_SET) != 0) return -1;
	return fread(R.d.buf, 1, k->n, R.f) == (size_t)k->n ? 0 : -1;
}

/* 6 audio in buf, 1 frame drawn, 3 drawn and a new second, 5 bad frame, -1 end,
 * 320/640 the next frame's width class differs from w (drawn on the next call). */
FN(getNextDecodedFrameFromRecordFile)(JNIEnv *env, jobject thiz, jbyteArray buf, jobject bitmap, jint w)
{
	int r = -1, gen;
	pthread_mutex_lock(&rec_mx);
	while (R.f && !R.d.has_pend) {
		Pkt *k;
		long long t, wait;
		if (R.pos >= R.cnt) goto out;
		k = &R.idx[R.pos];
		if (k->type == 2) {
			R.pos++;
			if (rec_read(k) == 0) put_pcm(env, buf, R.d.buf, k->n);
			r = 6;
			goto out;
		}
		/* video: come out at the recorded offset from the pace point; gaps and stalls rebase */
		t = k->sec * 1000LL + k->ms;
		if (!R.based) { R.wall0 = now_ms(); R.pts0 = t; R.based = 1; }
		wait = R.wall0 + (t - R.pts0) - now_ms();
		if (wait > 2000 || wait < -500) { R.wall0 = now_ms(); R.pts0 = t; wait = 0; }
		if (wait > 0) {
			struct timespec ts = { wait / 1000, (wait % 1000) * 1000000 };
			gen = R.gen;
			pthread_mutex_unlock(&rec_mx);
			nanosleep(&ts, NULL);
			pthread_mutex_lock(&rec_mx);
			if (gen != R.gen) goto out;   /* another file was opened meanwhile */
			continue;
		}
		R.pos++;
		if (rec_read(k) < 0 || dec_jpeg(&R.d, k->n) < 0) { r = 5; goto out; }
		av_frame_unref(R.d.pend);
		av_frame_move_ref(R.d.pend, R.d.frm);
		R.d.has_pend = 1;
		R.psec = k->sec;
		r = R.d.pend->width <= 480 ? 320 : 640;
		if (r != w) goto out;
	}
	if (R.f && R.d.has_pend) {
		draw(env, &R.d, R.d.pend, bitmap);
		av_frame_unref(R.d.pend);
		R.d.has_pend = 0;
		R.cur = R.psec;
		r = R.psec != R.prevsec ? 3 : 1;
		R.prevsec = R.psec;
	}
out:
	pthread_mutex_unlock(&rec_mx);
	return r;
}
