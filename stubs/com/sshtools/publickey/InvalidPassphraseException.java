/* Stand-in for the vendor SSH library, which cannot be had: Apache MINA SSHD does the SSH work. */
package com.sshtools.publickey;

public class InvalidPassphraseException extends Exception {
}
