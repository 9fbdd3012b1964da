package com.android.apex.buffer;

/**
 * The implementations here return 0 instead of throwing when offsets are out of range.
 */
public interface ByteReader {
  /**
   * Returns the requested byte.
   *
   * @param offset byte offset to read
   * @return the byte
   */
  byte peek(int offset);

  /**
   * Reads and consumes the next byte, advancing the head of the buffer.
   *
   * @return The byte.
   */
  byte read();

  /**
   * Consumes bytes, "advancing" the head of the buffer.
   *
   * @param n number of bytes to skip.
   */
  void skip(int n);

  /** Returns the number of bytes stored in the buffer. */
  int length();
}
