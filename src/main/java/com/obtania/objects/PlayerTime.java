/*
 * Mutable holder pairing a playback position with its total duration.
 */
package com.obtania.objects;

public class PlayerTime {

    public int position;
    public int duration;

    public PlayerTime(int position, int duration) {
        this.position = position;
        this.duration = duration;
    }
}
