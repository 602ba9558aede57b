package com.uzmap.pkg.uzcore.external;

/**
 * A handler that outside code sets on a frame.
 */
public interface ExternalHandler {
}
