/*
 * Lets an object write itself into a supplied JSON stream writer.
 */
package ai.belmetor.core.serialization;

public interface JsonSerializable {
    void serialize(JsonStreamWriter jsonStreamWriter);
}
