/*
 * Stand-in for the app's native library libAudioDecoder.so (JNI for net.valbenor.sounds.ndk.AudioDecoder),
 * which is not in the repository. opusM4a(path, dest) hands the opus -> m4a (AAC) conversion to the
 * host's /usr/bin/ffmpeg and returns ffmpeg's exit code (0 = ok, -1 = ffmpeg could not be started).
 * Built by scripts/build-native.sh (gcc, JDK's JNI headers).
 */
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_net_valbenor_sounds_ndk_AudioDecoder_opusM4a(JNIEnv *env, jclass cls, jstring path, jstring dest)
{
    const char *in = (*env)->GetStringUTFChars(env, path, NULL);
    const char *out = (*env)->GetStringUTFChars(env, dest, NULL);
    char *argv[] = {"ffmpeg", "-y", "-v", "error", "-i", (char *) in, "-vn", "-c:a", "aac", "-f", "mp4", (char *) out, NULL};
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    /* stdin/stdout belong to the JVM (and to its test runner): keep ffmpeg off them */
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&actions, 1, "/dev/null", O_WRONLY, 0);
    pid_t pid;
    int status = 0;
    int rc = posix_spawn(&pid, "/usr/bin/ffmpeg", &actions, NULL, argv, environ);
    if (rc == 0) {
        while (waitpid(pid, &status, 0) < 0) {
        }
        rc = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    } else {
        rc = -1;
    }
    posix_spawn_file_actions_destroy(&actions);
    (*env)->ReleaseStringUTFChars(env, path, in);
    (*env)->ReleaseStringUTFChars(env, dest, out);
    return rc;
}
