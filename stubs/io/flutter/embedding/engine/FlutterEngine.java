// Stand-in for Flutter's embedding (not served by any reachable registry): the engine that runs the
// app's Dart code; here it only holds the Dart executor and its messenger.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Built without the Context that Flutter's engine requires.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
