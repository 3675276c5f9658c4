/*
 * Turns one web message into a message for the controller. The byte path decodes UTF-8 and, when
 * the session document says encryption is on, AES-decrypts the text with the key from setSecretKey
 * before the string path reads the JSON. The result waits in the message field until the
 * dispatcher runs this parser as a command, which hands it to the controller and clears it.
 */
package com.velsano.cloud.system.server.parser;

import com.velsano.cloud.ApexCloudEventListener;
import com.velsano.cloud.aes.AES128Chiper;
import com.velsano.cloud.aes.AES128Exception;
import com.velsano.cloud.constant.ErrorCode;
import com.velsano.cloud.impl.ApexMessageControllerImpl;
import com.velsano.cloud.impl.ApexMessageImpl;
import com.velsano.cloud.system.Parser;
import com.velsano.cloud.system.server.ServerConnector;
import com.velsano.cloud.system.server.dispatch.EventDispatcher;
import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.velsano.cloud.system.server.parser.obj.ComponentType;
import com.velsano.cloud.system.server.parser.obj.ComponentTypeDeserializer;
import com.velsano.cloud.system.server.parser.obj.InnerApexMessage;
import com.velsano.cloud.system.server.parser.obj.ProtocolType;
import com.velsano.cloud.system.server.parser.obj.ProtocolTypeDeserializer;
import com.velsano.cloud.system.server.parser.obj.animation.request.InterpolatorTypeDeserializer;
import com.velsano.cloud.system.server.parser.obj.animation.request.SourceType;
import com.velsano.cloud.system.server.parser.obj.animation.request.SourceTypeDeserializer;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.InterpolatorType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads a JSON web message: {"requestId": n, "protocolType": "package.method", "data": ...}. A
 * request of the SDK's own packages becomes an InnerApexMessage holding its request class, any
 * other message an ApexMessageImpl; running the command hands it to the message controller.
 * In a binary frame the text is AES-encrypted while the session is.
 */
class WebMessageParser implements Parser {

    /**
     * Shared by every parser; the registered deserializers read the enum-typed fields of the
     * request classes, such as a component's type and source type.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ProtocolType.class, new ProtocolTypeDeserializer())
            .registerTypeAdapter(ComponentType.class, new ComponentTypeDeserializer())
            .registerTypeAdapter(SourceType.class, new SourceTypeDeserializer())
            .registerTypeAdapter(InterpolatorType.class, new InterpolatorTypeDeserializer())
            .create();

    private final ServerConnector connection;
    /**
     * Set by ParserFactory right after construction; it must be set before an encrypted message is
     * parsed.
     */
    private String secretKey;
    private ApexMessageImpl message;

    WebMessageParser(ServerConnector connection) {
        this.connection = connection;
    }

    @Override
    public void initialize() {
        message = null;
    }

    @Override
    public void destroy() {
        message = null;
    }

    @Override
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public void parseData(byte[] data) throws Exception {
        String text = new String(data, StandardCharsets.UTF_8);
        if (connection.getApexCloudDoc().isEncryption()) {
            try {
                text = AES128Chiper.AES_Decode(secretKey, text);
            } catch (Exception e) {
                // Any decryption failure is rethrown as AES128Exception with ErrorCode.CODE_1016,
                // keeping the original cause.
                throw new AES128Exception(e.getMessage(), e, ErrorCode.CODE_1016);
            }
        }
        parseData(text);
    }

    @Override
    public void parseData(ByteBuffer data, EventDispatcher dispatcher) throws Exception {
        // Copies from the buffer's position to its limit, which leaves the buffer fully consumed.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        parseData(bytes);
    }

    @Override
    public void parseData(String msg) throws Exception {
        JsonObject json = JsonParser.parseString(msg).getAsJsonObject();
        // A missing requestId reads as 0. A missing protocolType makes json.get return null, and
        // the next call then throws.
        int requestId = json.has("requestId") ? json.get("requestId").getAsInt() : 0;
        String protocolType = json.get("protocolType").getAsString();
        JsonElement dataElement = json.get("data");
        String data = null;
        // A primitive keeps its plain text, so "data": 5 gives "5" and "data": "ok" gives ok. An
        // object or array keeps its JSON text, and JSON null or no data gives null.
        if (dataElement != null && !dataElement.isJsonNull()) {
            data = dataElement.isJsonPrimitive() ? dataElement.getAsString() : dataElement.toString();
        }

        ProtocolType type = ProtocolType.findByName(protocolType);
        // Notify types and unknown names have no request class and take the plain branch. For the
        // rest, Gson reads the whole object rather than just data, so the request also gets
        // requestId and protocolType.
        if (type != null && type.getRequestClass() != null) {
            BaseRequest request = GSON.fromJson(json, type.getRequestClass());
            message = new InnerApexMessage(requestId, protocolType, data, request);
        } else {
            message = new ApexMessageImpl(requestId, protocolType, data);
        }
        message.setSessionID(connection.getAppSessionId());
    }

    @Override
    public void doBitCloudCommand(ApexCloudEventListener listener) {
        // Null when parsing never finished, and after a first run, since destroy clears it.
        if (message != null) {
            ApexMessageControllerImpl.getInstance().notifyWebMessage(connection.getAppSessionId(), message);
        }
        destroy();
    }

    @Override
    public String toString() {
        return "WebMessageParser{" + message + '}';
    }
}
