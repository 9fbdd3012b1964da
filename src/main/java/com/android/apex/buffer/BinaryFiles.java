/*
 * Loads a whole file into memory and passes its bytes, as one ByteSlice, to
 * MessageType.extractMessages, which is given the list that readLaps returns. readLaps builds on
 * readAllBytes and turns any I/O failure into an empty list.
 */
package com.android.apex.buffer;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BinaryFiles {
  public static byte[] readAllBytes(File file) throws IOException{
    long length = file.length();
    if (length > Integer.MAX_VALUE) {
      // File is too large for reading
      throw new IOException("File is too large!");
    }
    // The array is sized from the length seen before opening, so bytes added to the file
    // afterwards are not read.
    byte[] data = new byte[(int)length];
    int totalRead = 0;

    InputStream stream = new FileInputStream(file);
    try {
      // One read may return fewer bytes than asked, so the loop keeps filling from totalRead until
      // the array is full.
      while (totalRead < data.length) {
        final int remainingLength = data.length - totalRead;
        final int read = stream.read(data, totalRead, remainingLength);
        if (read < 0) {
          break;                  // Remaining bytes cannot be read
        }
        totalRead += read;
      }
    } finally {
      stream.close();
    }
    if (totalRead < data.length) {
      throw new IOException(
          "Could not completely read file " + file.getName());
    }
    return data;
  }

  public static List<Message> readLaps(File file) {
    ArrayList<Message> lapList = new ArrayList<>(0);
    byte[] bytes;
    try {
      bytes = readAllBytes(file);
    } catch (IOException e) {
      return lapList;
    }
    MessageType.extractMessages(lapList, new ByteSlice(bytes, 0, bytes.length), new HashSet<>());
    return lapList;
  }
}
