/*
 * fmhost.c: stand-in for FileMaker Pro's native plug-in library (the .fmx that FileMaker loads and that
 * starts the JVM), which can't be had here. It implements, in plain C, the native methods that the kit's
 * Java classes declare:
 *   - com.nortetix.fmkit.PluginBridge: function registration and the clipboard calls are handed to the
 *     Java FileMaker stand-in (class host.FileMaker); _startEventLoop blocks until _stopEventLoop is called;
 *     _clearMemory does nothing; the window calls answer "no window".
 *   - com.nortetix.fmkit.Pipe: _send hands each request to host.FileMaker.pipe.
 *   - com.nortetix.fx.NativeWindowManager: no window, nothing to hide.
 * The build (kit/pom.xml) compiles it with gcc into kit/target/fmhost.fmx; the tests find it through the
 * system property fmhost.library and load it with System.load.
 */
#include <jni.h>
#include <pthread.h>

/* ---- calls into host.FileMaker -------------------------------------------------------------------- */

#define HOST_CLASS "host/FileMaker"

/*
 * Looks up a static method of host.FileMaker. Nothing is cached, so nothing can go stale. On failure a
 * Java exception (NoClassDefFoundError or NoSuchMethodError) is pending and NULL is returned; on success
 * *cls holds a local reference the caller deletes.
 */
static jmethodID host_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    jmethodID mid;

    *cls = (*env)->FindClass(env, HOST_CLASS);
    if (*cls == NULL)
        return NULL;
    mid = (*env)->GetStaticMethodID(env, *cls, name, sig);
    if (mid == NULL) {
        (*env)->DeleteLocalRef(env, *cls);
        *cls = NULL;
    }
    return mid;
}

/* ---- event loop: a counting semaphore of pending stops --------------------------------------------- */

/*
 * Every _stopEventLoop adds one pending stop; every _startEventLoop waits until a stop is pending and takes
 * it. A stop that comes before its start is therefore kept, and loops started on several threads (a loop
 * inside a loop) each return after one stop. The window reference is not used: the host has no windows, and
 * PluginBridge may change its front window reference between a start and its stop.
 */
static pthread_mutex_t loop_mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t loop_cond = PTHREAD_COND_INITIALIZER;
static unsigned long pending_stops = 0;

JNIEXPORT void JNICALL
Java_com_nortetix_fmkit_PluginBridge__1startEventLoop(JNIEnv *env, jclass cls, jlong windowRef)
{
    (void)env; (void)cls; (void)windowRef;
    pthread_mutex_lock(&loop_mutex);
    while (pending_stops == 0)
        pthread_cond_wait(&loop_cond, &loop_mutex);
    pending_stops--;
    pthread_mutex_unlock(&loop_mutex);
}

JNIEXPORT void JNICALL
Java_com_nortetix_fmkit_PluginBridge__1stopEventLoop(JNIEnv *env, jclass cls, jlong windowRef)
{
    (void)env; (void)cls; (void)windowRef;
    pthread_mutex_lock(&loop_mutex);
    pending_stops++;
    pthread_cond_signal(&loop_cond);
    pthread_mutex_unlock(&loop_mutex);
}

JNIEXPORT void JNICALL
Java_com_nortetix_fmkit_PluginBridge__1clearMemory(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
}

/* ---- PluginBridge: clipboard, handed to host.FileMaker --------------------------------------------- */

JNIEXPORT jintArray JNICALL
Java_com_nortetix_fmkit_PluginBridge__1getClipboardFormatsWin(JNIEnv *env, jclass cls)
{
    jclass host;
    jmethodID mid = host_method(env, &host, "clipboardFormats", "()[I");
    jobject result;

    (void)cls;
    if (mid == NULL)
        return NULL;
    result = (*env)->CallStaticObjectMethod(env, host, mid);
    (*env)->DeleteLocalRef(env, host);
    return (jintArray)result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_nortetix_fmkit_PluginBridge__1getClipboardData(JNIEnv *env, jclass cls, jint formatId)
{
    jclass host;
    jmethodID mid = host_method(env, &host, "clipboardData", "(I)[B");
    jobject result;

    (void)cls;
    if (mid == NULL)
        return NULL;
    result = (*env)->CallStaticObjectMethod(env, host, mid, formatId);
    (*env)->DeleteLocalRef(env, host);
    return (jbyteArray)result;
}

JNIEXPORT void JNICALL
Java_com_nortetix_fmkit_PluginBridge__1setClipboardData(JNIEnv *env, jclass cls, jint formatId,
                                                        jbyteArray data)
{
    jclass host;
    jmethodID mid = host_method(env, &host, "setClipboardData", "(I[B)V");

    (void)cls;
    if (mid == NULL)
        return;
    (*env)->CallStaticVoidMethod(env, host, mid, formatId, data);
    (*env)->DeleteLocalRef(env, host);
}

/* ---- PluginBridge: function registration, handed to host.FileMaker --------------------------------- */

JNIEXPORT void JNICALL
Java_com_nortetix_fmkit_PluginBridge__1registerFunction(JNIEnv *env, jobject self, jstring pluginId,
                                                        jshort functionId, jstring bundle, jstring functionName,
                                                        jstring prototype, jint minArgs, jint maxArgs, jint flags)
{
    jclass host;
    jmethodID mid = host_method(env, &host, "registerFunction",
        "(Ljava/lang/String;SLjava/lang/String;Ljava/lang/String;Ljava/lang/String;III)V");

    (void)self;
    if (mid == NULL)
        return;
    (*env)->CallStaticVoidMethod(env, host, mid, pluginId, functionId, bundle, functionName, prototype,
                                 minArgs, maxArgs, flags);
    (*env)->DeleteLocalRef(env, host);
}

/* ---- PluginBridge: windows (the host has none) ----------------------------------------------------- */

JNIEXPORT jlong JNICALL
Java_com_nortetix_fmkit_PluginBridge__1getFrontWindowReference(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_nortetix_fmkit_PluginBridge__1getThreadWindowReference(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return 0;
}

JNIEXPORT void JNICALL
Java_com_nortetix_fmkit_PluginBridge__1enableWindow(JNIEnv *env, jclass cls, jlong windowRef, jboolean enable)
{
    (void)env; (void)cls; (void)windowRef; (void)enable;
}

JNIEXPORT jboolean JNICALL
Java_com_nortetix_fmkit_PluginBridge__1setForegroundWindow(JNIEnv *env, jclass cls, jlong windowRef)
{
    (void)env; (void)cls; (void)windowRef;
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_nortetix_fmkit_PluginBridge__1getWindowTitle(JNIEnv *env, jclass cls, jlong windowRef)
{
    (void)cls; (void)windowRef;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jlong JNICALL
Java_com_nortetix_fmkit_PluginBridge__1getWindowThreadId(JNIEnv *env, jclass cls, jlong windowRef)
{
    (void)env; (void)cls; (void)windowRef;
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_nortetix_fmkit_PluginBridge__1isChildWindow(JNIEnv *env, jclass cls, jlong windowRef)
{
    (void)env; (void)cls; (void)windowRef;
    return JNI_FALSE;
}

/* ---- Pipe: each request is handed to host.FileMaker.pipe -------------------------------------------- */

JNIEXPORT jbyteArray JNICALL
Java_com_nortetix_fmkit_Pipe__1send(JNIEnv *env, jclass cls, jint code, jlong parentThreadId, jbyteArray request)
{
    jclass host;
    jmethodID mid = host_method(env, &host, "pipe", "(IJ[B)[B");
    jobject result;

    (void)cls;
    if (mid == NULL)
        return NULL;
    result = (*env)->CallStaticObjectMethod(env, host, mid, code, parentThreadId, request);
    (*env)->DeleteLocalRef(env, host);
    return (jbyteArray)result;
}

/* ---- NativeWindowManager: no window, nothing to hide ----------------------------------------------- */

JNIEXPORT jboolean JNICALL
Java_com_nortetix_fx_NativeWindowManager_nativeWindowShouldHide(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_nortetix_fx_NativeWindowManager__1nativeWindowHide(JNIEnv *env, jclass cls, jlong handle)
{
    (void)env; (void)cls; (void)handle;
}
