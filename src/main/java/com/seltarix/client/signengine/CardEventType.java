/*
 * Kinds of card-reader change carried by CardEventArgs.
 */
package com.seltarix.client.signengine;

enum CardEventType {
    INSERTED,
    REMOVED,
    STATUS_CHANGED
}
