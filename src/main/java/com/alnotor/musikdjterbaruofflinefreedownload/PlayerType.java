/*
 * With a single constant, STREAM.ordinal() is 0, which is why 0 stands for it.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

/**
 * How tracks are played. The PLAYER_TYPE value 0 stands for STREAM.
 */
public enum PlayerType {
    STREAM
}
