/* Stand-in for the app's native libnobexjni.so, written for this build: the JNI entry points of
 * com.bralevio.rc.lib.Native, passed on to the decoding helpers in the stand-in libffmpeg.so. */
#include <jni.h>

int sd_init(void);
void sd_free(void);
int sd_begin(int codec_id);
int sd_begin_wma(const unsigned char *in, int len);
int sd_decode(int mode, const unsigned char *in, int len, unsigned char *out, int cap, int *used);
void sd_enquire(int *v);

static int used;

static int fit(JNIEnv *env, jbyteArray a, int len)
{
	int n = (*env)->GetArrayLength(env, a);
	return len < 0 ? 0 : len > n ? n : len;
}

static int decode(JNIEnv *env, int mode, jbyteArray in, jint len, jbyteArray out, jint cap)
{
	jbyte *i = (*env)->GetByteArrayElements(env, in, NULL);
	jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
	int r = sd_decode(mode, (unsigned char *) i, fit(env, in, len), (unsigned char *) o, fit(env, out, cap), &used);
	(*env)->ReleaseByteArrayElements(env, out, o, 0);
	(*env)->ReleaseByteArrayElements(env, in, i, JNI_ABORT);
	return r;
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_init(JNIEnv *env, jclass c) { return sd_init(); }

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_find_1and_1begin(JNIEnv *env, jclass c, jint id)
{
	used = 0;
	return sd_begin(id);
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_begin_1wma(JNIEnv *env, jclass c, jbyteArray in, jint len)
{
	jbyte *i = (*env)->GetByteArrayElements(env, in, NULL);
	int r = sd_begin_wma((unsigned char *) i, fit(env, in, len));
	(*env)->ReleaseByteArrayElements(env, in, i, JNI_ABORT);
	used = 0;
	return r;
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_decode(JNIEnv *env, jclass c, jbyteArray in, jint len, jbyteArray out, jint cap)
{
	return decode(env, 0, in, len, out, cap);
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_decode_1wma(JNIEnv *env, jclass c, jbyteArray in, jint len, jbyteArray out, jint cap)
{
	return decode(env, 1, in, len, out, cap);
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_decode_1wma_1more(JNIEnv *env, jclass c, jbyteArray in, jint len, jbyteArray out, jint cap)
{
	return decode(env, 2, in, len, out, cap);
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_input_1length_1used(JNIEnv *env, jclass c) { return used; }

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_free(JNIEnv *env, jclass c)
{
	sd_free();
	used = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bralevio_rc_lib_Native_enquire(JNIEnv *env, jclass c, jintArray a)
{
	int v[3];
	sd_enquire(v);
	(*env)->SetIntArrayRegion(env, a, 0, 3, (jint *) v);
	return 0;
}
