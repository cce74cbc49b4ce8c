package vg.lib.progress;

/**
 * Representation of progress
 */
public interface Progress {
  /**
   * Returns the current progress value
   *
   * @return the current progress value
   */
  long getValue();

  /**
   * Returns the max progress value.
   *
   * @return the max progress value.
   */
  long getLength();

  /**
   * Returns the progress name.
   *
   * @return the progress name.
   */
  String getName();
}
