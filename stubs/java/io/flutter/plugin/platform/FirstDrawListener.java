package io.flutter.plugin.platform;

/** Stand-in for the Flutter owner that is told of a frame layout's first draw. */
public interface FirstDrawListener {
  void onFirstDraw();
}
