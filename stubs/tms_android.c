/*
 * Stand-in for the native terminal-management agent library "tms_android".
 * The real library is outside code that cannot be had here; this plain stand-in
 * only answers TmsAgent.tms(command): -1 for a null or empty command, 0 for a
 * known command, -2 for an unknown one.
 */
#include <jni.h>
#include <string.h>

static const char *const KNOWN[] = { "status", "download", "config" };

JNIEXPORT jint JNICALL
Java_com_example_pcldemoapp_TmsAgent_tms(JNIEnv *env, jobject self, jstring command)
{
    (void) self;
    if (command == NULL)
        return -1;
    const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
    if (cmd == NULL)
        return -1;
    jint rc = -2;
    if (cmd[0] == '\0') {
        rc = -1;
    } else {
        for (size_t i = 0; i < sizeof KNOWN / sizeof KNOWN[0]; i++)
            if (strcmp(cmd, KNOWN[i]) == 0)
                rc = 0;
    }
    (*env)->ReleaseStringUTFChars(env, command, cmd);
    return rc;
}
