/*
 * Groups the states of three operations on a playlist (loading, expanding and saving), each with
 * running, finished and error values, plus UNKNOWN.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

/**
 * The state of a playlist manager's last operation. It is stored with name() and read back with
 * valueOf, so never rename a constant.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
