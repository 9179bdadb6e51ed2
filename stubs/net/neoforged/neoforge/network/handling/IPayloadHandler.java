// Stand-in for NeoForge's IPayloadHandler (the loader is not rebuilt).
package net.neoforged.neoforge.network.handling;

public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
