/*
 * Runs a user's crawl-processing jar once, offline, against one simulated page. main takes the
 * user jar and up to three optional input files, reads the page info, page bytes and user data
 * (with defaults where a file is omitted), and builds a PluraClassLoader over the user jar and a
 * bundled test jar. Only after that does it install a policy and PluraSecurityManager, which
 * limits connect and accept to ports 80, 8080, 443 and -1. It then builds Test80legsUserCode by
 * reflection with the data bytes and calls testPage with the page info and contents. Any failure
 * is printed with a timestamp from now().
 */
package com.calleren.customer.processtest;

import com.belrotra.node.classloader.PluraClassLoader;
import com.belrotra.node.security.PluraSecurityManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CrawlProcessTest {
  
  
  public static void main(String[] args) {
    
    
    // Between one and four arguments are accepted; anything else prints the usage text and exits
    // with status 1.
    if (args.length < 1 || args.length > 4) {
      System.out.println("Usage: java -Xmx256m -jar <80legs-process-test-jar> <test-jar-fileName> <optional-doc-info-fileName> <optional-doc-contents-fileName> <optional-data-fileName>");
      System.out.println("If the <optional-doc-info-fileName> or <optional-doc-contents-fileName> are not specified, dummy values are provided.");
      System.out.println("If the <optional-data-fileName> is not provided, the data passed to your initialize() function will be null");
      System.out.println("Format of the doc-info-fileName file:");
      System.out.println("  URL=<url-name> (url of page as a string to be passed into processDocument())");
      System.out.println("  STATUS=<status-string> (status as a string to be passed into processDocument())");
      System.out.println("  HEADER=<key>,<value> (pairs of strings separated by a comma - this line should repeat for each header you want to simulate)");
      System.exit(1);
    }
    
    try {

      String crawlFileName = args[0];
      
      // The optional arguments are positional, so three arguments give page info and contents but
      // leave the data file null.
      String pageInfoFileName = null;
      if (args.length >= 2) {
        pageInfoFileName = args[1];
      }
      
      String pageContentsFileName = null;
      if (args.length >= 3) {
        pageContentsFileName = args[2];
      }
      
      String dataFileName = null;
      if (args.length == 4) {
        dataFileName = args[3];
      }
      
      // Each name is resolved against the working directory, so the file URL built below names the
      // whole path.
      crawlFileName = new File(crawlFileName).getAbsolutePath();
      if (pageInfoFileName != null) {
        pageInfoFileName = new File(pageInfoFileName).getAbsolutePath();
      }
      if (pageContentsFileName != null) {
        pageContentsFileName = new File(pageContentsFileName).getAbsolutePath();
      }
      if (dataFileName != null) {
        dataFileName = new File(dataFileName).getAbsolutePath();
      }
      
      // The two arrays are paired by index and handed together to PluraClassLoader.
      URL[] urls = new URL[2];
      Boolean[] load = new Boolean[2];
      
      urls[0] = new URL("file:///" + crawlFileName);
      load[0] = true;
      
      // getResource returns null when the bundled jar is missing from the classpath, and the
      // resulting exception is reported by the catch below.
      URI testCodeURI = CrawlProcessTest.class.getResource("/jars/80legsProcessTest.jar").toURI();
      urls[1] = testCodeURI.toURL();
      load[1] = true;
      
      PluraClassLoader loader = new PluraClassLoader(urls, load);

      SimulatedPageInfo pi = readPageInfo(pageInfoFileName);
      byte[] docContents = readPageContents(pageContentsFileName);
      byte[] userData = loadDataFile(dataFileName);

      // The input files are read and the loader is built, so all user code can run restricted. The
      // program's own classes, the security manager among them, keep all permissions, so a check it
      // hands to the policy refuses only what user code asks for.
      Policy policy = Policy.getPolicy();
      // The old policy and this domain are captured before the replacement is installed, and the
      // anonymous policy defers to that old policy.
      ProtectionDomain own = CrawlProcessTest.class.getProtectionDomain();
      Policy.setPolicy(new Policy() {
        @Override public boolean implies(ProtectionDomain domain, Permission permission) {
          // Domains are compared by reference, so only classes from the harness's own code source
          // are granted everything.
          return domain == own || policy.implies(domain, permission);
        }
      });
      System.setSecurityManager(new PluraSecurityManager());

      Class[] constructorArgTypes = new Class[1];
      constructorArgTypes[0] = byte[].class;
      
      Object[] constructorArgs = new Object[1];
      constructorArgs[0] = userData;
      
      Object[] methodArgs = new Object[2];
      methodArgs[0] = pi;
      methodArgs[1] = docContents;

      Class[] methodArgTypes = new Class[2];
      methodArgTypes[0] = SimulatedPageInfo.class;
      methodArgTypes[1] = byte[].class;
      
      // getMethod matches parameter types by Class identity, so the loaded class must see this
      // same SimulatedPageInfo class or lookup fails with NoSuchMethodException.
      Object obj = loader.loadClass("com.calleren.customer.processtest.Test80legsUserCode").getConstructor(constructorArgTypes).newInstance(constructorArgs);
      
      Method m = obj.getClass().getMethod("testPage", methodArgTypes);
      // Anything testPage throws arrives wrapped in InvocationTargetException and is handled
      // below.
      m.invoke(obj, methodArgs);

    } catch (Throwable t) {
      // Every Throwable, a SecurityException from the user code included, ends here, and main then
      // returns normally.
      System.out.println(now() + " Unrecoverable error: ");
      t.printStackTrace();
    }
  }
  

  
  /**
   * With no file the fixed dummy URL, status and header are used; otherwise each line is matched
   * by prefix and lines with other prefixes are ignored.
   */
  private static SimulatedPageInfo readPageInfo(String fileName) throws Exception {
    
    SimulatedPageInfo pi = new SimulatedPageInfo();
    
    if (fileName != null) {
      
      // read in the fields from the file
      try (BufferedReader fileIn = new BufferedReader(new FileReader(fileName))) {
        String newLine = null;
        while ((newLine = fileIn.readLine()) != null) {
          if (newLine.startsWith("URL=")) {
            pi.setUrl(newLine.substring(newLine.indexOf("=") + 1));
          }
          if (newLine.startsWith("STATUS=")) {
            pi.setStatusCodeLine(newLine.substring(newLine.indexOf("=") + 1));
          }
          if (newLine.startsWith("HEADER=")) {
            String fullHeaderString = newLine.substring(newLine.indexOf("=") + 1);
            // The limit of 2 keeps later commas in the value, so "HEADER=X,a,b" gives key "X" and
            // value "a,b".
            String[] headerSplits = fullHeaderString.split(",", 2);
            if (headerSplits.length < 2) {
              throw new Exception("HEADER= is not <key>,<value> in " + fileName);
            }
            pi.addHeader(headerSplits[0], headerSplits[1]);
          }
        }
      }
      
      // All three fields are required once a file is given, and a missing one fails the whole run.
      if (pi.getUrl() == null) {
        throw new Exception("URL= does not exist in " + fileName);
      }
      if (pi.getHeaders().size() == 0) {
        throw new Exception("HEADER= does not exist in " + fileName);
      }
      if (pi.getStatusCodeLine() == null) {
        throw new Exception("STATUS= does not exist in " + fileName);
      }
      
    } else {
      pi.setUrl("http://www.crawl-test.example");
      pi.setStatusCodeLine("200");
      pi.addHeader("DUMMY", "VALUE");
    }
    
    return pi;
  }
  
  
  private static byte[] readPageContents(String pageContentsFileName) throws IOException {

    byte[] docContents = null;
    
    if (pageContentsFileName == null) {
      String fakeDocContents = "This is just the default file contents.  To get real contents, use the arguments to the jar.";
      // The default text is encoded as UTF-8 so testPage always receives a non-null array.
      docContents = fakeDocContents.getBytes("UTF-8");
    } else {
      // The buffer is sized to the file's length at this moment, cast to int.
      int docContentsSize = (int)new File(pageContentsFileName).length();
      docContents = new byte[docContentsSize];
      BufferedInputStream bufferedEntityInputStream = new BufferedInputStream(new FileInputStream(pageContentsFileName));
      bufferedEntityInputStream.read(docContents);
      bufferedEntityInputStream.close();      
    }
    
    return docContents;
  }
  
  private static byte[] loadDataFile(String dataFileName) throws Exception {
    
    // With no data file this stays null, and the user constructor receives null.
    byte[] userData = null;

    try {
      if (dataFileName != null) {
        int size = (int)new File(dataFileName).length();
        userData = new byte[size];
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dataFileName));
        bis.read(userData);
        bis.close();
      }
      
    } catch (Exception e) {
      // The error is logged here and rethrown, so main's handler also prints the stack trace.
      System.out.println(now() + " error reading user data file " + dataFileName + "\n");
      throw e;
    }
    
    return userData;
  }
  
  private static String now() {
    // The pattern uses the default time zone and appends milliseconds after a colon.
    String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss:SSS";
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
    return sdf.format(cal.getTime());
  }
  
}
