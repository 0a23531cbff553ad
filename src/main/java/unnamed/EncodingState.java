/*
 * Tracks one of three encoding modes and an integer count, starting in NUMERIC with a count of 0.
 * The setters and addCount change either value directly, with no checks or limits.
 */
package unnamed;

public final class EncodingState {


  public enum Mode {
    NUMERIC,
    ALPHA,
    ISO_IEC_646
  }

  public Mode mode;
  public int count;

  public EncodingState() {
    count = 0;
    mode = Mode.NUMERIC;
  }

  public int getCount() {
    return count;
  }

  public void addCount(int count) {
    this.count += count;
  }

  public boolean isAlpha() {
    return mode == Mode.ALPHA;
  }

  public boolean isIso646() {
    return mode == Mode.ISO_IEC_646;
  }

  public void setAlphaMode() {
    this.mode = Mode.ALPHA;

  }

  public void setIso646Mode() {
    this.mode = Mode.ISO_IEC_646;

  }

  public void setNumericMode() {
    this.mode = Mode.NUMERIC;
  }

  public void setCount(int count) {
    this.count = count;
  }
}
