package widget;

/**
 * Marker interface for the controller of the running client.
 */
public interface Controller {}
