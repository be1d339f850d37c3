/* Stand-in for the app's native libffmpeg.so, written for this build: the decoding helpers behind
 * libnobexjni.so's entry points, over Debian's libavcodec. It finds whole MP3 / ADTS AAC frames,
 * reads the ASF header and data packets of a WMA stream, and hands out interleaved 16-bit
 * little-endian PCM. One decoder at a time (Streamer runs one reader thread). */
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/log.h>

static AVCodecContext *ctx;
static AVPacket *pkt;
static AVFrame *frm;
static int codec;
static uint8_t *out_p; static int out_len, out_cap;		/* the caller's PCM buffer */
static uint8_t *pend; static int pend_len, pend_cap;	/* decoded PCM that did not fit it */
static uint8_t *pcm; static int pcm_cap;
static int data_off, packet_size, stream_no, block_align;	/* from the ASF header */
static uint8_t *obj; static int obj_len, obj_size, obj_cap;	/* ASF media object being joined */

static const uint8_t G_HEADER[16] = { 0x30,0x26,0xB2,0x75,0x8E,0x66,0xCF,0x11,0xA6,0xD9,0x00,0xAA,0x00,0x62,0xCE,0x6C };
static const uint8_t G_DATA[16]   = { 0x36,0x26,0xB2,0x75,0x8E,0x66,0xCF,0x11,0xA6,0xD9,0x00,0xAA,0x00,0x62,0xCE,0x6C };
static const uint8_t G_FILE[16]   = { 0xA1,0xDC,0xAB,0x8C,0x47,0xA9,0xCF,0x11,0x8E,0xE4,0x00,0xC0,0x0C,0x20,0x53,0x65 };
static const uint8_t G_STREAM[16] = { 0x91,0x07,0xDC,0xB7,0xB7,0xA9,0xCF,0x11,0x8E,0xE6,0x00,0xC0,0x0C,0x20,0x53,0x65 };
static const uint8_t G_AUDIO[16]  = { 0x40,0x9E,0x69,0xF8,0x4D,0x5B,0xCF,0x11,0xA8,0xFD,0x00,0x80,0x5F,0x5C,0x44,0x2B };

static int le16(const uint8_t *p) { return p[0] | p[1] << 8; }
static int le32(const uint8_t *p) { return (int) ((unsigned) le16(p) | (unsigned) le16(p + 2) << 16); }

static void *grow(uint8_t *b, int *cap, int need)
{
	if (need > *cap) { *cap = need * 2; b = av_realloc(b, *cap); }
	return b;
}

int sd_init(void) { av_log_set_level(AV_LOG_FATAL); return 0; }

void sd_free(void)
{
	avcodec_free_context(&ctx);
	av_packet_free(&pkt);
	av_frame_free(&frm);
	pend_len = obj_len = obj_size = 0;
}

static int open_codec(int id, int rate, int channels, int bit_rate, const uint8_t *extra, int extra_len)
{
	const AVCodec *c = avcodec_find_decoder(id);
	sd_free();
	if (!c || !(ctx = avcodec_alloc_context3(c)))
		return -1;
	codec = id;
	if (rate > 0)
	{
		ctx->sample_rate = rate;
		av_channel_layout_default(&ctx->ch_layout, channels);
		ctx->bit_rate = bit_rate;
		ctx->block_align = block_align;
		ctx->extradata = av_mallocz(extra_len + AV_INPUT_BUFFER_PADDING_SIZE);
		memcpy(ctx->extradata, extra, extra_len);
		ctx->extradata_size = extra_len;
	}
	pkt = av_packet_alloc();
	frm = av_frame_alloc();
	if (avcodec_open2(ctx, c, NULL) < 0)
	{
		sd_free();
		return -1;
	}
	return 0;
}

int sd_begin(int codec_id) { block_align = 0; return open_codec(codec_id, 0, 0, 0, NULL, 0); }

/* PCM goes to the caller's buffer while it has room, the rest waits for the next call. */
static void emit(const uint8_t *p, int n)
{
	int k = n < out_cap - out_len ? n : out_cap - out_len;
	memcpy(out_p + out_len, p, k);
	out_len += k;
	if (k < n)
	{
		pend = grow(pend, &pend_cap, pend_len + n - k);
		memcpy(pend + pend_len, p + k, n - k);
		pend_len += n - k;
	}
}

static void put_frame(const AVFrame *f)
{
	int ch = f->ch_layout.nb_channels, planar = av_sample_fmt_is_planar(f->format);
	int bps = av_get_bytes_per_sample(f->format), fmt = av_get_packed_sample_fmt(f->format), i, c, v;
	uint8_t *d;
	pcm = grow(pcm, &pcm_cap, f->nb_samples * ch * 2);
	d = pcm;
	for (i = 0; i < f->nb_samples; i++)
		for (c = 0; c < ch; c++)
		{
			const uint8_t *s = planar ? f->extended_data[c] + i * bps : f->extended_data[0] + (i * ch + c) * bps;
			double x = 0;
			if (fmt == AV_SAMPLE_FMT_FLT) x = *(const float *) s;
			else if (fmt == AV_SAMPLE_FMT_DBL) x = *(const double *) s;
			else if (fmt == AV_SAMPLE_FMT_S32) x = *(const int32_t *) s / 2147483648.0;
			else if (fmt == AV_SAMPLE_FMT_S16) x = *(const int16_t *) s / 32768.0;
			v = (int) (x * 32768.0);
			v = v > 32767 ? 32767 : v < -32768 ? -32768 : v;
			*d++ = v & 0xff;
			*d++ = (v >> 8) & 0xff;
		}
	emit(pcm, d - pcm);
}

static void feed(const uint8_t *p, int n)
{
	pkt->data = (uint8_t *) p;
	pkt->size = n;
	if (avcodec_send_packet(ctx, pkt) < 0)
		return;
	while (avcodec_receive_frame(ctx, frm) == 0)
	{
		put_frame(frm);
		av_frame_unref(frm);
	}
}

/* Length of the MP3 or ADTS frame whose header is at p (6 bytes readable), 0 if none is there. */
static int frame_len(const uint8_t *p)
{
	static const short br[2][3][15] = {
		{ { 0,32,64,96,128,160,192,224,256,288,320,352,384,416,448 },
		  { 0,32,48,56,64,80,96,112,128,160,192,224,256,320,384 },
		  { 0,32,40,48,56,64,80,96,112,128,160,192,224,256,320 } },
		{ { 0,32,48,56,64,80,96,112,128,144,160,176,192,224,256 },
		  { 0,8,16,24,32,40,48,56,64,80,96,112,128,144,160 },
		  { 0,8,16,24,32,40,48,56,64,80,96,112,128,144,160 } } };
	static const int sr[3] = { 44100, 48000, 32000 };
	int ver, layer, bri, sri, pad, rate, kbps;
	if (p[0] != 0xFF)
		return 0;
	if (codec == AV_CODEC_ID_AAC)
	{
		int n = (p[3] & 3) << 11 | p[4] << 3 | p[5] >> 5;
		return (p[1] & 0xF6) == 0xF0 && (p[2] >> 2 & 15) < 13 && n >= 7 ? n : 0;
	}
	ver = p[1] >> 3 & 3;		/* 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5 */
	layer = 4 - (p[1] >> 1 & 3);
	bri = p[2] >> 4; sri = p[2] >> 2 & 3; pad = p[2] >> 1 & 1;
	if ((p[1] & 0xE0) != 0xE0 || ver == 1 || layer == 4 || bri == 0 || bri == 15 || sri == 3)
		return 0;
	rate = sr[sri] >> (ver == 3 ? 0 : ver == 2 ? 1 : 2);
	kbps = br[ver != 3][layer - 1][bri];
	if (layer == 1)
		return (12000 * kbps / rate + pad) * 4;
	return (layer == 3 && ver != 3 ? 72000 : 144000) * kbps / rate + pad;
}

/* Field of ASF length type t (0: none, 1: byte, 2: word, 3: dword) at *p. */
static int asf_field(const uint8_t *b, int *p, int t)
{
	int v = t == 1 ? b[*p] : t == 2 ? le16(b + *p) : t == 3 ? le32(b + *p) : 0;
	*p += t == 3 ? 4 : t;
	return v;
}

static void asf_payload(const uint8_t *b, int n, int off, int size)
{
	int k;
	if (off == 0)
	{
		obj_len = 0;
		obj_size = size;
	}
	if (off != obj_len || obj_size <= 0 || obj_len + n > obj_size)
	{
		obj_len = obj_size = 0;		/* a piece of an object whose start was missed */
		return;
	}
	obj = grow(obj, &obj_cap, obj_size);
	memcpy(obj + obj_len, b, n);
	if ((obj_len += n) < obj_size)
		return;
	for (k = 0; k < obj_len; k += block_align > 0 ? block_align : obj_len)
		feed(obj + k, block_align > 0 && block_align < obj_len - k ? block_align : obj_len - k);
	obj_len = obj_size = 0;
}

/* One ASF data packet of packet_size bytes; -1 if it is not one. */
static int asf_packet(const uint8_t *b)
{
	int p = 0, lt, pf, len, pad, n = 1, nt = 0, i;
	if (b[0] & 0x80)
	{
		if (b[0] & 0x70)
			return -1;
		p = 1 + (b[0] & 15);
	}
	lt = b[p++];
	pf = b[p++];
	len = asf_field(b, &p, lt >> 5 & 3);
	asf_field(b, &p, lt >> 1 & 3);
	pad = asf_field(b, &p, lt >> 3 & 3);
	p += 6;							/* send time, duration */
	if (len <= 0 || len > packet_size)
		len = packet_size;
	if (lt & 1)
	{
		n = b[p] & 63;
		nt = b[p++] >> 6;
	}
	for (i = 0; i < n; i++)
	{
		int sn, off, rl, size, dl;
		if (p + 16 > len)
			return -1;
		sn = b[p++] & 127;
		asf_field(b, &p, pf >> 4 & 3);
		off = asf_field(b, &p, pf >> 2 & 3);
		rl = asf_field(b, &p, pf & 3);
		if (rl < 0 || p + rl + 4 > len)
			return -1;
		size = rl >= 8 ? le32(b + p) : 0;
		p += rl;
		dl = (lt & 1) ? asf_field(b, &p, nt) : len - p - pad;
		if (dl < 0 || p + dl > len)
			return -1;
		if (sn == stream_no && rl >= 8)
			asf_payload(b + p, dl, off, size);
		p += dl;
	}
	return 0;
}

/* Opens the WMA decoder from the ASF header at the start of in. */
int sd_begin_wma(const uint8_t *in, int len)
{
	int hsize, n, p, i, tag = 0, ch = 0, rate = 0, bps = 0, ba = 0, cb = 0;
	const uint8_t *extra = NULL;
	if (len < 30 || memcmp(in, G_HEADER, 16) || (hsize = le32(in + 16)) > len)
		return -1;
	n = le32(in + 24);
	packet_size = 0;
	for (p = 30, i = 0; i < n && p + 24 <= hsize; i++, p += le32(in + p + 16))
	{
		if (!memcmp(in + p, G_FILE, 16) && p + 100 <= hsize)
			packet_size = le32(in + p + 92);
		else if (!memcmp(in + p, G_STREAM, 16) && !memcmp(in + p + 24, G_AUDIO, 16) && p + 96 <= hsize)
		{
			const uint8_t *w = in + p + 78;
			stream_no = le16(in + p + 72) & 127;
			tag = le16(w); ch = le16(w + 2); rate = le32(w + 4); bps = le32(w + 8) * 8; ba = le16(w + 12);
			cb = le16(w + 16);
			extra = w + 18;
			if (extra + cb > in + hsize)
				return -1;
		}
		if (le32(in + p + 16) < 24)
			return -1;
	}
	data_off = hsize;
	if (len >= hsize + 50 && !memcmp(in + hsize, G_DATA, 16))
		data_off += 50;				/* the Data Object's own header */
	if (packet_size < 64 || (tag != 0x160 && tag != 0x161))
		return -1;
	block_align = ba;
	return open_codec(tag == 0x161 ? AV_CODEC_ID_WMAV2 : AV_CODEC_ID_WMAV1, rate, ch, bps, extra, cb);
}

/* mode 0: the whole MP3/AAC frames in in; 1: the ASF data packets after the header begin_wma read;
 * 2: further whole ASF data packets. Returns the PCM bytes written to out, *used the input taken. */
int sd_decode(int mode, const uint8_t *in, int len, uint8_t *out, int cap, int *used)
{
	int p = mode == 1 ? data_off : 0, n;
	out_p = out; out_cap = cap; out_len = 0;
	if (pend_len > 0)
	{
		out_len = pend_len < cap ? pend_len : cap;
		memcpy(out, pend, out_len);
		memmove(pend, pend + out_len, pend_len - out_len);
		pend_len -= out_len;
	}
	while (ctx && pend_len == 0 && out_len < cap)
	{
		if (mode == 0)
		{
			if (p + 6 > len)
				break;
			if ((n = frame_len(in + p)) == 0)
			{
				p++;				/* not a frame header: skipped */
				continue;
			}
			if (p + n > len)
				break;				/* a cut frame stays for the next call */
			feed(in + p, n);
		}
		else
		{
			if (p + (n = packet_size) > len || asf_packet(in + p) < 0)
				break;
		}
		p += n;
	}
	*used = p;
	return out_len;
}

void sd_enquire(int *v)
{
	v[0] = ctx ? ctx->sample_rate : 0;
	v[1] = ctx ? ctx->ch_layout.nb_channels : 0;
	v[2] = AV_SAMPLE_FMT_S16;
}
