package unnamed;

import com.ixtavik.project.sender.BJCastRender;

/** Posted when a receiver is discovered on the network. */
public class AddDeviceEvent {
    public final int type;
    public final BJCastRender render;

    public AddDeviceEvent(int type, BJCastRender render) {
        this.type = type;
        this.render = render;
    }
}
