/* Stand-in for the licence library regcode (RegisterCodeService.verifyRegCode): it never grants a licence, so every check is refused. */
#include <jni.h>
#include <stdio.h>

/* 注册码校验：替身不持有任何许可，对任何机构名和注册码都返回拒绝（不是 "pass"） */
JNIEXPORT jstring JNICALL Java_com_taldelor_smartforms_service_RegisterCodeService_verifyRegCode(JNIEnv *env, jclass cls, jstring orgName, jstring regCode)
{
    char reply[512];
    const char *org = orgName == NULL ? NULL : (*env)->GetStringUTFChars(env, orgName, NULL);
    snprintf(reply, sizeof reply, "refused: no licence for \"%s\"", org == NULL ? "" : org);
    if (org != NULL) {
        (*env)->ReleaseStringUTFChars(env, orgName, org);
    }
    return (*env)->NewStringUTF(env, reply);
}
