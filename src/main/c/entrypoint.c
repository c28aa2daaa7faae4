/* Stand-in for the protector's native code: GodotApp.onCreate hands on to GodotActivity.onCreate. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_syvora_game_GodotApp_onCreate(JNIEnv *env, jobject self, jobject savedInstanceState) {
    jclass activity = (*env)->FindClass(env, "org/godotengine/godot/GodotActivity");
    jmethodID onCreate = (*env)->GetMethodID(env, activity, "onCreate", "(Landroid/os/Bundle;)V");
    (*env)->CallNonvirtualVoidMethod(env, self, activity, onCreate, savedInstanceState);
}
