package com.calleren.customer;

import java.util.List;
import java.util.Map;

/**
 * Implemented by the customer's crawl-processing class, which the process test runs.
 */
public interface UserCode {

  /** Receives the data file's bytes, or null when no data file was given. */
  void initialize(byte[] data) throws Exception;

  /** Processes one page and returns the result. */
  byte[] processDocument(String url, String statusCodeLine, Map<String, List<String>> headers, byte[] documentContents) throws Exception;

}
