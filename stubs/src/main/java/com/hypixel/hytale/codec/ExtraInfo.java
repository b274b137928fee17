// Stand-in for the Hytale server: context passed along while encoding or decoding.
package com.hypixel.hytale.codec;

public class ExtraInfo {

    public ExtraInfo() {
    }
}
