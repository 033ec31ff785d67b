/*
 * Wraps an SSLSocketFactory and forwards each overridden method to it with the same arguments,
 * returning its result and letting its IOException pass through. Sockets and cipher-suite lists
 * therefore come only from the wrapped factory, and the wrapper keeps no state of its own.
 */
package com.telnolin.android.privacycontrol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every call to the factory it wraps.
 */
final class MySSLSocketFactory extends SSLSocketFactory {
	/**
	 * Set once by the constructor and never replaced; a null factory makes every later call throw
	 * NullPointerException.
	 */
	private final SSLSocketFactory factory;

	MySSLSocketFactory(SSLSocketFactory factory) {
		this.factory = factory;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	/**
	 * Layers TLS over an already connected socket; autoClose is passed on unchanged, so whether
	 * closing the new socket also closes s is left to the wrapped factory.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
