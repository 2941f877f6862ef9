/*
 * Mutable holder for one simulated page. The setters fill the URL and status line, and addHeader
 * appends each value under its key, keeping keys in first-seen order and values in call order.
 */
package com.calleren.customer.processtest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The simulated page handed to the user code: URL, status line and headers, in the order given.
 */
public class SimulatedPageInfo {

  private String url;
  private String statusCodeLine;
  private Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getStatusCodeLine() {
    return statusCodeLine;
  }

  public void setStatusCodeLine(String statusCodeLine) {
    this.statusCodeLine = statusCodeLine;
  }

  public Map<String, List<String>> getHeaders() {
    return headers;
  }

  public void addHeader(String key, String value) {
    // A repeated key adds to its existing list, so Accept added with "a,b" and then "c" gives
    // Accept=[a,b, c].
    headers.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
  }

}
