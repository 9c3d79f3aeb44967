/*
 * Stand-in for libffmpeg, the ffmpeg build that ProcessingService loads and calls through JNI.
 * callFfmpeg runs Debian's ffmpeg program with the given arguments (the program name comes first)
 * and waits for it to end.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT void JNICALL
Java_ru_prinoto_stickman_vp_ProcessingService_callFfmpeg(JNIEnv *env, jobject thiz, jint argc, jobjectArray argv)
{
    char **args = calloc(argc + 2, sizeof(char *));
    args[0] = "ffmpeg";
    for (int i = 0; i < argc; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, argv, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        args[i + 1] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }

    pid_t pid = fork();
    if (pid == 0) {
        /* ffmpeg reads keys from stdin and the JVM's stdout may carry a test runner's channel:
           the program gets neither. */
        int null = open("/dev/null", O_RDWR);
        dup2(null, 0);
        dup2(2, 1);
        execvp("ffmpeg", args);
        _exit(127);
    }
    if (pid > 0) {
        int status;
        waitpid(pid, &status, 0);
    }

    for (int i = 1; i <= argc; i++) {
        free(args[i]);
    }
    free(args);
}
