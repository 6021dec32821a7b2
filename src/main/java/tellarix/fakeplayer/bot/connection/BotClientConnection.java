package tellarix.fakeplayer.bot.connection;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import tellarix.platform.Internals;

/** Stand-in Connection for a fake player. Sends and protocol changes are no-ops, and the
 *  connection gets a non-null {@link EmbeddedChannel} so code that touches the channel still works. */
public class BotClientConnection extends Connection {
    /**
     * The packet flow is passed straight to the vanilla Connection.
     */
    public BotClientConnection(PacketFlow packetFlow) {
        super(packetFlow);
        // A channel is installed right after construction, so it is non-null before any other code
        // reaches this connection.
        Internals.get().setConnectionChannel(this, botChannel());
    }

    /** Handler names of a vanilla player connection's pipeline, added as empty placeholders so that
     *  lookups of these handlers by name find something. */
    private static final String[] VANILLA_HANDLERS = {
            "timeout", "splitter", "decoder", "prepender", "encoder",
            "unbundler", "bundler", "packet_handler"
    };

    /**
     * Builds an embedded channel with one sink handler, followed by pass-through placeholders
     * named like a vanilla pipeline.
     */
    private static EmbeddedChannel botChannel() {
        EmbeddedChannel ch = new EmbeddedChannel();

        // Outbound sink: drops every written message and completes its promise.
        ch.pipeline().addLast("tellarix_sink", new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                // Release instead of forwarding so nothing accumulates in the channel.
                ReferenceCountUtil.release(msg);
                // trySuccess does not throw if the promise is already complete, so a repeated or
                // void promise cannot fail the write.
                promise.trySuccess();
            }
        });

        // The placeholders sit after the sink, on the tail side, and forward writes by default, so
        // any write reaches the sink and is dropped.
        for (String name : VANILLA_HANDLERS) ch.pipeline().addLast(name, new ChannelDuplexHandler());
        return ch;
    }

    @Override public void setReadOnly() {}
    /**
     * The body is empty, so the packet is discarded and the future listener is never notified.
     */
    @Override public void send(@NonNull Packet<?> packet, @Nullable ChannelFutureListener channelfuturelistener, boolean flag) {}
    @Override public void handleDisconnection() {}
    @Override public void setListenerForServerboundHandshake(@NonNull PacketListener packetlistener) {}
    /**
     * Protocol switches never reach the channel, so the placeholder pipeline stays unchanged.
     */
    @Override public <T extends PacketListener> void setupInboundProtocol(@NonNull ProtocolInfo<T> protocolinfo, @NonNull T packetlistener) {}
}
