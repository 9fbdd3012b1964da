/*
 * A fixed-size circular byte buffer: write appends bytes and, when full, drops the oldest, while
 * peek, read and skip consume from head, with count bytes stored from there and positions wrapping
 * at capacity.
 */
package com.android.apex.buffer;

public class RingBuffer implements ByteReader {
  final int capacity;
  final byte[] buffer;
  int head = 0;
  int count = 0;

  public RingBuffer(int capacity) {
    this.capacity = capacity;
    buffer = new byte[capacity];
  }

  /**
   * Returns the requested byte.
   *
   * @param n byte offset to read
   * @return the byte
   */
  @Override
  public byte peek(int n) {
    if (count == 0 || n < 0 || n >= count) {
      return 0;
    }
    return buffer[(head + n) % capacity];
  }

  @Override
  public byte read() {
    byte b = peek(0);
    skip(1);
    return b;
  }

  @Override
  public void skip(int n) {
    if (n <= 0) {
      return;
    }
    if (n >= count) {
      head = 0;
      count = 0;
    } else {
      int m = Math.min(capacity - head, n);
      if (n < m) {
        head += m;
      } else {
        head = (head + n) % capacity;
      }
      count -= n;
    }
  }

  /**
   * Writes the provided data into the buffer.
   *
   * @param data New data.
   */
  public void write(byte[] data) {
    int start = 0;
    // Only the last capacity bytes of an oversized write can be kept, so copying starts there.
    if (data.length > capacity) {
      start = data.length - capacity;
    }
    int n = Math.min(data.length, capacity);
    if (count == 0 || data.length >= capacity) {
      head = 0;
      count = n;
      System.arraycopy(data, start, buffer, 0, n);
    } else {
      int pos = (head + count) % capacity;
      int m = Math.min(n, capacity - pos);
      System.arraycopy(data, start, buffer, pos, m);
      start += m;
      int rest = n - m;
      if (rest > 0) {
        System.arraycopy(data, start, buffer, 0, rest);
      }
      // On overflow head moves to the oldest byte kept; e.g. capacity 4, head 0, count 3, writing
      // 2 bytes puts them at 3 and 0, and head becomes 1 with count 4.
      if (count + n >= capacity) {
        head = (head + count + n) % capacity;
      }
      count = Math.min(count + n, capacity);
    }
  }

  @Override
  public int length() {
    return count;
  }
}
