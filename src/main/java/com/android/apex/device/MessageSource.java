/*
 * Registry through which MessageListener instances subscribe to parsed messages and unsubscribe
 * from them.
 */
package com.android.apex.device;

public interface MessageSource {
  void addListener(MessageListener listener);

  void removeListener(MessageListener listener);
}
