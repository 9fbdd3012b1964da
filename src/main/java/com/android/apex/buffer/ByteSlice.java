/*
 * A cursor over part of a byte array: offset is the next byte, remaining counts the bytes left,
 * and read and skip move both.
 */
package com.android.apex.buffer;

public class ByteSlice implements ByteReader {
  private final byte[] data;
  private int remaining;
  private int offset = 0;

  public ByteSlice(byte[] src, int offset, int remaining) {
    this.data = src;
    this.offset = offset;
    this.remaining = remaining;
  }

  @Override
  public byte peek(int n) {
    // Out-of-range requests yield 0 instead of throwing, so callers must check length() to tell
    // this from a real zero byte.
    if (remaining <= 0 || n >= remaining || n < 0) {
      return 0;
    }
    return data[offset + n];
  }

  @Override
  public byte read() {
    if (remaining <= 0) {
      return 0;
    }
    byte b = peek(0);
    skip(1);
    return b;
  }

  @Override
  public void skip(int n) {
    if (n <= 0 || remaining == 0) {
      return;
    }
    if (n >= remaining) {
      remaining = 0;
    } else {
      offset += n;
      remaining -= n;
    }
  }

  @Override
  public int length() {
    return remaining;
  }
}
