package com.dravolor.downloader;

import java.io.File;

/**
 * Downloader is the object who fetches resource from back cloud server and
 * pushes it to the Watch device.
 */
public interface Downloader {

    /**
     * True between a start call and the next stop call.
     */
    public abstract boolean isStarted();
    
    /**
     * Fetch the resource from back cloud server.
     */
    public File fetchFromServer();

    /**
     * Send the local available resource to the Watch device.
     */
    public void sendToWatch();

    /**
     * Start the downloader. If it has already started, do nothing.
     */
    public void start();

    /**
     * Stop the downloader. If it has already stopped, do nothing.
     */
    public void stop();
}
