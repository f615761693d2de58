package com.evtatix.wifisdk.event;

/**
 * One event of the older upload envelope, EventList. Nothing in the tree builds one.
 */
public class EventBean {
}
