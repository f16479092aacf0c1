// Stand-in for Flutter's generated registrant: KPass uses no Dart plugins, so there is none to add.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {}
}
