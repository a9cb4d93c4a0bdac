package com.liulishuo.okdownload.core.cause;

/**
 * The states that DownloadNotification shows.
 */
public enum DownloadCause {
    PREPARE, CONNECTED, RUNNING, PAUSED, FAILED, COMPLETED, RETRY
}
