/*
 * A single shared dispatcher. It is created on the first getInstance call and registers itself
 * with the connector for raw data, which onDataReceived accumulates and parses into messages for
 * the subscribed listeners.
 */
package com.android.apex.device;

import com.android.apex.ApexApplication;
import com.android.apex.bluetooth.DataListener;
import com.android.apex.buffer.RingBuffer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// collects incoming device data into a single buffer and dispatches the parsed messages
// to all registered listeners
public class MessageDispatcher implements DataListener, MessageSource {
  private final RingBuffer buffer = new RingBuffer(255);
  private final List<MessageListener> listeners = new ArrayList<>();

  private static MessageSource instance = null;

  private MessageDispatcher() {
  }

  /**
   * Synchronized on the class, so concurrent first calls create and register only one dispatcher.
   */
  public synchronized static MessageSource getInstance() {
    if (instance == null) {
      instance = new MessageDispatcher();

      ApexApplication.getRepository().getConnector().addDataListener((MessageDispatcher)instance);
    }

    return instance;
  }

  @Override
  public void onDataReceived(long timeMillis, final byte[] data) {
    final List<Message> parsed = new ArrayList<>(1);
    final List<MessageListener> listenersCopy = new ArrayList<>(1);
    // Buffer writes and parsing share one lock, so chunks from overlapping calls never interleave.
    // Bytes of an incomplete frame stay in the buffer for the next call, and the empty set turns
    // off type filtering.
    synchronized (this) {
      buffer.write(data);
      MessageType.extractMessages(parsed, buffer, new HashSet<MessageType>(0));
      // Listeners are copied so callbacks run outside the lock and can add or remove listeners
      // without disturbing the delivery loop.
      listenersCopy.addAll(listeners);
    }

    // send the messages to registered listeners
    for (MessageListener listener : listenersCopy) {
      for (Message msg : parsed) {
        listener.onMessage(msg);
      }
    }
  }

  @Override
  public synchronized void addListener(MessageListener listener) {
    listeners.add(listener);
  }

  @Override
  public synchronized void removeListener(MessageListener listener) {
    listeners.remove(listener);
  }
}
