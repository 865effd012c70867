/*
 * libnet: the socket calls behind NativeSocket. Every call returns -1 on failure.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define FUNCTION(name) Java_ru_ixdetia_bluetoothwalkietalkie_NativeSocket_##name

/* Fills an AF_INET address from 4 bytes, or from 16 that are the wildcard or an IPv4-mapped address. */
static int to_sockaddr(JNIEnv *env, jbyteArray address, jint port, struct sockaddr_in *sin)
{
	static const unsigned char zero[16];
	unsigned char bytes[16];
	jsize length = (*env)->GetArrayLength(env, address);

	memset(sin, 0, sizeof(*sin));
	sin->sin_family = AF_INET;
	sin->sin_port = htons((uint16_t) port);
	if (length == 4) {
		(*env)->GetByteArrayRegion(env, address, 0, 4, (jbyte *) &sin->sin_addr);
		return 0;
	}
	if (length != 16) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, address, 0, 16, (jbyte *) bytes);
	if (memcmp(bytes, zero, 16) == 0) {
		return 0;
	}
	if (memcmp(bytes, zero, 10) == 0 && bytes[10] == 0xff && bytes[11] == 0xff) {
		memcpy(&sin->sin_addr, bytes + 12, 4);
		return 0;
	}
	return -1;
}

/* Hands an address back as its raw bytes, their length and the port; null arrays are left out. */
static void from_sockaddr(JNIEnv *env, const struct sockaddr_storage *ss, jbyteArray address, jintArray addressLength, jintArray port)
{
	jint length = 0, number = 0;
	const void *bytes = NULL;

	if (ss->ss_family == AF_INET) {
		const struct sockaddr_in *sin = (const struct sockaddr_in *) ss;
		bytes = &sin->sin_addr;
		length = 4;
		number = ntohs(sin->sin_port);
	} else if (ss->ss_family == AF_INET6) {
		const struct sockaddr_in6 *sin6 = (const struct sockaddr_in6 *) ss;
		bytes = &sin6->sin6_addr;
		length = 16;
		number = ntohs(sin6->sin6_port);
	}
	if (address != NULL && bytes != NULL) {
		(*env)->SetByteArrayRegion(env, address, 0, length, (const jbyte *) bytes);
	}
	if (addressLength != NULL) {
		(*env)->SetIntArrayRegion(env, addressLength, 0, 1, &length);
	}
	if (port != NULL) {
		(*env)->SetIntArrayRegion(env, port, 0, 1, &number);
	}
}

typedef int (*name_function)(int, struct sockaddr *, socklen_t *);

static jint name(JNIEnv *env, name_function function, jint fd, jbyteArray address, jintArray addressLength, jintArray port)
{
	struct sockaddr_storage ss;
	socklen_t length = sizeof(ss);

	memset(&ss, 0, sizeof(ss));
	if (function(fd, (struct sockaddr *) &ss, &length) == -1) {
		return -1;
	}
	from_sockaddr(env, &ss, address, addressLength, port);
	return 0;
}

JNIEXPORT jint JNICALL FUNCTION(socket)(JNIEnv *env, jclass clazz, jint domain, jint type, jint protocol)
{
	return socket(domain, type, protocol);
}

/* Shutting down first wakes an accept or recv that blocks on the descriptor in another thread. */
JNIEXPORT jint JNICALL FUNCTION(close)(JNIEnv *env, jclass clazz, jint fd)
{
	if (fd == -1) {
		return -1;
	}
	shutdown(fd, SHUT_RDWR);
	return close(fd);
}

JNIEXPORT jint JNICALL FUNCTION(accept)(JNIEnv *env, jclass clazz, jint fd, jbyteArray address, jintArray addressLength, jintArray port)
{
	struct sockaddr_storage ss;
	socklen_t length = sizeof(ss);
	int client;

	memset(&ss, 0, sizeof(ss));
	do {
		client = accept(fd, (struct sockaddr *) &ss, &length);
	} while (client == -1 && errno == EINTR);
	if (client != -1) {
		from_sockaddr(env, &ss, address, addressLength, port);
	}
	return client;
}

JNIEXPORT jint JNICALL FUNCTION(bind)(JNIEnv *env, jclass clazz, jint fd, jbyteArray address, jint port)
{
	struct sockaddr_in sin;

	if (to_sockaddr(env, address, port, &sin) == -1) {
		return -1;
	}
	return bind(fd, (struct sockaddr *) &sin, sizeof(sin));
}

JNIEXPORT jint JNICALL FUNCTION(listen)(JNIEnv *env, jclass clazz, jint fd, jint backlog)
{
	return listen(fd, backlog);
}

/* Connects without blocking and waits at most ms milliseconds for the connection. */
JNIEXPORT jint JNICALL FUNCTION(connect)(JNIEnv *env, jclass clazz, jint fd, jbyteArray address, jint port, jint ms)
{
	struct sockaddr_in sin;
	struct pollfd pfd = { fd, POLLOUT, 0 };
	int flags, error = 0, rv;
	socklen_t length = sizeof(error);

	if (to_sockaddr(env, address, port, &sin) == -1 || (flags = fcntl(fd, F_GETFL)) == -1) {
		return -1;
	}
	fcntl(fd, F_SETFL, flags | O_NONBLOCK);
	rv = connect(fd, (struct sockaddr *) &sin, sizeof(sin));
	if (rv == -1 && errno == EINPROGRESS) {
		do {
			rv = poll(&pfd, 1, ms);
		} while (rv == -1 && errno == EINTR);
		if (rv == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length) == 0 && error == 0) {
			rv = 0;
		} else {
			rv = -1;
		}
	}
	fcntl(fd, F_SETFL, flags);
	return rv;
}

JNIEXPORT jint JNICALL FUNCTION(getsockname)(JNIEnv *env, jclass clazz, jint fd, jbyteArray address, jintArray addressLength, jintArray port)
{
	return name(env, getsockname, fd, address, addressLength, port);
}

JNIEXPORT jint JNICALL FUNCTION(getpeername)(JNIEnv *env, jclass clazz, jint fd, jbyteArray address, jintArray addressLength, jintArray port)
{
	return name(env, getpeername, fd, address, addressLength, port);
}

JNIEXPORT jint JNICALL FUNCTION(setsockopt)(JNIEnv *env, jclass clazz, jint fd, jint level, jint option, jint value)
{
	return setsockopt(fd, level, option, &value, sizeof(value));
}

/* Returns the byte count, 0 at the end of the stream. */
JNIEXPORT jint JNICALL FUNCTION(recv)(JNIEnv *env, jclass clazz, jint fd, jbyteArray buffer, jint flags, jint byteOffset, jint byteCount)
{
	void *data = malloc(byteCount > 0 ? byteCount : 1);
	ssize_t rv;

	if (data == NULL) {
		return -1;
	}
	do {
		rv = recv(fd, data, byteCount, flags);
	} while (rv == -1 && errno == EINTR);
	if (rv > 0) {
		(*env)->SetByteArrayRegion(env, buffer, byteOffset, rv, data);
	}
	free(data);
	return rv;
}

JNIEXPORT jint JNICALL FUNCTION(recvfrom)(JNIEnv *env, jclass clazz, jint fd, jbyteArray buffer, jint byteOffset, jbyteArray address, jintArray addressLength, jintArray port)
{
	jsize byteCount = (*env)->GetArrayLength(env, buffer) - byteOffset;
	struct sockaddr_storage ss;
	socklen_t length = sizeof(ss);
	void *data = malloc(byteCount > 0 ? byteCount : 1);
	ssize_t rv;

	if (data == NULL) {
		return -1;
	}
	memset(&ss, 0, sizeof(ss));
	do {
		rv = recvfrom(fd, data, byteCount, 0, (struct sockaddr *) &ss, &length);
	} while (rv == -1 && errno == EINTR);
	if (rv > 0) {
		(*env)->SetByteArrayRegion(env, buffer, byteOffset, rv, data);
	}
	if (rv != -1) {
		from_sockaddr(env, &ss, address, addressLength, port);
	}
	free(data);
	return rv;
}

JNIEXPORT jint JNICALL FUNCTION(send)(JNIEnv *env, jclass clazz, jint fd, jbyteArray buffer, jint flags, jint byteOffset, jint byteCount)
{
	jbyte *data = malloc(byteCount > 0 ? byteCount : 1);
	ssize_t rv;

	if (data == NULL) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, buffer, byteOffset, byteCount, data);
	do {
		rv = send(fd, data, byteCount, flags);
	} while (rv == -1 && errno == EINTR);
	free(data);
	return rv;
}

JNIEXPORT jint JNICALL FUNCTION(sendto)(JNIEnv *env, jclass clazz, jint fd, jbyteArray buffer, jint flags, jbyteArray address, jint port)
{
	jsize byteCount = (*env)->GetArrayLength(env, buffer);
	struct sockaddr_in sin;
	jbyte *data;
	ssize_t rv;

	if (to_sockaddr(env, address, port, &sin) == -1 || (data = malloc(byteCount > 0 ? byteCount : 1)) == NULL) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, buffer, 0, byteCount, data);
	rv = sendto(fd, data, byteCount, flags, (struct sockaddr *) &sin, sizeof(sin));
	free(data);
	return rv;
}
