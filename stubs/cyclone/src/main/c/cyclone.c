/*
 * Stand-in for the native core cyclone_shared and its server. Each JNI function that
 * FFIBootstrap, FFIClient and FFIChannel declare hands its arguments to a static method of
 * com.evrerel.cyclone.Core and returns that method's JSON string. FFIClient and FFIChannel share
 * native names, so the channel's copies go to Core methods with a "channel" prefix.
 */
#include <jni.h>
#include <stdarg.h>

static jstring call(JNIEnv *env, const char *name, const char *signature, ...) {
  jclass core = (*env)->FindClass(env, "com/evrerel/cyclone/Core");
  if (core == NULL) {
    return NULL;
  }
  jmethodID method = (*env)->GetStaticMethodID(env, core, name, signature);
  if (method == NULL) {
    return NULL;
  }
  va_list args;
  va_start(args, signature);
  jobject result = (*env)->CallStaticObjectMethodV(env, core, method, args);
  va_end(args);
  return (jstring) result;
}

#define BOOTSTRAP(f) Java_com_evrerel_ingest_streaming_FFIBootstrap_##f
#define CLIENT(f) Java_com_evrerel_ingest_streaming_FFIClient_##f
#define CHANNEL(f) Java_com_evrerel_ingest_streaming_FFIChannel_##f
#define S "Ljava/lang/String;"

/* Natives that take a client or channel ref and nothing, an int, a boolean and an int, or a String. */
#define BY_REF(function, method)                                            \
  JNIEXPORT jstring JNICALL function(JNIEnv *env, jclass cls, jlong ref) { \
    return call(env, method, "(J)" S, ref);                                 \
  }
#define REF_INT(function, method)                                                     \
  JNIEXPORT jstring JNICALL function(JNIEnv *env, jclass cls, jlong ref, jint i) { \
    return call(env, method, "(JI)" S, ref, i);                                    \
  }
#define REF_BOOL_INT(function, method)                                                   \
  JNIEXPORT jstring JNICALL function(                                                   \
      JNIEnv *env, jclass cls, jlong ref, jboolean b, jint i) {                        \
    return call(env, method, "(JZI)" S, ref, b, i);                                    \
  }
#define REF_STRING(function, method)                                                      \
  JNIEXPORT jstring JNICALL function(JNIEnv *env, jclass cls, jlong ref, jstring text) { \
    return call(env, method, "(J" S ")" S, ref, text);                                   \
  }

JNIEXPORT jstring JNICALL BOOTSTRAP(bootstrap)(
    JNIEnv *env, jclass cls, jstring logLevel, jstring metricsIP, jstring metricsPort,
    jboolean shouldUsePrometheus, jlong processInfoRefreshDurationMs, jstring runtimeVersion,
    jboolean isJarShaded, jboolean checkKubectlMemory) {
  return call(env, "bootstrap", "(" S S S "ZJ" S "ZZ)" S, logLevel, metricsIP, metricsPort,
              shouldUsePrometheus, processInfoRefreshDurationMs, runtimeVersion, isJarShaded,
              checkKubectlMemory);
}

JNIEXPORT jstring JNICALL CLIENT(newClient)(
    JNIEnv *env, jclass cls, jstring clientName, jstring dbName, jstring schemaName,
    jstring pipeName, jstring profileJsonPath, jobject properties, jboolean isTableMode) {
  return call(env, "newClient", "(" S S S S S "Ljava/util/Map;Z)" S, clientName, dbName,
              schemaName, pipeName, profileJsonPath, properties, isTableMode);
}

JNIEXPORT jstring JNICALL CLIENT(openChannel)(
    JNIEnv *env, jclass cls, jlong ref, jstring channelName, jstring offsetToken,
    jobject callback, jboolean isElastic) {
  return call(env, "openChannel", "(J" S S "Ljava/lang/Object;Z)" S, ref, channelName,
              offsetToken, callback, isElastic);
}

JNIEXPORT jstring JNICALL CLIENT(getChannelStatusBatch)(
    JNIEnv *env, jclass cls, jlong ref, jobject channelNames) {
  return call(env, "getChannelStatusBatch", "(JLjava/util/List;)" S, ref, channelNames);
}

REF_BOOL_INT(CLIENT(closeClient), "closeClient")
REF_INT(CLIENT(waitForFlush), "waitForFlush")
REF_STRING(CLIENT(dropChannelByName), "dropChannelByName")
BY_REF(CLIENT(initiateFlush), "initiateFlush")
BY_REF(CLIENT(getClientName), "getClientName")
BY_REF(CLIENT(isClientClosed), "isClientClosed")
BY_REF(CLIENT(getDBName), "getDBName")
BY_REF(CLIENT(getSchemaName), "getSchemaName")
BY_REF(CLIENT(getPipeName), "getPipeName")

JNIEXPORT jstring JNICALL CHANNEL(appendRows)(
    JNIEnv *env, jclass cls, jlong ref, jbyteArray rows, jstring startOffsetToken,
    jstring endOffsetToken, jlong numOfRows, jint numOfBytes, jboolean waitForFlush) {
  return call(env, "appendRows", "(J[B" S S "JIZ)" S, ref, rows, startOffsetToken,
              endOffsetToken, numOfRows, numOfBytes, waitForFlush);
}

REF_BOOL_INT(CHANNEL(closeChannel), "closeChannel")
REF_INT(CHANNEL(waitForFlush), "channelWaitForFlush")
REF_STRING(CHANNEL(invalidateChannel), "invalidateChannel")
BY_REF(CHANNEL(isChannelClosed), "isChannelClosed")
BY_REF(CHANNEL(getChannelStatus), "getChannelStatus")
BY_REF(CHANNEL(getChannelName), "getChannelName")
BY_REF(CHANNEL(getDBName), "channelGetDBName")
BY_REF(CHANNEL(getSchemaName), "channelGetSchemaName")
BY_REF(CHANNEL(getPipeName), "channelGetPipeName")
BY_REF(CHANNEL(getFullyQualifiedPipeName), "getFullyQualifiedPipeName")
BY_REF(CHANNEL(getFullyQualifiedChannelName), "getFullyQualifiedChannelName")
BY_REF(CHANNEL(initiateFlush), "channelInitiateFlush")
