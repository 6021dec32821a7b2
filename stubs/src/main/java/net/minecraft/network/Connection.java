// Stand-in for the Paper/Minecraft host (not the real server): a player's network connection; nothing comes in on it and packets sent on it go nowhere, so it keeps no listener or state.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * Every method here does nothing and channel is never set, unlike Minecraft, where send writes
 * packets to the Netty channel and disconnect closes it.
 */
public class Connection {
    public Channel channel;

    /** The flow is where packets come from; nothing is received here, so it is not kept. */
    public Connection(PacketFlow receiving) {}

    public void setListener(PacketListener listener) {}

    public void setListenerForServerboundHandshake(PacketListener listener) {}

    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T listener) {}

    public void setReadOnly() {}

    public void send(Packet<?> packet) { send(packet, null, true); }

    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {}

    public void disconnect(Component reason) {}

    public void handleDisconnection() {}
}
