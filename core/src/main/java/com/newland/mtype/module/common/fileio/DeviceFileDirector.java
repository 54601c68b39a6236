package com.newland.mtype.module.common.fileio;

/**
 * Works on one named file of the device's file store (see {@link DeviceFileIO#openDirect}).
 */
public interface DeviceFileDirector {
}
