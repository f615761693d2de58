/*
 * An event record holding a device id, event type and name, project and version, two time strings,
 * OS and a property map. It can pass between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor handle the same seven strings in the same order. id, os and properties
 * are not written, so a copy rebuilt from a Parcel has id 0 and null os and properties.
 */
package com.evtatix.wifisdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class PublicInfo implements Parcelable {

    /**
     * distinct_id : 用户设备号
     * type : 事件类型
     * project : 产品名称
     * project_version : 版本号
     */


    protected int id;
    private String timestamp;
    private String time;
    private String distinct_id;
    private String type;
    private String event;
    private String project;
    private String project_version;
    private String os;
    /**
     * Free-form event attributes, kept only in memory.
     */
    private Map<String, Object> properties;

    public PublicInfo() {

    }


    /**
     * Reads must match the write order in writeToParcel exactly. Inserting a field in one method
     * but not at the same spot in the other shifts every later value into the wrong field.
     */
    protected PublicInfo(Parcel in) {
        distinct_id = in.readString();
        time = in.readString();
        timestamp = in.readString();
        type = in.readString();
        event = in.readString();
        project = in.readString();
        project_version = in.readString();


    }








    public int getId() {
        return id;
    }

    public String getOs() {
        return os;
    }

    public String getDistinct_id() {
        return distinct_id;
    }

    public String getType() {
        return type;
    }

    public String getEvent() {
        return event;
    }

    public String getProject() {
        return project;
    }

    public String getProject_version() {
        return project_version;
    }


    public String getTime() {
        return time;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setDistinct_id(String distinct_id) {
        this.distinct_id = distinct_id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setProject_version(String project_version) {
        this.project_version = project_version;
    }


    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // timestamp, id and os are left out of this text.
        return "PublicInfo{" +
                "distinct_id='" + distinct_id + '\'' +
                ", time='" + time + '\'' +
                ", type='" + type + '\'' +
                ", event='" + event + '\'' +
                ", project='" + project + '\'' +
                ", project_version='" + project_version + '\'' +
                ", properties=" + properties +

                '}';
    }

    @Override
    public int describeContents() {
        // Writes no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * This order is the parcel layout that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(distinct_id);
        dest.writeString(time);
        dest.writeString(timestamp);
        dest.writeString(type);
        dest.writeString(event);
        dest.writeString(project);
        dest.writeString(project_version);

    }

    /**
     * Android uses CREATOR when unparcelling. newArray returns an array of the given size with
     * every slot null.
     */
    public static final Creator<PublicInfo> CREATOR = new Creator<PublicInfo>() {
        @Override
        public PublicInfo createFromParcel(Parcel in) {
            return new PublicInfo(in);
        }

        @Override
        public PublicInfo[] newArray(int size) {
            return new PublicInfo[size];
        }
    };
}
