// Stand-in for Flutter's FlutterEngine and DartExecutor: no Dart VM, only the messenger
// through which the Dart side's calls reach the app's channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
