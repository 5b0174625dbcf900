/*
 * Holds engine tasks waiting to run in first in, first out order. Tasks are appended at the tail
 * only when their state is 0 and are taken from the head. They can be purged by exact class or all
 * at once.
 */
package com.rsa.sslj.handshake;

import java.util.LinkedList;
import java.util.ListIterator;

public class TaskQueue
{
  private LinkedList<EngineTask> items = new LinkedList<EngineTask>();

  /**
   * A task whose state is not 0 is dropped without notice.
   */
  public void addIfReady(EngineTask task) {
    if (task.getState() == 0)
      this.items.add(task);
  }

  public boolean hasTasks()
  {
    return !this.items.isEmpty();
  }

  /**
   * Removes from the head, giving first in, first out order. Returns null when empty.
   */
  public EngineTask removeNext() {
    if (!this.items.isEmpty()) {
      return this.items.pop();
    }
    return null;
  }

  public void clear() {
    this.items = new LinkedList<EngineTask>();
  }

  public void removeOfType(Class<?> taskClass)
  {
    // ListIterator.remove lets entries be dropped during the walk without a
    // ConcurrentModificationException.
    ListIterator<EngineTask> iter = this.items.listIterator();

    // Matches the exact class only. Subclass instances stay queued.
    while (iter.hasNext())
      if (iter.next().getClass() == taskClass)
        iter.remove();
  }
}
