/*
 * Wraps another SSL socket factory so that each socket it creates has its enabled protocols
 * narrowed to the TLS 1.0 to 1.2 versions the socket reports as supported. Every createSocket
 * overload forwards its arguments unchanged to the delegate and passes the result through
 * enableTls, while cipher suite queries go straight to the delegate.
 */
package com.galnelix.marcomovie;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class TlsSocketFactory extends SSLSocketFactory {
  /**
   * The factory that creates and connects the sockets; this class only adjusts the sockets it
   * returns.
   */
  final SSLSocketFactory delegate;

  TlsSocketFactory(SSLSocketFactory delegate) {
    this.delegate = delegate;
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException {
    return enableTls(delegate.createSocket(socket, host, port, autoClose));
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return enableTls(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(
      String host,
      int port,
      InetAddress localAddress,
      int localPort) throws IOException {
    return enableTls(delegate.createSocket(host, port, localAddress, localPort));
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return enableTls(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(
      InetAddress address,
      int port,
      InetAddress localAddress,
      int localPort) throws IOException {
    return enableTls(delegate.createSocket(address, port, localAddress, localPort));
  }

  /**
   * Keeps, in the socket's own order, each supported protocol that is exactly TLSv1.2, TLSv1.1 or
   * TLSv1. For example, supported {SSLv3, TLSv1, TLSv1.2, TLSv1.3} gives enabled {TLSv1, TLSv1.2}.
   * A non-SSL socket, a null supported list or no match leaves the socket's settings untouched
   * rather than enabling an empty set.
   */
  private Socket enableTls(Socket socket) {
    if (socket instanceof SSLSocket) {
      SSLSocket secure = (SSLSocket) socket;
      String[] supported = secure.getSupportedProtocols();
      if (supported != null) {
        List<String> protocols = new ArrayList<>();
        for (String protocol : supported) {
          if ("TLSv1.2".equals(protocol)
              || "TLSv1.1".equals(protocol)
              || "TLSv1".equals(protocol)) {
            protocols.add(protocol);
          }
        }
        if (!protocols.isEmpty()) {
          secure.setEnabledProtocols(protocols.toArray(new String[0]));
        }
      }
    }
    return socket;
  }
}
