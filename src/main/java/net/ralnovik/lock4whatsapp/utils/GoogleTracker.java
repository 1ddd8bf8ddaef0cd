/*
 * Declares an empty class with no fields or behavior.
 */
package net.ralnovik.lock4whatsapp.utils;

public class GoogleTracker {
}
