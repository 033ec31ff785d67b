/*
 * Keeps a registry of text keys mapped to remote command objects, with every method synchronized
 * on the instance. Lookups match the key exactly, or scan all entries for a case-insensitive
 * match, and removal deletes every entry whose command is of one exact class.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class CommandMap {
	private final Map<String, IkarusRemoteCommand> map = new HashMap<String, IkarusRemoteCommand>();

	synchronized void put(String key, IkarusRemoteCommand command) {
		assert key != null : "key cannot be null";
		assert command != null : "command cannot be null";
		map.put(key, command);
	}

	synchronized IkarusRemoteCommand get(String key, boolean ignoreCase) {
		assert key != null : "key cannot be null";

		if (!ignoreCase) {
			return map.get(key);
		} else {
			// If keys such as "LOCK" and "lock" both exist, whichever the HashMap iterates first
			// is returned.
			for (Map.Entry<String, IkarusRemoteCommand> entry : map.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(key)) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

	synchronized void remove(Class<? extends IkarusRemoteCommand> commandClass) {
		assert commandClass != null : "command class cannot be null";
		Iterator<IkarusRemoteCommand> it = map.values().iterator();
		while (it.hasNext()) {
			IkarusRemoteCommand command = it.next();
			// Exact class equality, so instances of subclasses are kept.
			if (command.getClass().equals(commandClass)) {
				it.remove();
			}
		}
	}
}
