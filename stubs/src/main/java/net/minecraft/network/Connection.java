// Stand-in for the Paper/Minecraft host (not the real server): a player's network connection: its channel and packet listener; packets sent on it go nowhere.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    public Channel channel;
    private PacketListener packetListener;
    private boolean connected = true;

    /** The flow is where packets come from; nothing is received here, so it is not kept. */
    public Connection(PacketFlow receiving) {}

    public void setListener(PacketListener listener) { this.packetListener = listener; }

    public void setListenerForServerboundHandshake(PacketListener listener) { this.packetListener = listener; }

    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T listener) { this.packetListener = listener; }

    public void setReadOnly() {}

    public void send(Packet<?> packet) { send(packet, null, true); }

    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {}


    public void disconnect(Component reason) { connected = false; }

    public void handleDisconnection() { connected = false; }
}
