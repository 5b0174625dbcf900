/*
 * A Runnable that adds no members of its own.
 */
package com.rsa.sslj.handshake;

public abstract interface TaskRunnable
  extends Runnable
{
}
