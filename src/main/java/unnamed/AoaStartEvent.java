package unnamed;

/** Result of opening the USB accessory session; 0 means opened. Posted sticky. */
public class AoaStartEvent {
    private final int result;

    public AoaStartEvent(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
