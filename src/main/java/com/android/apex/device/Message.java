/*
 * Common interface for parsed device messages, each reporting its MessageType.
 */
package com.android.apex.device;

public interface Message {
  MessageType getType();
}
