/*
 * Finds the first concrete UserCode implementation among the classes of its own PluraClassLoader,
 * creates it with its no-argument constructor and initializes it with the data bytes. testPage
 * then passes one simulated page to it and prints the result.
 */
package com.calleren.customer.processtest;

import com.belrotra.node.classloader.PluraClassLoader;
import com.calleren.customer.UserCode;

import java.lang.reflect.Modifier;

/**
 * Bundled as a jar inside the process test's jar and defined by the PluraClassLoader, so it can
 * find the user's UserCode class among the loader's classes and run it on the simulated page.
 */
public class Test80legsUserCode {

  private UserCode userCode;

  public Test80legsUserCode(byte[] data) throws Exception {
    // The cast fails with ClassCastException unless this class was defined by a PluraClassLoader.
    PluraClassLoader loader = (PluraClassLoader) getClass().getClassLoader();
    // The names come from a HashMap key set, so when several classes qualify, which one is chosen
    // is not fixed.
    for (String name : loader.getClassNames()) {
      Class<?> c = loader.loadClass(name);
      if (UserCode.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
        userCode = (UserCode) c.getConstructor().newInstance();
        userCode.initialize(data);
        return;
      }
    }
    throw new Exception("No class implementing " + UserCode.class.getName() + " found in the user jar");
  }

  public void testPage(SimulatedPageInfo pi, byte[] docContents) throws Exception {
    byte[] result = userCode.processDocument(pi.getUrl(), pi.getStatusCodeLine(), pi.getHeaders(), docContents);
    if (result == null) {
      System.out.println("processDocument returned null");
    } else {
      System.out.println("processDocument returned:");
      System.out.println(new String(result, "UTF-8"));
    }
  }

}
