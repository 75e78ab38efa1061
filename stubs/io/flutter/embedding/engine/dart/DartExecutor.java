// Stand-in for Flutter's embedding (not served by any reachable registry): the side that runs Dart,
// reached through its messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Takes none of the arguments Flutter's DartExecutor needs, and runs no Dart.
 */
public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
