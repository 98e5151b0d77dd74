/*
 * Stand-in for the PAX SPDH library spdh0160.dll: every native method of QualeVo.spdh. It keeps
 * sessions by handle, each with its serial port, receive timeout, transmission number and the one
 * message that holds the header and fields of the request being built or of the last reply.
 * Frames are coded as frame.h says; the terminal at the other end is the S300 stand-in (s300.c).
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>
#include "frame.h"

#define JNI(name) JNICALL Java_QualeVo_spdh_SPDH1_100_1##name

enum { SPDH_OK, SPDH_ERR_HANDLE, SPDH_ERR_PORT, SPDH_ERR_NOFIELD, SPDH_ERR_ARG, SPDH_ERR_TIMEOUT, SPDH_ERR_IO };

#define MAX_SESSIONS 32

typedef struct {
	int open;
	int fd;
	int timeout;
	int transno;
	spdh_msg msg;
} session;

static session sessions[MAX_SESSIONS];
static int initialise_timeout = 5; /* set on handle 0, taken by the next Initialise */
static unsigned char frame[SPDH_MAX_FRAME];

static session *get_session(jint handle)
{
	if (handle < 1 || handle > MAX_SESSIONS || !sessions[handle - 1].open)
		return NULL;
	return &sessions[handle - 1];
}

/* Milliseconds left before the deadline, 0 when it has passed. */
static int remaining(const struct timespec *deadline)
{
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	long ms = (deadline->tv_sec - now.tv_sec) * 1000 + (deadline->tv_nsec - now.tv_nsec) / 1000000;
	return ms > 0 ? (int) ms : 0;
}

/* One byte within the deadline: the byte, -1 when time ran out, -2 on a port error. */
static int read_byte(int fd, const struct timespec *deadline)
{
	unsigned char c;
	struct pollfd p = { fd, POLLIN, 0 };
	int ms;
	while ((ms = remaining(deadline)) > 0) {
		int r = poll(&p, 1, ms);
		if (r < 0 && errno == EINTR)
			continue;
		if (r < 0 || (r > 0 && read(fd, &c, 1) != 1))
			return -2;
		if (r > 0)
			return c;
	}
	return -1;
}

static void deadline_in(struct timespec *deadline, int seconds)
{
	clock_gettime(CLOCK_MONOTONIC, deadline);
	deadline->tv_sec += seconds;
}

static jstring new_string(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s);
}

/* Copies a Java string into buf; -1 when it is null or too long. */
static int get_string(JNIEnv *env, jstring s, char *buf, int size)
{
	if (s == NULL || (*env)->GetStringUTFLength(env, s) >= size)
		return -1;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	strcpy(buf, chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return 0;
}

JNIEXPORT jint JNI(TESTINTERNALS)(JNIEnv *env, jobject self, jstring rules)
{
	static spdh_msg out, back;
	memset(&out, 0, sizeof out);
	if (get_string(env, rules, out.fields[0].data, SPDH_MAX_DATA) < 0)
		return SPDH_ERR_ARG;
	out.nfields = 1;
	out.fields[0].fid = 'R';
	out.fields[0].sfid = 'a';
	strcpy(out.header[1], out.fields[0].data);
	int len = spdh_encode(&out, frame, sizeof frame);
	if (len < 0 || spdh_decode(frame, len, &back) < 0)
		return SPDH_ERR_IO;
	return (back.nfields == 1 && strcmp(back.fields[0].data, out.fields[0].data) == 0
		&& strcmp(back.header[1], out.header[1]) == 0) ? SPDH_OK : SPDH_ERR_IO;
}

JNIEXPORT jint JNI(INITJNI)(JNIEnv *env, jobject self, jintArray handle, jstring port)
{
	char name[512];
	struct termios tio;
	struct timespec deadline;
	int i = 0, c;
	unsigned char enq = ENQ;

	while (i < MAX_SESSIONS && sessions[i].open)
		i++;
	if (i == MAX_SESSIONS)
		return SPDH_ERR_HANDLE;
	if (get_string(env, port, name, sizeof name) < 0)
		return SPDH_ERR_ARG;
	int fd = open(name, O_RDWR | O_NOCTTY);
	if (fd < 0)
		return SPDH_ERR_PORT;
	if (tcgetattr(fd, &tio) < 0) {
		close(fd);
		return SPDH_ERR_PORT;
	}
	cfmakeraw(&tio);
	cfsetspeed(&tio, B115200);
	tcsetattr(fd, TCSANOW, &tio);
	tcflush(fd, TCIOFLUSH);

	/* the probe: ENQ, answered by ACK within the receive timeout */
	deadline_in(&deadline, initialise_timeout);
	if (write(fd, &enq, 1) != 1) {
		close(fd);
		return SPDH_ERR_IO;
	}
	while ((c = read_byte(fd, &deadline)) >= 0 && c != ACK)
		;
	if (c != ACK) {
		close(fd);
		return c == -1 ? SPDH_ERR_TIMEOUT : SPDH_ERR_IO;
	}
	memset(&sessions[i], 0, sizeof sessions[i]);
	sessions[i].open = 1;
	sessions[i].fd = fd;
	sessions[i].timeout = initialise_timeout;
	jint h = i + 1;
	(*env)->SetIntArrayRegion(env, handle, 0, 1, &h);
	return SPDH_OK;
}

JNIEXPORT void JNI(TERMJNI)(JNIEnv *env, jobject self, jint handle)
{
	session *s = get_session(handle);
	if (s) {
		close(s->fd);
		s->open = 0;
	}
}

JNIEXPORT jint JNI(SPDH_1TRANNOJNI)(JNIEnv *env, jobject self, jint handle)
{
	session *s = get_session(handle);
	return s ? s->transno : 0;
}

JNIEXPORT jint JNI(GET_1RESPONSE_1CODEJNI)(JNIEnv *env, jobject self, jint handle)
{
	session *s = get_session(handle);
	return s ? atoi(s->msg.header[6]) : SPDH_ERR_HANDLE;
}

JNIEXPORT void JNI(SET_1RESPONSE_1CODEJNI)(JNIEnv *env, jobject self, jint handle, jint code)
{
	session *s = get_session(handle);
	if (s)
		snprintf(s->msg.header[6], SPDH_MAX_DATA, "%d", (int) code);
}

JNIEXPORT jint JNI(SPDH_1PREPAREJNI)(JNIEnv *env, jobject self, jint handle, jstring terminal,
	jbyte type, jbyte subtype, jint code, jboolean last)
{
	session *s = get_session(handle);
	time_t now = time(NULL);
	struct tm tm;
	if (!s)
		return SPDH_ERR_HANDLE;
	if (get_string(env, terminal, s->msg.header[5], SPDH_MAX_DATA) < 0)
		return SPDH_ERR_ARG;
	localtime_r(&now, &tm);
	snprintf(s->msg.header[1], SPDH_MAX_DATA, "%c%c", type, subtype);
	strftime(s->msg.header[2], SPDH_MAX_DATA, "%H%M%S", &tm);
	strftime(s->msg.header[3], SPDH_MAX_DATA, "%y%m%d", &tm);
	snprintf(s->msg.header[4], SPDH_MAX_DATA, "%d", (int) code);
	strcpy(s->msg.header[6], "0");
	snprintf(s->msg.header[7], SPDH_MAX_DATA, "%d", ++s->transno);
	strcpy(s->msg.header[8], last ? "1" : "0");
	return SPDH_OK;
}

JNIEXPORT jint JNI(SPDHSENDJNI)(JNIEnv *env, jobject self, jint handle)
{
	session *s = get_session(handle);
	if (!s)
		return SPDH_ERR_HANDLE;
	int len = spdh_encode(&s->msg, frame, sizeof frame);
	if (len < 0)
		return SPDH_ERR_ARG;
	for (int done = 0, n; done < len; done += n)
		if ((n = write(s->fd, frame + done, len - done)) <= 0)
			return SPDH_ERR_IO;
	return SPDH_OK;
}

JNIEXPORT jint JNI(SPDHRECEIVEJNI)(JNIEnv *env, jobject self, jint handle, jboolean last)
{
	session *s = get_session(handle);
	struct timespec deadline;
	int c, len = 0;
	if (!s)
		return SPDH_ERR_HANDLE;
	deadline_in(&deadline, s->timeout);
	while ((c = read_byte(s->fd, &deadline)) >= 0 && c != STX)
		;
	if (c >= 0) {
		frame[len++] = STX;
		while ((c = read_byte(s->fd, &deadline)) >= 0 && len < SPDH_MAX_FRAME - 1 && (frame[len++] = c) != ETX)
			;
		if (c == ETX && (c = read_byte(s->fd, &deadline)) >= 0)
			frame[len++] = c;
	}
	if (c == -1)
		return SPDH_ERR_TIMEOUT;
	if (c < 0 || spdh_decode(frame, len, &s->msg) < 0)
		return SPDH_ERR_IO;
	return SPDH_OK;
}

JNIEXPORT jint JNI(SPDHGETFIDDATAJNI)(JNIEnv *env, jobject self, jint handle, jbyte fid, jbyte sfid, jobjectArray data)
{
	session *s = get_session(handle);
	if (!s)
		return SPDH_ERR_HANDLE;
	const char *value = spdh_get(&s->msg, fid, sfid);
	if (!value)
		return SPDH_ERR_NOFIELD;
	(*env)->SetObjectArrayElement(env, data, 0, new_string(env, value));
	return SPDH_OK;
}

JNIEXPORT jint JNI(SPDHSETFIDDATAJNI)(JNIEnv *env, jobject self, jint handle, jbyte fid, jbyte sfid, jstring data)
{
	session *s = get_session(handle);
	char value[SPDH_MAX_DATA];
	if (!s)
		return SPDH_ERR_HANDLE;
	if (get_string(env, data, value, sizeof value) < 0 || spdh_set(&s->msg, fid, sfid, value) < 0)
		return SPDH_ERR_ARG;
	return SPDH_OK;
}

JNIEXPORT void JNI(SPDHSETRECVTIMEOUTJNI)(JNIEnv *env, jobject self, jint handle, jint seconds)
{
	session *s = get_session(handle);
	if (handle == 0)
		initialise_timeout = seconds;
	else if (s)
		s->timeout = seconds;
}

JNIEXPORT jint JNI(SPDHCLEARFIDSJNI)(JNIEnv *env, jobject self, jint handle)
{
	session *s = get_session(handle);
	if (!s)
		return SPDH_ERR_HANDLE;
	s->msg.nfields = 0;
	return SPDH_OK;
}

JNIEXPORT jint JNI(SPDHSETHEADERDATAJNI)(JNIEnv *env, jobject self, jint handle, jint element, jstring data)
{
	session *s = get_session(handle);
	if (!s)
		return SPDH_ERR_HANDLE;
	if (element < 1 || element > 6 || get_string(env, data, s->msg.header[element], SPDH_MAX_DATA) < 0)
		return SPDH_ERR_ARG;
	return SPDH_OK;
}

JNIEXPORT jint JNI(SPDHGETHEADERDATAJNI)(JNIEnv *env, jobject self, jint handle, jint element, jobjectArray data)
{
	session *s = get_session(handle);
	if (!s)
		return SPDH_ERR_HANDLE;
	if (element < 1 || element > 6)
		return SPDH_ERR_ARG;
	(*env)->SetObjectArrayElement(env, data, 0, new_string(env, s->msg.header[element]));
	return SPDH_OK;
}

JNIEXPORT jint JNI(CONVERTTOASCII)(JNIEnv *env, jobject self, jbyteArray data, jobjectArray result)
{
	if (data == NULL)
		return SPDH_ERR_ARG;
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	char *hex = malloc(2 * n + 1);
	for (jsize i = 0; i < n; i++)
		sprintf(hex + 2 * i, "%02X", (unsigned char) bytes[i]);
	hex[2 * n] = 0;
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	(*env)->SetObjectArrayElement(env, result, 0, new_string(env, hex));
	free(hex);
	return SPDH_OK;
}

JNIEXPORT jint JNI(CONVERTTOBINARY)(JNIEnv *env, jobject self, jstring data, jbyteArray result)
{
	char hex[SPDH_MAX_FRAME];
	if (get_string(env, data, hex, sizeof hex) < 0 || result == NULL)
		return SPDH_ERR_ARG;
	jsize n = (jsize) strlen(hex) / 2;
	if (strlen(hex) % 2 || strspn(hex, "0123456789ABCDEFabcdef") != strlen(hex) || n > (*env)->GetArrayLength(env, result))
		return SPDH_ERR_ARG;
	for (jsize i = 0; i < n; i++) {
		unsigned int byte;
		sscanf(hex + 2 * i, "%2x", &byte);
		jbyte b = (jbyte) byte;
		(*env)->SetByteArrayRegion(env, result, i, 1, &b);
	}
	return SPDH_OK;
}
