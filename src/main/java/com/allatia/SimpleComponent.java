package com.allatia;

/**
 * One part of the Java layer. JNexusInterface passes each activity lifecycle step on to every
 * component and offers each extension call to them in turn.
 */
public interface SimpleComponent {

  void onCreate(JNexusInterface context);

  void onDestroy(JNexusInterface context);

  void onStart(JNexusInterface context);

  void onStop(JNexusInterface context);

  void onPause(JNexusInterface context);

  void onResume(JNexusInterface context);

  /**
   * Returns the answer to the call, or "NOTPROCESSED" when this component does not handle it.
   */
  String CallExtension(Object data, String func, String params);
}
