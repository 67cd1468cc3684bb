package com.garmin.connectiq.common.debugger.events.model;

/**
 * A {@link ConnectIQModel} event requesting information from {@link ConnectIQDebugger} 
 */
public interface IModelRequest {

}
