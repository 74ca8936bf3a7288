package com.cyrevik.anashedmaherzain;

/**
 * A stream lookup's result. Its content comes with the issue "Track info".
 */
public class TrackResult {
}
