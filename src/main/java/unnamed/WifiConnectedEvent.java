/*
 * Carries no data: the constructor ignores its int argument.
 */
package unnamed;

public class WifiConnectedEvent {
  public WifiConnectedEvent(int value) {
  }
}
