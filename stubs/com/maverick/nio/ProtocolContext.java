/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.maverick.nio;

/** The settings of one listening interface. */
public abstract class ProtocolContext {
}
