/*
 * Holds a create-animation request that Gson reads from the whole web-message JSON. The base class
 * takes requestId and protocolType, and the data object becomes a ComponentData with the
 * component's id, type, image source, bounds and animation. Parcels use the same nesting: the base
 * fields first, then ComponentData as one value whose six fields follow in a fixed order.
 */
package com.velsano.cloud.system.server.parser.obj.animation.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsano.cloud.system.server.parser.obj.BaseRequest;
import com.velsano.cloud.system.server.parser.obj.ComponentType;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.Clip;
import com.velsano.cloud.system.server.parser.obj.animation.request.animation.ics.Data;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * animationManager.createAnimation: show an image component in its bounds and animate it.
 */
public class ComponentRequest extends BaseRequest {

    @Expose
    @SerializedName("data")
    private ComponentData data;

    protected ComponentRequest(Parcel in) {
        super(in);
        // readValue uses the class name that writeValue stored to find ComponentData's CREATOR; a
        // request whose JSON had no data comes back with null.
        data = (ComponentData) in.readValue(ComponentData.class.getClassLoader());
    }

    public static final Creator<ComponentRequest> CREATOR = new Creator<ComponentRequest>() {
        @Override
        public ComponentRequest createFromParcel(Parcel in) {
            return new ComponentRequest(in);
        }

        @Override
        public ComponentRequest[] newArray(int size) {
            return new ComponentRequest[size];
        }
    };

    /**
     * Null when the JSON had no data object, so callers must check it before reading its fields.
     */
    public ComponentData getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(data);
    }

    @Override
    public String toString() {
        return "ComponentRequest{" + super.toString() + ", data=" + data + '}';
    }

    /**
     * The component: its id, type, where its image comes from, its bounds ("x1".."y2") and the
     * animation ("curve", "duration", "delay", "action", "value", "fade").
     */
    public static class ComponentData implements Parcelable {

        @Expose
        @SerializedName("id")
        private String id;

        /**
         * Read from the JSON key "type", not "componentType", by the ComponentTypeDeserializer
         * that WebMessageParser's Gson registers.
         */
        @Expose
        @SerializedName("type")
        private ComponentType componentType;

        @Expose
        @SerializedName("sourceType")
        private SourceType sourceType;

        /**
         * Read as a URL or as a file on this device, depending on sourceType.
         */
        @Expose
        @SerializedName("source")
        private String source;

        @Expose
        @SerializedName("bounds")
        private Clip bounds;

        @Expose
        @SerializedName("animation")
        private Data animation;

        protected ComponentData(Parcel in) {
            id = in.readString();
            // The two enums are written with writeValue, which stores them as Serializable values,
            // and read back with readValue and a cast; a null that was written stays null.
            componentType = (ComponentType) in.readValue(ComponentType.class.getClassLoader());
            sourceType = (SourceType) in.readValue(SourceType.class.getClassLoader());
            source = in.readString();
            bounds = (Clip) in.readValue(Clip.class.getClassLoader());
            // These six reads must keep writeToParcel's order: id, type, source type, source,
            // bounds, animation. Reordering either side shifts every later field.
            animation = (Data) in.readValue(Data.class.getClassLoader());
        }

        public static final Creator<ComponentData> CREATOR = new Creator<ComponentData>() {
            @Override
            public ComponentData createFromParcel(Parcel in) {
                return new ComponentData(in);
            }

            @Override
            public ComponentData[] newArray(int size) {
                return new ComponentData[size];
            }
        };

        public String getId() {
            return id;
        }

        public ComponentType getComponentType() {
            return componentType;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public String getSource() {
            return source;
        }

        public Clip getBounds() {
            return bounds;
        }

        public Data getAnimation() {
            return animation;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            // Writes the enum through writeValue so that the constructor's readValue and cast get
            // the same object back.
            dest.writeValue(componentType);
            dest.writeValue(sourceType);
            dest.writeString(source);
            dest.writeValue(bounds);
            dest.writeValue(animation);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "ComponentData{" +
                    "id='" + id + '\'' +
                    ", componentType=" + componentType +
                    ", sourceType=" + sourceType +
                    ", source='" + source + '\'' +
                    ", bounds=" + bounds +
                    ", animation=" + animation +
                    '}';
        }
    }
}
