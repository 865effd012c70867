/*
 * liblanphone: the VP8 codec behind ThreadEncode and ThreadDecode, on libvpx and libyuv.
 * Each codec thread calls its natives from its own run(), so the state is kept per thread.
 */
#include <jni.h>
#include <stdlib.h>
#include <libyuv.h>
#include <vpx/vp8cx.h>
#include <vpx/vp8dx.h>
#include <vpx/vpx_decoder.h>
#include <vpx/vpx_encoder.h>

#define FUNCTION(class, name) Java_ru_ixdetia_bluetoothwalkietalkie_##class##_##name

struct encoder {
	vpx_codec_ctx_t codec;
	vpx_image_t image;
	jmethodID onEncodeFrame;
	vpx_codec_pts_t pts;
};

struct decoder {
	vpx_codec_ctx_t codec;
	int width, height, rotate;
	uint8_t *pixels;
	uint8_t *planes;
	jmethodID onDecodeFrame;
};

static __thread struct encoder *encoder;
static __thread struct decoder *decoder;

/* A real-time VP8 encoder for frames of width x height, at framerate frames a second and bitrate kbit/s. */
JNIEXPORT jint JNICALL FUNCTION(ThreadEncode, encodeInitialize)(JNIEnv *env, jobject thiz, jint width, jint height, jint framerate, jint bitrate)
{
	vpx_codec_enc_cfg_t cfg;
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onEncodeFrame", "([B)V");

	if (method == NULL || encoder != NULL || vpx_codec_enc_config_default(vpx_codec_vp8_cx(), &cfg, 0) != VPX_CODEC_OK) {
		return -1;
	}
	cfg.g_w = width;
	cfg.g_h = height;
	cfg.g_timebase.num = 1;
	cfg.g_timebase.den = framerate > 0 ? framerate : 1;
	cfg.rc_target_bitrate = bitrate;
	cfg.rc_end_usage = VPX_CBR;
	cfg.g_lag_in_frames = 0;
	cfg.g_error_resilient = VPX_ERROR_RESILIENT_DEFAULT;
	cfg.kf_max_dist = cfg.g_timebase.den * 2;

	encoder = calloc(1, sizeof(*encoder));
	if (encoder == NULL) {
		return -1;
	}
	if (vpx_codec_enc_init(&encoder->codec, vpx_codec_vp8_cx(), &cfg, 0) != VPX_CODEC_OK) {
		free(encoder);
		encoder = NULL;
		return -1;
	}
	if (vpx_img_alloc(&encoder->image, VPX_IMG_FMT_I420, width, height, 1) == NULL) {
		vpx_codec_destroy(&encoder->codec);
		free(encoder);
		encoder = NULL;
		return -1;
	}
	vpx_codec_control(&encoder->codec, VP8E_SET_CPUUSED, 8);
	encoder->onEncodeFrame = method;
	return 0;
}

/* Encodes one NV21 frame and hands each compressed frame to onEncodeFrame. */
JNIEXPORT jint JNICALL FUNCTION(ThreadEncode, encode)(JNIEnv *env, jobject thiz, jbyteArray buffer)
{
	vpx_image_t *image;
	vpx_codec_iter_t iter = NULL;
	const vpx_codec_cx_pkt_t *packet;
	jbyte *nv21;
	int width, height;

	if (encoder == NULL) {
		return -1;
	}
	image = &encoder->image;
	width = image->d_w;
	height = image->d_h;
	if ((*env)->GetArrayLength(env, buffer) < width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)) {
		return -1;
	}
	nv21 = (*env)->GetByteArrayElements(env, buffer, NULL);
	NV21ToI420((const uint8_t *) nv21, width, (const uint8_t *) nv21 + width * height, (width + 1) / 2 * 2,
			image->planes[VPX_PLANE_Y], image->stride[VPX_PLANE_Y],
			image->planes[VPX_PLANE_U], image->stride[VPX_PLANE_U],
			image->planes[VPX_PLANE_V], image->stride[VPX_PLANE_V], width, height);
	(*env)->ReleaseByteArrayElements(env, buffer, nv21, JNI_ABORT);

	if (vpx_codec_encode(&encoder->codec, image, encoder->pts++, 1, 0, VPX_DL_REALTIME) != VPX_CODEC_OK) {
		return -1;
	}
	while ((packet = vpx_codec_get_cx_data(&encoder->codec, &iter)) != NULL) {
		if (packet->kind == VPX_CODEC_CX_FRAME_PKT) {
			jbyteArray frame = (*env)->NewByteArray(env, packet->data.frame.sz);
			if (frame == NULL) {
				return -1;
			}
			(*env)->SetByteArrayRegion(env, frame, 0, packet->data.frame.sz, packet->data.frame.buf);
			(*env)->CallVoidMethod(env, thiz, encoder->onEncodeFrame, frame);
			(*env)->DeleteLocalRef(env, frame);
			if ((*env)->ExceptionCheck(env)) {
				return -1;
			}
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL FUNCTION(ThreadEncode, encodeFinalize)(JNIEnv *env, jobject thiz)
{
	if (encoder == NULL) {
		return -1;
	}
	vpx_img_free(&encoder->image);
	vpx_codec_destroy(&encoder->codec);
	free(encoder);
	encoder = NULL;
	return 0;
}

/*
 * A VP8 decoder for frames of width x height. buffer is a direct buffer of width * height * 4 bytes that
 * takes each picture as R, G, B, A bytes, turned by rotate degrees (90 and 270 make it height wide).
 */
JNIEXPORT jint JNICALL FUNCTION(ThreadDecode, decodeInitialize)(JNIEnv *env, jobject thiz, jint width, jint height, jobject buffer, jint rotate)
{
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onDecodeFrame", "()V");
	uint8_t *pixels = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;

	if (method == NULL || decoder != NULL || pixels == NULL || width <= 0 || height <= 0
			|| (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) width * height * 4
			|| (rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270)) {
		return -1;
	}
	decoder = calloc(1, sizeof(*decoder));
	if (decoder == NULL) {
		return -1;
	}
	decoder->planes = malloc((size_t) width * height + 2 * (size_t) ((width + 1) / 2) * ((height + 1) / 2));
	if (decoder->planes == NULL || vpx_codec_dec_init(&decoder->codec, vpx_codec_vp8_dx(), NULL, 0) != VPX_CODEC_OK) {
		free(decoder->planes);
		free(decoder);
		decoder = NULL;
		return -1;
	}
	decoder->width = width;
	decoder->height = height;
	decoder->rotate = rotate;
	decoder->pixels = pixels;
	decoder->onDecodeFrame = method;
	return 0;
}

/* Decodes one frame; only when draw is true is the picture written to the buffer and onDecodeFrame called. */
JNIEXPORT jint JNICALL FUNCTION(ThreadDecode, decode)(JNIEnv *env, jobject thiz, jbyteArray buffer, jboolean draw)
{
	vpx_codec_iter_t iter = NULL;
	vpx_image_t *image;
	jbyte *data;
	vpx_codec_err_t error;

	if (decoder == NULL) {
		return -1;
	}
	data = (*env)->GetByteArrayElements(env, buffer, NULL);
	error = vpx_codec_decode(&decoder->codec, (const uint8_t *) data, (*env)->GetArrayLength(env, buffer), NULL, 0);
	(*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
	if (error != VPX_CODEC_OK) {
		return -1;
	}
	while ((image = vpx_codec_get_frame(&decoder->codec, &iter)) != NULL) {
		int width = decoder->width, height = decoder->height;
		int turned = decoder->rotate == 90 || decoder->rotate == 270;
		int outWidth = turned ? height : width, outHeight = turned ? width : height;
		int chroma = (outWidth + 1) / 2;
		uint8_t *y = decoder->planes, *u = y + outWidth * outHeight, *v = u + chroma * ((outHeight + 1) / 2);

		if (!draw || (int) image->d_w != width || (int) image->d_h != height) {
			continue;
		}
		I420Rotate(image->planes[VPX_PLANE_Y], image->stride[VPX_PLANE_Y],
				image->planes[VPX_PLANE_U], image->stride[VPX_PLANE_U],
				image->planes[VPX_PLANE_V], image->stride[VPX_PLANE_V],
				y, outWidth, u, chroma, v, chroma, width, height, (enum RotationMode) decoder->rotate);
		I420ToABGR(y, outWidth, u, chroma, v, chroma, decoder->pixels, outWidth * 4, outWidth, outHeight);
		(*env)->CallVoidMethod(env, thiz, decoder->onDecodeFrame);
		if ((*env)->ExceptionCheck(env)) {
			return -1;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL FUNCTION(ThreadDecode, decodeFinalize)(JNIEnv *env, jobject thiz)
{
	if (decoder == NULL) {
		return -1;
	}
	vpx_codec_destroy(&decoder->codec);
	free(decoder->planes);
	free(decoder);
	decoder = NULL;
	return 0;
}
