package com.belrotra.node.security;

/**
 * Custom security manager. Restricts user connections to HTTP ports.
 */
public class PluraSecurityManager extends SecurityManager {

	@Override public void checkAccept(String host, int port) {		
		if (port != 80 && port != 8080 && port != 443 && port != -1) {
			throw new SecurityException();
		}
	}

	/**
	 * Class loaders are created only by code granted the createClassLoader permission, so user code
	 * cannot define classes of its own outside these checks.
	 */
	@Override public void checkCreateClassLoader() {
		super.checkCreateClassLoader();
	}
	
	@Override public void checkConnect (String host, int port) {
		// Port -1 marks a host name lookup, so resolving any host stays allowed.
		if (port != 80 && port != 8080 && port != 443 && port != -1) {
			throw new SecurityException();
		}
	}
	
}
