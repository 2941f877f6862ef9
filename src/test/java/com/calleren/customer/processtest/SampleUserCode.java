package com.calleren.customer.processtest;

import com.calleren.customer.UserCode;

import java.net.Socket;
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

  public byte[] processDocument(String url, String statusCodeLine, Map<String, List<String>> headers, byte[] documentContents) {
    int words = new String(documentContents).split("\\s+").length;
    return ("url=" + url + " status=" + statusCodeLine + " headers=" + headers + " words=" + words + " data=" + data
        + " port25=" + connect(25) + " port80=" + connect(80)).getBytes();
  }

  private static String connect(int port) {
    try (Socket socket = new Socket("localhost", port)) {
      return "connected";
    } catch (Exception e) {
      return e.getClass().getSimpleName();
    }
  }

}
