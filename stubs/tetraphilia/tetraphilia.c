/*
 * Stand-in for the native PDF renderer library that PDFFacade loads with
 * System.loadLibrary("tetraphilia"). Each JNI function hands the call on to the static method of
 * the same name in tetraphilia.PdfBoxRenderer and returns its result; an exception that the Java
 * method throws stays pending and passes out of the JNI call as it is.
 */
#include <jni.h>

#define RENDERER_CLASS "tetraphilia/PdfBoxRenderer"

static jmethodID find_method(JNIEnv *env, jclass *cls, const char *name, const char *signature)
{
    *cls = (*env)->FindClass(env, RENDERER_CLASS);
    if (*cls == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, *cls, name, signature);
}

JNIEXPORT jlong JNICALL
Java_com_adobe_pdf_renderer_PDFFacade_openDocumentJNI(JNIEnv *env, jclass caller, jstring path)
{
    jclass cls;
    jmethodID method = find_method(env, &cls, "openDocument", "(Ljava/lang/String;)J");
    return method == NULL ? 0 : (*env)->CallStaticLongMethod(env, cls, method, path);
}

JNIEXPORT void JNICALL
Java_com_adobe_pdf_renderer_PDFFacade_closeDocumentJNI(JNIEnv *env, jclass caller, jlong cookie)
{
    jclass cls;
    jmethodID method = find_method(env, &cls, "closeDocument", "(J)V");
    if (method != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, method, cookie);
    }
}

JNIEXPORT jint JNICALL
Java_com_adobe_pdf_renderer_PDFFacade_getPageCountJNI(JNIEnv *env, jclass caller, jlong cookie)
{
    jclass cls;
    jmethodID method = find_method(env, &cls, "getPageCount", "(J)I");
    return method == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, method, cookie);
}

JNIEXPORT jfloatArray JNICALL
Java_com_adobe_pdf_renderer_PDFFacade_getPageDimensionsJNI(JNIEnv *env, jclass caller, jlong cookie,
                                                           jint pageNumber)
{
    jclass cls;
    jmethodID method = find_method(env, &cls, "getPageDimensions", "(JI)[F");
    return method == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, method, cookie, pageNumber);
}

JNIEXPORT jbyteArray JNICALL
Java_com_adobe_pdf_renderer_PDFFacade_renderPageJNI(JNIEnv *env, jclass caller, jlong cookie,
                                                    jint pageNumber, jint destinationWidth,
                                                    jint destinationHeight, jfloat sourceLeft,
                                                    jfloat sourceTop, jfloat sourceWidth,
                                                    jfloat sourceHeight, jboolean supportAlpha)
{
    jclass cls;
    jmethodID method = find_method(env, &cls, "renderPage", "(JIIIFFFFZ)[B");
    return method == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls, method, cookie, pageNumber,
                                                                 destinationWidth, destinationHeight,
                                                                 (jdouble) sourceLeft, (jdouble) sourceTop,
                                                                 (jdouble) sourceWidth, (jdouble) sourceHeight,
                                                                 supportAlpha);
}
