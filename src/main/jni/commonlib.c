/*
 * The library's JNI part: XServer's listening socket and accept thread, the socket calls of
 * XTcpSocket and XNetHelper, and TLS for XOpenSSL and XOpenSSLServer through OpenSSL.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <openssl/err.h>
#include <openssl/ssl.h>

#define SSL_SLOTS 128
#define READ_CHUNK 16384

static JavaVM *jvm;
static int listen_fd = -1;
static volatile int accepting;
static pthread_t accept_thread;
static jclass server_class;
static jmethodID add_accept_socket;

static jbyteArray new_bytes(JNIEnv *env, const void *data, int length)
{
	jbyteArray array = (*env)->NewByteArray(env, length);
	if (array != NULL && length > 0)
		(*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *)data);
	return array;
}

/* Sends all of data unless the socket fails; returns the bytes sent. */
static int send_all(int fd, const char *data, int length, int flags)
{
	int sent = 0;
	while (sent < length) {
		ssize_t n = send(fd, data + sent, length - sent, flags | MSG_NOSIGNAL);
		if (n <= 0) {
			if (n < 0 && errno == EINTR)
				continue;
			break;
		}
		sent += n;
	}
	return sent;
}

/* Hands each accepted socket to XServer.addAcceptSocket until CleanUp stops it. */
static void *accept_loop(void *arg)
{
	JNIEnv *env;
	if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	while (accepting) {
		struct pollfd p = { listen_fd, POLLIN, 0 };
		if (poll(&p, 1, 100) <= 0)
			continue;
		int fd = accept(listen_fd, NULL, NULL);
		if (fd < 0)
			continue;
		(*env)->CallStaticVoidMethod(env, server_class, add_accept_socket, fd);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

/* Listens on port on every IPv4 address; -1 when the port can't be opened. */
JNIEXPORT jint JNICALL Java_com_bixolon_commonlib_server_XServer_StartUp(JNIEnv *env, jobject thiz, jint port)
{
	if (listen_fd != -1)
		return -1;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return -1;
	int on = 1;
	struct sockaddr_in addr;
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_port = htons(port);
	addr.sin_addr.s_addr = htonl(INADDR_ANY);
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
	if (bind(fd, (struct sockaddr *)&addr, sizeof(addr)) < 0 || listen(fd, 64) < 0) {
		close(fd);
		return -1;
	}

	/* A native thread can't find the class itself: FindClass there misses this class loader. */
	(*env)->GetJavaVM(env, &jvm);
	jclass cls = (*env)->FindClass(env, "com/bixolon/commonlib/server/XServer");
	server_class = (*env)->NewGlobalRef(env, cls);
	add_accept_socket = (*env)->GetStaticMethodID(env, server_class, "addAcceptSocket", "(I)V");
	listen_fd = fd;
	accepting = 1;
	if (pthread_create(&accept_thread, NULL, accept_loop, NULL) != 0) {
		accepting = 0;
		close(fd);
		listen_fd = -1;
		(*env)->DeleteGlobalRef(env, server_class);
		return -1;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_bixolon_commonlib_server_XServer_CleanUp(JNIEnv *env, jobject thiz)
{
	if (listen_fd == -1)
		return;
	accepting = 0;
	pthread_join(accept_thread, NULL);
	close(listen_fd);
	listen_fd = -1;
	(*env)->DeleteGlobalRef(env, server_class);
}

JNIEXPORT void JNICALL Java_com_bixolon_commonlib_network_XNetHelper_ShutdownSocket(JNIEnv *env, jclass cls, jint fd)
{
	shutdown(fd, SHUT_RDWR);
	close(fd);
}

JNIEXPORT jboolean JNICALL Java_com_bixolon_commonlib_network_XTcpSocket_IsValid(JNIEnv *env, jclass cls, jint fd)
{
	return fd >= 0 && fcntl(fd, F_GETFD) != -1;
}

JNIEXPORT jboolean JNICALL Java_com_bixolon_commonlib_network_XTcpSocket_SetNoDelay(JNIEnv *env, jclass cls, jint fd, jboolean noDelay)
{
	int on = noDelay ? 1 : 0;
	return setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &on, sizeof(on)) == 0;
}

JNIEXPORT jint JNICALL Java_com_bixolon_commonlib_network_XTcpSocket_GetPort(JNIEnv *env, jclass cls, jint fd, jboolean remote)
{
	struct sockaddr_storage addr;
	socklen_t length = sizeof(addr);
	int ret = remote ? getpeername(fd, (struct sockaddr *)&addr, &length)
			: getsockname(fd, (struct sockaddr *)&addr, &length);
	if (ret < 0)
		return -1;
	/* sin_port and sin6_port lie at the same offset */
	return ntohs(((struct sockaddr_in *)&addr)->sin_port);
}

JNIEXPORT jint JNICALL Java_com_bixolon_commonlib_network_XTcpSocket_Available(JNIEnv *env, jclass cls, jint fd)
{
	int n = 0;
	return ioctl(fd, FIONREAD, &n) < 0 ? -1 : n;
}

JNIEXPORT jboolean JNICALL Java_com_bixolon_commonlib_network_XTcpSocket_IsBroken(JNIEnv *env, jclass cls, jint fd)
{
	struct pollfd p = { fd, POLLIN, 0 };
	int ret = poll(&p, 1, 0);
	if (ret <= 0)
		return ret < 0;
	if (p.revents & (POLLERR | POLLNVAL))
		return JNI_TRUE;
	char c;
	ssize_t n = recv(fd, &c, 1, MSG_PEEK | MSG_DONTWAIT);
	return n == 0 || (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR);
}

/* Up to size bytes (0: those waiting), after waiting timeout ms for the first. */
JNIEXPORT jbyteArray JNICALL Java_com_bixolon_commonlib_network_XTcpSocket_Recv(JNIEnv *env, jclass cls, jint fd, jint size, jint timeout)
{
	struct pollfd p = { fd, POLLIN, 0 };
	int ret = poll(&p, 1, timeout);
	if (ret < 0)
		return NULL;
	if (ret == 0)
		return new_bytes(env, NULL, 0);
	if (size <= 0 && (ioctl(fd, FIONREAD, &size) < 0 || size <= 0))
		size = READ_CHUNK;
	char *buffer = malloc(size);
	ssize_t n = recv(fd, buffer, size, 0);
	jbyteArray array = n < 0 ? NULL : new_bytes(env, buffer, n);
	free(buffer);
	return array;
}

JNIEXPORT jint JNICALL Java_com_bixolon_commonlib_network_XTcpSocket_Send(JNIEnv *env, jclass cls, jint fd, jbyteArray data)
{
	if (data == NULL)
		return 0;
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int sent = send_all(fd, (const char *)bytes, length, 0);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return sent;
}

JNIEXPORT void JNICALL Java_com_bixolon_commonlib_network_XTcpSocket_Close(JNIEnv *env, jclass cls, jint fd, jboolean shut)
{
	if (shut)
		shutdown(fd, SHUT_RDWR);
	close(fd);
}

/*
 * TLS. One server context; each session owns a slot. After the handshake on the socket a slot's
 * TLS state reads from and writes to memory BIOs, so the bytes that XSession itself moves on the
 * socket are decrypted and encrypted here.
 */
typedef struct {
	SSL *ssl;
	BIO *in;
	BIO *out;
	int fd;
} ssl_slot;

static SSL_CTX *server_ctx;
static ssl_slot slots[SSL_SLOTS];

static ssl_slot *get_slot(jint idx)
{
	return (idx >= 0 && idx < SSL_SLOTS && slots[idx].ssl != NULL) ? &slots[idx] : NULL;
}

JNIEXPORT void JNICALL Java_com_bixolon_commonlib_network_XOpenSSL_StartUp(JNIEnv *env, jclass cls)
{
	OPENSSL_init_ssl(OPENSSL_INIT_LOAD_SSL_STRINGS | OPENSSL_INIT_LOAD_CRYPTO_STRINGS, NULL);
}

/* OpenSSL 3 frees its globals at exit; OPENSSL_cleanup would forbid a later StartUp. */
JNIEXPORT void JNICALL Java_com_bixolon_commonlib_network_XOpenSSL_CleanUp(JNIEnv *env, jclass cls)
{
	ERR_clear_error();
}

/* Any nonzero method: the highest TLS version that both sides have. */
JNIEXPORT void JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_StartUp(JNIEnv *env, jclass cls, jint method, jstring rootCAPath, jstring rootKeyFile)
{
	const char *cert = (*env)->GetStringUTFChars(env, rootCAPath, NULL);
	const char *key = (*env)->GetStringUTFChars(env, rootKeyFile, NULL);
	SSL_CTX_free(server_ctx);
	server_ctx = SSL_CTX_new(TLS_server_method());
	if (server_ctx != NULL
			&& (SSL_CTX_use_certificate_chain_file(server_ctx, cert) != 1
				|| SSL_CTX_use_PrivateKey_file(server_ctx, key, SSL_FILETYPE_PEM) != 1
				|| SSL_CTX_check_private_key(server_ctx) != 1)) {
		SSL_CTX_free(server_ctx);
		server_ctx = NULL;
	}
	(*env)->ReleaseStringUTFChars(env, rootCAPath, cert);
	(*env)->ReleaseStringUTFChars(env, rootKeyFile, key);
}

JNIEXPORT void JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_CleanUp(JNIEnv *env, jclass cls)
{
	SSL_CTX_free(server_ctx);
	server_ctx = NULL;
}

JNIEXPORT void JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_Disconnect(JNIEnv *env, jobject thiz, jint idx)
{
	ssl_slot *slot = get_slot(idx);
	if (slot != NULL) {
		SSL_free(slot->ssl);
		memset(slot, 0, sizeof(*slot));
	}
}

/* The server handshake on the socket; then the slot works on memory buffers. */
JNIEXPORT jboolean JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_Accepted__II(JNIEnv *env, jobject thiz, jint idx, jint fd)
{
	if (idx < 0 || idx >= SSL_SLOTS || server_ctx == NULL)
		return JNI_FALSE;
	Java_com_bixolon_commonlib_server_XOpenSSLServer_Disconnect(env, thiz, idx);
	SSL *ssl = SSL_new(server_ctx);
	if (ssl == NULL || SSL_set_fd(ssl, fd) != 1 || SSL_accept(ssl) != 1) {
		ERR_clear_error();
		SSL_free(ssl);
		return JNI_FALSE;
	}
	slots[idx].ssl = ssl;
	slots[idx].in = BIO_new(BIO_s_mem());
	slots[idx].out = BIO_new(BIO_s_mem());
	slots[idx].fd = fd;
	SSL_set_bio(ssl, slots[idx].in, slots[idx].out);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_Accepted__ILjava_io_FileDescriptor_2(JNIEnv *env, jobject thiz, jint idx, jobject fd)
{
	jclass cls = (*env)->GetObjectClass(env, fd);
	jint socket = (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, cls, "descriptor", "I"));
	return Java_com_bixolon_commonlib_server_XOpenSSLServer_Accepted__II(env, thiz, idx, socket);
}

/* Feeds ciphertext in and returns the plaintext it completes: empty while a record is partial,
 * NULL when the stream failed. */
static jbyteArray decrypt(JNIEnv *env, ssl_slot *slot, const char *data, int size)
{
	if (size > 0)
		BIO_write(slot->in, data, size);
	char *plain = NULL;
	int length = 0, n;
	do {
		plain = realloc(plain, length + READ_CHUNK);
		n = SSL_read(slot->ssl, plain + length, READ_CHUNK);
		if (n > 0)
			length += n;
	} while (n > 0);
	int failed = length == 0 && SSL_get_error(slot->ssl, n) != SSL_ERROR_WANT_READ;
	ERR_clear_error();
	jbyteArray array = failed ? NULL : new_bytes(env, plain, length);
	free(plain);
	return array;
}

static jbyteArray encrypt(JNIEnv *env, ssl_slot *slot, const char *data, int size)
{
	if (size > 0 && SSL_write(slot->ssl, data, size) <= 0)
		ERR_clear_error();
	char *cipher;
	long length = BIO_get_mem_data(slot->out, &cipher);
	jbyteArray array = new_bytes(env, cipher, (int)length);
	(void)BIO_reset(slot->out);
	return array;
}

static jbyteArray convert(JNIEnv *env, jint idx, jbyteArray data, jint size, int encrypting)
{
	ssl_slot *slot = get_slot(idx);
	if (slot == NULL || data == NULL)
		return NULL;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	size = size < (*env)->GetArrayLength(env, data) ? size : (*env)->GetArrayLength(env, data);
	jbyteArray result = encrypting ? encrypt(env, slot, (const char *)bytes, size)
			: decrypt(env, slot, (const char *)bytes, size);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_GetDecryption(JNIEnv *env, jobject thiz, jint idx, jbyteArray data, jint size)
{
	return convert(env, idx, data, size, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_GetEncryption(JNIEnv *env, jobject thiz, jint idx, jbyteArray data, jint size)
{
	return convert(env, idx, data, size, 1);
}

JNIEXPORT jstring JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_GetStateString(JNIEnv *env, jobject thiz, jint idx)
{
	ssl_slot *slot = get_slot(idx);
	return (*env)->NewStringUTF(env, slot != NULL ? SSL_state_string_long(slot->ssl) : "");
}

/* Reads from the slot's socket (waiting timeout ms, -1 for ever) and decrypts. */
static jbyteArray receive(JNIEnv *env, jint idx, int timeout)
{
	ssl_slot *slot = get_slot(idx);
	if (slot == NULL)
		return NULL;
	struct pollfd p = { slot->fd, POLLIN, 0 };
	char buffer[READ_CHUNK];
	ssize_t n = 0;
	if (poll(&p, 1, timeout) > 0 && (n = recv(slot->fd, buffer, sizeof(buffer), 0)) < 0)
		return NULL;
	return decrypt(env, slot, buffer, n);
}

JNIEXPORT jbyteArray JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_Receive(JNIEnv *env, jobject thiz, jint idx)
{
	return receive(env, idx, -1);
}

JNIEXPORT jbyteArray JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_ReceiveAsync(JNIEnv *env, jobject thiz, jint idx)
{
	return receive(env, idx, 0);
}

/* Encrypts and writes to the slot's socket; size when every byte went out, else -1. */
static jint transmit(JNIEnv *env, jint idx, jbyteArray data, jint size, int flags)
{
	ssl_slot *slot = get_slot(idx);
	jbyteArray cipher = convert(env, idx, data, size, 1);
	if (cipher == NULL)
		return -1;
	jsize length = (*env)->GetArrayLength(env, cipher);
	jbyte *bytes = (*env)->GetByteArrayElements(env, cipher, NULL);
	int sent = send_all(slot->fd, (const char *)bytes, length, flags);
	(*env)->ReleaseByteArrayElements(env, cipher, bytes, JNI_ABORT);
	return sent == length ? size : -1;
}

JNIEXPORT jint JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_Send(JNIEnv *env, jobject thiz, jint idx, jbyteArray data, jint size)
{
	return transmit(env, idx, data, size, 0);
}

JNIEXPORT jint JNICALL Java_com_bixolon_commonlib_server_XOpenSSLServer_SendAsync(JNIEnv *env, jobject thiz, jint idx, jbyteArray data, jint size)
{
	return transmit(env, idx, data, size, MSG_DONTWAIT);
}
