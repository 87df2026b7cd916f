/*
 * Joins both listener contracts into one type with no new members.
 */
package app.listeners;

import callbacks.Callback;

public interface CombinedListener extends ListenerBase, Callback {
}
