package com.garvolin.library.event;

/**
 * Posted on EventBus when the system reports a new active A2DP device.
 */
public class A2DPActiveDeviceChanged {
}
