/*
 * The C program's handlers of NetO's events: once addCEventListener() has loaded this library,
 * NetO hands progress, protocol messages and polls to these natives instead of the Java listeners.
 * Built into ".\NetO.dll" in the working folder: see the README.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_neto_NetO_Progress(JNIEnv *env, jobject neto, jint current_percent, jint total_percent, jint port_number)
{
	printf("C Progress %d%% of the file, %d%% of all, on port %d\n", current_percent, total_percent, port_number);
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_neto_NetO_ProtocolMessage(JNIEnv *env, jobject neto, jint msgcode, jstring message, jint ends_protocol, jint port_number)
{
	const char *text = (*env)->GetStringUTFChars(env, message, NULL);

	printf("C ProtocolMessage %d %s, ends protocol %d, on port %d\n", msgcode, text, ends_protocol, port_number);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL Java_neto_NetO_ShowPoll(JNIEnv *env, jobject neto, jstring terminal_id, jint port_number)
{
	const char *id = (*env)->GetStringUTFChars(env, terminal_id, NULL);

	printf("C ShowPoll %s on port %d\n", id, port_number);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, terminal_id, id);
}
