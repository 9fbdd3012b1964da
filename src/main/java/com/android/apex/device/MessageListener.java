/*
 * Callback that receives each message a MessageSource dispatches.
 */
package com.android.apex.device;

public interface MessageListener {
  void onMessage(Message message);
}
