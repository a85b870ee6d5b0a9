package org.dalvevio.powergrid;

/**
 * Marker held by PowerGridApp.printMessage. It carries no state and no member of it is called.
 */
public class Messenger {
}
