/*
 * Stand-in for the native game engine "libgumball", which is not part of this project. Each
 * jni* function only logs its call and its arguments through android.util.Log (tag "gumball"),
 * so that a run's log shows what reached the engine. It draws and plays nothing.
 */
#include <jni.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "gumball");
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf; null becomes "null". */
static const char *utf(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL) return "null";
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

#define JNI(name) JNICALL Java_com_dalsania_gumballjava_JNIGLSurface_##name
#define LOG(...) do { char line[1024]; snprintf(line, sizeof line, __VA_ARGS__); logCall(env, line); } while (0)

void JNI(jniInit)(JNIEnv *env, jobject self, jint bootTo)
{ LOG("jniInit %d", bootTo); }

void JNI(jniRun)(JNIEnv *env, jobject self, jfloat elapsed)
{ LOG("jniRun %g", elapsed); }

void JNI(jniTouch)(JNIEnv *env, jobject self, jint x, jint y, jint action)
{ LOG("jniTouch %d %d %d", x, y, action); }

void JNI(jniAcceleration)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{ LOG("jniAcceleration %g %g %g", x, y, z); }

void JNI(jniSurfaceChanged)(JNIEnv *env, jobject self, jint width, jint height)
{ LOG("jniSurfaceChanged %d %d", width, height); }

void JNI(jniTextChanged)(JNIEnv *env, jobject self, jstring tag, jstring value)
{
	char a[256], b[256];
	LOG("jniTextChanged %s %s", utf(env, tag, a, sizeof a), utf(env, value, b, sizeof b));
}

void JNI(jniClearTextures)(JNIEnv *env, jobject self)
{ LOG("jniClearTextures"); }

void JNI(jniTextureReady)(JNIEnv *env, jobject self, jstring name, jint texId, jint width, jint height)
{
	char a[256];
	LOG("jniTextureReady %s %d %d %d", utf(env, name, a, sizeof a), texId, width, height);
}

void JNI(jniTextureReadyRaw)(JNIEnv *env, jobject self, jstring name, jbyteArray data,
		jint actualWidth, jint actualHeight, jint width, jint height)
{
	char a[256];
	LOG("jniTextureReadyRaw %s %d %d %d %d %d", utf(env, name, a, sizeof a),
		data == NULL ? -1 : (int) (*env)->GetArrayLength(env, data), actualWidth, actualHeight, width, height);
}

void JNI(jniAlertButton)(JNIEnv *env, jobject self, jint code)
{ LOG("jniAlertButton %d", code); }

void JNI(jniReloadTextures)(JNIEnv *env, jobject self)
{ LOG("jniReloadTextures"); }

void JNI(jniStoreStateChanged)(JNIEnv *env, jobject self, jint response, jstring ns, jstring message)
{
	char a[256], b[256];
	LOG("jniStoreStateChanged %d %s %s", response, utf(env, ns, a, sizeof a), utf(env, message, b, sizeof b));
}
