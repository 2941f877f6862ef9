/*
 * Builds temporary jars and text files from test classes, runs the packaged jar in a child JVM
 * with them as arguments, and checks its combined output and exit code. Two further tests call the
 * class loader and the security manager directly. Each helper writes into the per-test temporary
 * folder, which the rule removes afterwards.
 */
package com.calleren.customer.processtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belrotra.node.classloader.PluraClassLoader;
import com.belrotra.node.security.PluraSecurityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the packaged program in a child JVM on user jars made from the test classes.
 */
public class CrawlProcessTestIT {

  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Copies each class's compiled bytes from the test classpath into a new jar under its package
   * path. With no classes the jar is empty, which the bad-input test relies on.
   */
  private String jar(Class<?>... classes) throws IOException {
    File jar = dir.newFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      for (Class<?> c : classes) {
        String name = c.getName().replace('.', '/') + ".class";
        out.putNextEntry(new JarEntry(name));
        out.write(c.getResourceAsStream("/" + name).readAllBytes());
      }
    }
    return jar.getPath();
  }

  private String file(String text) throws IOException {
    File file = dir.newFile();
    Files.writeString(file.toPath(), text);
    return file.getPath();
  }

  private String run(int exitCode, String... args) throws Exception {
    // Uses the java launcher of the running JVM and a jar path relative to the working directory,
    // so the packaged jar must be built first.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar", "target/crawl-process-test.jar"));
    command.addAll(List.of(args));
    // Stderr is merged into stdout, and all output is read before waitFor, so the child cannot
    // block on a full pipe.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes());
    // The output is the assertion message, so a wrong exit code shows what the program printed.
    assertEquals(out, exitCode, process.waitFor());
    return out;
  }

  @Test public void runsUserCodeOnTheGivenFiles() throws Exception {
    // The arguments are the user jar, page file, document file and data file. The two HEADER lines
    // for Accept merge into one list, and the document has three words.
    String out = run(0, jar(SampleUserCode.class), file("URL=http://page.example/\nSTATUS=HTTP/1.1 404 Not Found\nHEADER=Accept,a,b\nHEADER=Accept,c\n"),
        file("one two three"), file("secret"));
    assertTrue(out, out.contains("url=http://page.example/ status=HTTP/1.1 404 Not Found headers={Accept=[a,b, c]} words=3 data=secret"));
    // Port 25 must be refused by the security manager. Port 80 may fail for other reasons, such as
    // nothing listening, as long as the failure is not a SecurityException.
    assertTrue(out, out.contains("port25=SecurityException port80=") && !out.contains("port80=SecurityException"));
    assertTrue(out, out.contains("loader=AccessControlException"));
  }

  @Test public void passesDefaultsWithoutOptionalFiles() throws Exception {
    String out = run(0, jar(SampleUserCode.class));
    assertTrue(out, out.contains("url=http://www.crawl-test.example status=200 headers={DUMMY=[VALUE]} words=17 data=null"));
  }

  @Test public void reportsBadInput() throws Exception {
    String out = run(0, jar(SampleUserCode.class), file("URL=http://page.example/\nSTATUS=200\n"));
    // The page file has no HEADER line, yet the program still exits with 0 after reporting the
    // error.
    assertTrue(out, out.contains("Unrecoverable error") && out.contains("HEADER= does not exist"));
    out = run(0, jar());
    assertTrue(out, out.contains("No class implementing com.calleren.customer.UserCode"));
    assertTrue(run(1).startsWith("Usage: "));
  }

  @Test public void loaderReadsOnlyFlaggedJars() throws Exception {
    URL[] urls = { new File(jar(SampleUserCode.class)).toURI().toURL() };
    assertEquals(Set.of(SampleUserCode.class.getName()), new PluraClassLoader(urls, new Boolean[] { true }).getClassNames());
    PluraClassLoader loader = new PluraClassLoader(urls, new Boolean[] { false });
    assertTrue(loader.getClassNames().isEmpty());
    assertThrows(ClassNotFoundException.class, () -> loader.loadClass("com.example.Missing"));
  }

  @Test public void securityManagerAllowsOnlyHttpPorts() {
    PluraSecurityManager manager = new PluraSecurityManager();
    for (int port : new int[] { 80, 8080, 443, -1 }) {
      manager.checkConnect("localhost", port);
      manager.checkAccept("localhost", port);
    }
    assertThrows(SecurityException.class, () -> manager.checkConnect("localhost", 25));
    assertThrows(SecurityException.class, () -> manager.checkAccept("localhost", 25));
  }

}
