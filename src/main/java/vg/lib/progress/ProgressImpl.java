/*
 * Mutable Progress starting at value 0 of length 1. Value and length are set through setters and
 * read through the interface; volatile makes each write visible to other threads.
 */
package vg.lib.progress;

public class ProgressImpl implements Progress {
  private final String name;
  private volatile long value;
  private volatile long length;

  public ProgressImpl(String name) {
    this.name = name;
    this.value = 0L;
    this.length = 1L;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public long getValue() {
    return value;
  }

  public void setValue(long value) {
    this.value = value;
  }

  @Override
  public long getLength() {
    return length;
  }

  public void setLength(long length) {
    this.length = length;
  }
}
