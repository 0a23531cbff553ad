package unnamed;

public class IntHolder {
  /**
   * The value argument is not stored, and instances carry no state.
   */
  public IntHolder(int value) {
  }
}
