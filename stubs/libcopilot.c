/*
 * Stand-in for libcopilot.so, CoPilot's native navigation engine (maps, routing, drawing,
 * licensing), which is not part of this project and is not rebuilt here. It exports the JNI
 * functions of the native methods that the app's Java code calls. Each writes one line, its
 * name and its arguments in order, through Java's System.err (native stdout would break
 * surefire's channel), and answers plainly: init 0, SetSurface true, the int ones 0. The
 * contact test functions work through the NativeApp handle as the engine would.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libcopilot.so libcopilot.c
 */
#include <jni.h>
#include <stdio.h>

#define LINE 1024

static void say(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, system, errField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

static const char *yesNo(jboolean b) {
    return b ? "true" : "false";
}

JNIEXPORT jlong JNICALL Java_com_elrorio_copilot_NativeApp_init(JNIEnv *env, jobject self, jobject app,
        jint width, jint height, jstring homeDir, jstring sdCardPath) {
    char line[LINE];
    const char *home = (*env)->GetStringUTFChars(env, homeDir, NULL);
    const char *sd = (*env)->GetStringUTFChars(env, sdCardPath, NULL);
    snprintf(line, LINE, "init %d %d %s %s", width, height, home, sd);
    (*env)->ReleaseStringUTFChars(env, homeDir, home);
    (*env)->ReleaseStringUTFChars(env, sdCardPath, sd);
    say(env, line);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_elrorio_copilot_NativeApp_sendEvent(JNIEnv *env, jclass cls, jlong type,
        jlong code, jlong x, jlong y, jboolean screenTouch) {
    char line[LINE];
    snprintf(line, LINE, "sendEvent %lld %lld %lld %lld %s", (long long) type, (long long) code,
            (long long) x, (long long) y, yesNo(screenTouch));
    say(env, line);
    return 0;
}

JNIEXPORT void JNICALL Java_com_elrorio_copilot_NativeApp_updateLocation(JNIEnv *env, jclass cls, jdouble longitude,
        jdouble latitude, jdouble altitude, jfloat speed, jfloat bearing, jfloat accuracy, jlong time,
        jint gpsStatus) {
    char line[LINE];
    snprintf(line, LINE, "updateLocation %.6f %.6f %.6f %.6f %.6f %.6f %lld %d", longitude, latitude,
            altitude, speed, bearing, accuracy, (long long) time, gpsStatus);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_elrorio_copilot_NativeApp_silence(JNIEnv *env, jclass cls, jboolean silence) {
    char line[LINE];
    snprintf(line, LINE, "silence %s", yesNo(silence));
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_elrorio_copilot_NativeApp_activateScreen(JNIEnv *env, jclass cls) {
    say(env, "activateScreen");
}

JNIEXPORT void JNICALL Java_com_elrorio_copilot_NativeApp_deactivateScreen(JNIEnv *env, jclass cls) {
    say(env, "deactivateScreen");
}

JNIEXPORT void JNICALL Java_com_elrorio_copilot_NativeApp_sizeChanged(JNIEnv *env, jclass cls, jint width,
        jint height, jboolean redraw) {
    char line[LINE];
    snprintf(line, LINE, "sizeChanged %d %d %s", width, height, yesNo(redraw));
    say(env, line);
}

JNIEXPORT jboolean JNICALL Java_com_elrorio_copilot_NativeApp_SetSurface(JNIEnv *env, jclass cls, jobject surface,
        jint width, jint height) {
    char line[LINE];
    snprintf(line, LINE, "SetSurface %d %d", width, height);
    say(env, line);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_elrorio_copilot_NativeApp_DestroySurface(JNIEnv *env, jclass cls) {
    say(env, "DestroySurface");
}

JNIEXPORT void JNICALL Java_com_elrorio_copilot_NativeApp_lowMem(JNIEnv *env, jclass cls) {
    say(env, "lowMem");
}

JNIEXPORT void JNICALL Java_com_elrorio_copilot_NativeApp_setPowerLevel(JNIEnv *env, jclass cls, jint level) {
    char line[LINE];
    snprintf(line, LINE, "setPowerLevel %d", level);
    say(env, line);
}

JNIEXPORT jint JNICALL Java_com_elrorio_copilot_NativeApp_exitApp(JNIEnv *env, jclass cls) {
    say(env, "exitApp");
    return 0;
}

/* ContactsActivity's test functions */

static jobjectArray allContacts(JNIEnv *env, jobject na) {
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, na), "getAllContacts",
            "()[Lcom/elrorio/copilot/contacts/Contact;");
    return (jobjectArray) (*env)->CallObjectMethod(env, na, get);
}

static jint contactId(JNIEnv *env, jobject contact) {
    return (*env)->GetIntField(env, contact, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, contact), "id", "I"));
}

static jstring contactName(JNIEnv *env, jobject contact) {
    return (jstring) (*env)->GetObjectField(env, contact,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, contact), "name", "Ljava/lang/String;"));
}

static jstring lower(JNIEnv *env, jstring s) {
    jmethodID toLowerCase = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "toLowerCase", "()Ljava/lang/String;");
    return (jstring) (*env)->CallObjectMethod(env, s, toLowerCase);
}

JNIEXPORT jintArray JNICALL Java_com_elrorio_copilot_ContactsActivity_testGetContactIds(JNIEnv *env, jobject self,
        jobject na, jstring text) {
    char line[LINE];
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(line, LINE, "testGetContactIds %s", t);
    (*env)->ReleaseStringUTFChars(env, text, t);
    say(env, line);

    jobjectArray contacts = allContacts(env, na);
    jsize n = (*env)->GetArrayLength(env, contacts);
    jint ids[n > 0 ? n : 1];
    jsize found = 0;
    jstring lowerText = lower(env, text);
    jmethodID contains = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, text), "contains", "(Ljava/lang/CharSequence;)Z");
    for (jsize i = 0; i < n; i++) {
        jobject contact = (*env)->GetObjectArrayElement(env, contacts, i);
        if ((*env)->CallBooleanMethod(env, lower(env, contactName(env, contact)), contains, lowerText)) {
            ids[found++] = contactId(env, contact);
        }
    }
    jintArray ret = (*env)->NewIntArray(env, found);
    (*env)->SetIntArrayRegion(env, ret, 0, found, ids);
    return ret;
}

JNIEXPORT jobjectArray JNICALL Java_com_elrorio_copilot_ContactsActivity_testGetContactNames(JNIEnv *env, jobject self,
        jobject na, jintArray ids) {
    char line[LINE];
    jsize count = (*env)->GetArrayLength(env, ids);
    jint *idv = (*env)->GetIntArrayElements(env, ids, NULL);
    int len = snprintf(line, LINE, "testGetContactNames");
    for (jsize i = 0; i < count && len < LINE; i++) {
        len += snprintf(line + len, LINE - len, " %d", idv[i]);
    }
    say(env, line);

    jobjectArray contacts = allContacts(env, na);
    jsize n = (*env)->GetArrayLength(env, contacts);
    jobjectArray names = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (jsize i = 0; i < count; i++) {
        for (jsize j = 0; j < n; j++) {
            jobject contact = (*env)->GetObjectArrayElement(env, contacts, j);
            if (contactId(env, contact) == idv[i]) {
                (*env)->SetObjectArrayElement(env, names, i, contactName(env, contact));
                break;
            }
        }
    }
    (*env)->ReleaseIntArrayElements(env, ids, idv, JNI_ABORT);
    return names;
}

JNIEXPORT jint JNICALL Java_com_elrorio_copilot_ContactsActivity_testGetContactAddressTypes(JNIEnv *env, jobject self,
        jobject na, jint id) {
    char line[LINE];
    snprintf(line, LINE, "testGetContactAddressTypes %d", id);
    say(env, line);
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, na), "getAddressTypes", "(I)I");
    return (*env)->CallIntMethod(env, na, get, id);
}

JNIEXPORT jobjectArray JNICALL Java_com_elrorio_copilot_ContactsActivity_testGetContactAddresses(JNIEnv *env, jobject self,
        jobject na, jint id) {
    char line[LINE];
    snprintf(line, LINE, "testGetContactAddresses %d", id);
    say(env, line);
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, na), "getAddresses",
            "(I)[Lcom/elrorio/copilot/util/IntegerStringPair;");
    return (jobjectArray) (*env)->CallObjectMethod(env, na, get, id);
}
