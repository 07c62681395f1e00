package com.selbedex;

/** How the radio screens play their entries. */
public enum PlayerMode {
    STREAM
}
