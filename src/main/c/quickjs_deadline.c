/*
 * libmovie-quickjs-deadline: the native deadline behind com.galnelix.marcomovie.QuickJsDeadline.
 *
 * Each attached context gets one watcher thread. arm0 starts a generation with a deadline; when
 * it passes, or cancel0 names that generation, the watcher calls the context's stop hook,
 * QuickJSContext.deadlineInterrupt(true), which stops the running script and refuses new ones.
 * finish0 disarms the generation, waits for a hook call still in progress, allows scripts again
 * with deadlineInterrupt(false) when they were stopped, and reports 0 (not stopped), 1 (timed out)
 * or 2 (cancelled).
 *
 * Handles are ids into a table, never reused, so a late cancel0 for a detached handle is ignored.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

enum { RUNNING = 0, TIMED_OUT = 1, CANCELLED = 2 };

typedef struct deadline {
    jlong id;
    struct deadline *next;
    JavaVM *vm;
    jobject context;
    jmethodID hook;
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t changed;
    int armed;
    jlong generation;
    struct timespec due;
    int state;
    int stop_pending;
    int hook_busy;
    int stopped;
    int quit;
} deadline;

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static deadline *table;
static jlong last_id;

/* Called with table_lock held. */
static deadline *find(jlong id) {
    deadline *entry = table;
    while (entry != NULL && entry->id != id) entry = entry->next;
    return entry;
}

static int passed(const struct timespec *due) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec > due->tv_sec || (now.tv_sec == due->tv_sec && now.tv_nsec >= due->tv_nsec);
}

static void *watch(void *argument) {
    deadline *entry = argument;
    JNIEnv *env = NULL;
    JavaVMAttachArgs attach = {JNI_VERSION_1_6, "movie-quickjs-deadline", NULL};
    if ((*entry->vm)->AttachCurrentThreadAsDaemon(entry->vm, (void **) &env, &attach) != JNI_OK) env = NULL;
    pthread_mutex_lock(&entry->lock);
    while (!entry->quit) {
        if (entry->armed && entry->state == RUNNING && passed(&entry->due)) {
            entry->state = TIMED_OUT;
            entry->stop_pending = 1;
        }
        if (entry->stop_pending && entry->armed && env != NULL) {
            entry->stop_pending = 0;
            entry->hook_busy = 1;
            entry->stopped = 1;
            pthread_mutex_unlock(&entry->lock);
            (*env)->CallVoidMethod(env, entry->context, entry->hook, JNI_TRUE);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            pthread_mutex_lock(&entry->lock);
            entry->hook_busy = 0;
            pthread_cond_broadcast(&entry->changed);
            continue;
        }
        if (entry->armed && entry->state == RUNNING) {
            pthread_cond_timedwait(&entry->changed, &entry->lock, &entry->due);
        } else {
            pthread_cond_wait(&entry->changed, &entry->lock);
        }
    }
    pthread_mutex_unlock(&entry->lock);
    if (env != NULL) (*entry->vm)->DetachCurrentThread(entry->vm);
    return NULL;
}

JNIEXPORT jlong JNICALL
Java_com_galnelix_marcomovie_QuickJsDeadline_attach0(JNIEnv *env, jclass type, jobject context) {
    (void) type;
    if (context == NULL) return 0;
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID hook = (*env)->GetMethodID(env, contextClass, "deadlineInterrupt", "(Z)V");
    if (hook == NULL) return 0; /* NoSuchMethodError stays pending for the caller */
    deadline *entry = calloc(1, sizeof(deadline));
    if (entry == NULL) return 0;
    pthread_condattr_t attributes;
    pthread_condattr_init(&attributes);
    pthread_condattr_setclock(&attributes, CLOCK_MONOTONIC);
    pthread_cond_init(&entry->changed, &attributes);
    pthread_condattr_destroy(&attributes);
    pthread_mutex_init(&entry->lock, NULL);
    entry->hook = hook;
    entry->context = (*env)->NewGlobalRef(env, context);
    if (entry->context == NULL || (*env)->GetJavaVM(env, &entry->vm) != JNI_OK
            || pthread_create(&entry->thread, NULL, watch, entry) != 0) {
        if (entry->context != NULL) (*env)->DeleteGlobalRef(env, entry->context);
        pthread_cond_destroy(&entry->changed);
        pthread_mutex_destroy(&entry->lock);
        free(entry);
        return 0;
    }
    pthread_mutex_lock(&table_lock);
    entry->id = ++last_id;
    entry->next = table;
    table = entry;
    pthread_mutex_unlock(&table_lock);
    return entry->id;
}

JNIEXPORT void JNICALL
Java_com_galnelix_marcomovie_QuickJsDeadline_arm0(JNIEnv *env, jclass type, jlong handle,
                                                   jlong generation, jlong timeoutMillis) {
    (void) env;
    (void) type;
    if (timeoutMillis < 1) timeoutMillis = 1;
    if (timeoutMillis > 45000) timeoutMillis = 45000;
    pthread_mutex_lock(&table_lock);
    deadline *entry = find(handle);
    if (entry != NULL) {
        pthread_mutex_lock(&entry->lock);
        clock_gettime(CLOCK_MONOTONIC, &entry->due);
        entry->due.tv_sec += timeoutMillis / 1000;
        entry->due.tv_nsec += (long) (timeoutMillis % 1000) * 1000000L;
        if (entry->due.tv_nsec >= 1000000000L) {
            entry->due.tv_sec += 1;
            entry->due.tv_nsec -= 1000000000L;
        }
        entry->generation = generation;
        entry->state = RUNNING;
        entry->stop_pending = 0;
        entry->armed = 1;
        pthread_cond_broadcast(&entry->changed);
        pthread_mutex_unlock(&entry->lock);
    }
    pthread_mutex_unlock(&table_lock);
}

JNIEXPORT void JNICALL
Java_com_galnelix_marcomovie_QuickJsDeadline_cancel0(JNIEnv *env, jclass type, jlong handle,
                                                      jlong generation) {
    (void) env;
    (void) type;
    pthread_mutex_lock(&table_lock);
    deadline *entry = find(handle);
    if (entry != NULL) {
        pthread_mutex_lock(&entry->lock);
        if (entry->armed && entry->generation == generation && entry->state == RUNNING) {
            entry->state = CANCELLED;
            entry->stop_pending = 1;
            pthread_cond_broadcast(&entry->changed);
        }
        pthread_mutex_unlock(&entry->lock);
    }
    pthread_mutex_unlock(&table_lock);
}

JNIEXPORT jint JNICALL
Java_com_galnelix_marcomovie_QuickJsDeadline_finish0(JNIEnv *env, jclass type, jlong handle,
                                                      jlong generation) {
    (void) type;
    pthread_mutex_lock(&table_lock);
    deadline *entry = find(handle);
    pthread_mutex_unlock(&table_lock);
    /* Only the owner thread finishes or detaches, so the entry outlives this call. */
    if (entry == NULL) return RUNNING;
    pthread_mutex_lock(&entry->lock);
    if (!entry->armed || entry->generation != generation) {
        pthread_mutex_unlock(&entry->lock);
        return RUNNING;
    }
    int result = entry->state;
    entry->armed = 0;
    entry->stop_pending = 0;
    /* The hook returns once this thread has left the script, which it has. */
    while (entry->hook_busy) pthread_cond_wait(&entry->changed, &entry->lock);
    int stopped = entry->stopped;
    entry->stopped = 0;
    pthread_cond_broadcast(&entry->changed);
    pthread_mutex_unlock(&entry->lock);
    if (stopped) {
        (*env)->CallVoidMethod(env, entry->context, entry->hook, JNI_FALSE);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    return result;
}

JNIEXPORT void JNICALL
Java_com_galnelix_marcomovie_QuickJsDeadline_detach0(JNIEnv *env, jclass type, jlong handle) {
    (void) type;
    pthread_mutex_lock(&table_lock);
    deadline **link = &table;
    while (*link != NULL && (*link)->id != handle) link = &(*link)->next;
    deadline *entry = *link;
    if (entry != NULL) *link = entry->next;
    pthread_mutex_unlock(&table_lock);
    if (entry == NULL) return;
    pthread_mutex_lock(&entry->lock);
    entry->quit = 1;
    entry->armed = 0;
    entry->stop_pending = 0;
    pthread_cond_broadcast(&entry->changed);
    pthread_mutex_unlock(&entry->lock);
    pthread_join(entry->thread, NULL);
    (*env)->DeleteGlobalRef(env, entry->context);
    pthread_cond_destroy(&entry->changed);
    pthread_mutex_destroy(&entry->lock);
    free(entry);
}
