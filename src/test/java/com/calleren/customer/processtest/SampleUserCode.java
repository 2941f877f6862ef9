/*
 * Test user class that keeps the data file as text and, for each page, returns one line reporting
 * its inputs, a word count, and the outcome of opening sockets to ports 25 and 80 and of creating
 * a class loader.
 */
package com.calleren.customer.processtest;

import com.calleren.customer.UserCode;

import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

/**
 * A user's class, packed into a user jar by the tests: reports what it was given.
 */
public class SampleUserCode implements UserCode {

  private String data;

  public void initialize(byte[] data) {
    this.data = data == null ? null : new String(data);
  }

  public byte[] processDocument(String url, String statusCodeLine, Map<String, List<String>> headers, byte[] documentContents) throws Exception {
    // Splitting on whitespace runs counts words, so "one two three" gives 3.
    int words = new String(documentContents).split("\\s+").length;
    // Past 15 calls the JDK defines an accessor class in a class loader of its own, which stays allowed.
    for (int i = 0; i < 20; i++) {
      String.class.getMethod("length").invoke("");
    }
    return ("url=" + url + " status=" + statusCodeLine + " headers=" + headers + " words=" + words + " data=" + data
        + " port25=" + connect(25) + " port80=" + connect(80) + " loader=" + createLoader()).getBytes();
  }

  private static String connect(int port) {
    try (Socket socket = new Socket("localhost", port)) {
      return "connected";
    } catch (Exception e) {
      // Returns only the exception's simple name, such as SecurityException, which the test
      // matches in the output.
      return e.getClass().getSimpleName();
    }
  }

  private static String createLoader() {
    try {
      new URLClassLoader(new URL[0]);
      return "created";
    } catch (Exception e) {
      return e.getClass().getSimpleName();
    }
  }

}
