/*
 * Keeps the current experiment configuration state and the last accepted server version, saves
 * them through a settings store and reports changes through a replicator. The constructor
 * registers three storage slots, binds replicated and deferred method handlers, then loads stored
 * data. setValue, addValue and removeRecord return early once stopped, bump the state version and
 * pass the replicator a checksum of the state's JSON. On the worker thread replaceState writes
 * directly. From other threads it round-trips the state through JSON and applyRemoteState, which
 * posts to the fallback queue when off the worker thread.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentManager implements StoredState {
	private final SettingsStore store;
	private StateReplicator replicator;
	private FallbackLoader fallbackQueue;
	private AgentContext config;
	private volatile boolean stopped = false;
	
	static final String tag=ExperimentManager.class.getSimpleName();
	private static final String[] strings;

	static {
		strings = new String[] {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("")
		};
	}

	// XOR-decodes a masked string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
				case 0:
					key = 7;
					break;
				case 1:
					key = 40;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 22;
					break;
				default:
					key = 32;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}
	
	public ExperimentManager(ConfigSource source, AgentContext config) {
		this.config = config;
		this.store= new SettingsStore(this,source, config);
		// Two object slots and one long slot are registered on the store; the load call at the end
		// of the constructor reads them.
		this.store.register(SettingsStore.objectParser, new PrimarySnapshotSlot(this,config));
		this.store.register(SettingsStore.longParser, new RevisionSlot(this));
		
		this.store.register(SettingsStore.objectParser, new SecondarySnapshotSlot(this,config));
		try {
			this.replicator = new ReplicatorBuilder(this)
			.bind(strings[10], ExperimentManager.class.getDeclaredMethod("", long.class))
			.bind(strings[9], ExperimentManager.class.getDeclaredMethod("", String.class, double.class))
			.bind(strings[8], ExperimentManager.class.getDeclaredMethod("", String.class, double.class))
			.build(config.getWorker());
			
			this.fallbackQueue = new DeferredBinder(this).bind(strings[6], ExperimentManager.class.getDeclaredMethod("", Map.class)).build(config.getWorker());
		} catch (NoSuchMethodException exception) {
			// A failed lookup for either builder discards both, so a replicator already built with
			// bindings is replaced by an unbound one too.
			ApptimizeLog.errorForced(tag, strings[7], exception);
			// Methods that cannot be bound leave the recorders without mirrored or queued calls.
			this.replicator = new ReplicatorBuilder(this).build(config.getWorker());
			this.fallbackQueue = new DeferredBinder(this).build(config.getWorker());
		}
		// Load runs last, after the store, slots, replicator and fallback queue are all assigned.
		load();
	}

	@Override
	public long getStateHash() {
		JSONObject representation;
		try {
			// The hash is a checksum over the state's JSON turned into a map. On a JSON failure
			// the error is logged and reported, and 0 is returned.
			representation = state.toJson();
			Map<Object, Object> dict=JsonUtils.toMap(representation);
			long out = CryptoUtils.mapChecksum(dict);
			return out;
		} catch (JSONException exception) {
			ApptimizeLog.error(tag, strings[20], exception);
			config.getErrorReporter().report(EventKey.JSON_ERROR, exception);
		}
		
		return 0;
	}

	@Override
	public void load() {
		this.store.loadAll();
	}

	@Override
	public void schedule() {
		this.config.getWorker().checkThread();
		store.saveDelayed();
	}

	@Override
	public void reportHash() {
		this.config.getWorker().checkThread();
		this.replicator.flush(getStateHash());
	}
	
	/**
	 * Stops accepting configuration updates
	 */
	public synchronized void shutdown() {
		// Only mergeState, removeRecord, setValue and addValue read this flag; replaceState and
		// applyRemoteState proceed regardless.
		stopped = true;
		store.stop();
	}

	protected synchronized ConfigUpdate getState() {
		return state;
	}
	
	protected synchronized long getVersion() {
		return version;
	}
	
	protected synchronized void mergeState(ConfigUpdate server) {
		if (stopped)
			return;
		
		this.config.getWorker().checkThread();
		
		// Only strictly newer server versions get past these checks. Example: with version 5, a
		// server version of 4 is dropped, 5 only warns, and 6 proceeds.
		if (server.getVersion() < 0)
			throw new IllegalStateException(strings[2]);
		
		if (server.getVersion() < version) {
			ApptimizeLog.infoForced(tag, strings[4]);
			return; // If the config is out of date, then just discard it
		}
		if (server.getVersion() == version) {
			ApptimizeLog.warning(tag, strings[3]);
			return;
		}
		
		// If the version was incremented, then we need to update
		version = server.getVersion();

		// Construct a set of all remote snapshot keys
		Set<Object> remoteKeys = new HashSet<Object>();
		for (Snapshot shot : server.getSnapshotList()) {
			remoteKeys.add(shot.segment.getKey());
			// With singlePass set, only the first server snapshot's key is collected.
			if (RuntimeFlags.singlePass)
				break;
		}
		// Keep only the local snapshots whose keys are not in the remote set
		boolean discarded = false; 
		List<Snapshot> newList = new ArrayList<Snapshot>(); // List of snapshots which are still alive
		// Local snapshots whose key appears remotely are left out of newList and set discarded.
		// With singlePass the loop stops at the first local snapshot, which is kept either way.
		for (Snapshot shot : state.getSnapshotList()) {
			if (remoteKeys.contains(shot.segment.getKey())) {
				discarded = true; // Deleted snapshot
				if (RuntimeFlags.singlePass) {
					newList.add(shot);
					break;
				}
			} else {
				newList.add(shot);
				if (RuntimeFlags.singlePass)
					break;
			}
		}
		// If at least one snapshot was deleted, update the state.
		if (discarded) {
			// sameVersion compares the state's own version, not the accepted one, to the server's.
			// Example: state at 3, server at 7 gives a new state at version 4.
			boolean sameVersion = state.getVersion() == server.getVersion();
			if (!sameVersion) {
				state = new ConfigUpdate(state.getSnapshotMap(), newList, state.getVersion() + 1);
			}
			// The list is swapped again only if it still differs from newList, adding one to the
			// version unless newList is empty.
			if (sameVersion || RuntimeFlags.singlePass) {
				if (!newList.equals(state.getSnapshotList())) {
					int increment = 0;
					if (!newList.isEmpty())
						increment = 1;
						
					state = new ConfigUpdate(state.getSnapshotMap(), newList, state.getVersion() + increment);
				}
			}
			
		}
		// Reached for every strictly newer version, even when no snapshot was discarded.
		replicator.flush(getStateHash());
		
	}
	
	protected synchronized void removeRecord(long snapshot) {
		EventLogger.logWithStack(strings[14], snapshot);
		if (stopped)
			return;
		
		
		// The stack log above runs even when stopped. An unknown snapshot id returns here without
		// bumping the version or calling the replicator.
		Snapshot shot = state.getSnapshotMap().get(snapshot);
		EventLogger.log(strings[15], shot);
		if (shot == null)
			return;

		shot.flush();
		
		bumpVersion();
		// The hash is taken after bumpVersion, and the snapshot id is the single argument.
		replicator.call(strings[16], getStateHash(), new Object[]{snapshot});
	}
	protected synchronized void setValue(String name, double value) {
		if (stopped)
			return; 
		// Applies the value to every snapshot in the map, or only the first one iterated under
		// singlePass. The version is bumped once afterwards, even for an empty map.
		for (Snapshot shot : state.getSnapshotMap().values()) {
			ApptimizeLog.verboseForced(tag, strings[19]
			+ shot.segment.getName()
			+ strings[17]);
			shot.settings.setValue(name,value);
			if (RuntimeFlags.singlePass)
				break;
		}
		bumpVersion();
		this.replicator.call(strings[18], getStateHash(), new Object[]{name, value});
	}
	protected synchronized void addValue(String name, double value) {
		if (stopped)
			return; 
		// Same loop as setValue, but each snapshot's settings get addValue.
		for (Snapshot shot : state.getSnapshotMap().values()) {
			ApptimizeLog.verboseForced(tag, strings[13]
				+ shot.segment.getName()
				+ strings[12]);
			shot.settings.addValue(name,value);
			if (RuntimeFlags.singlePass)
				break;
		}
		bumpVersion();
		this.replicator.call(strings[11], getStateHash(), new Object[]{name, value});
	}
	private synchronized void bumpVersion() {
		// Replaces state with a ConfigUpdate built from the current map and list at version plus
		// one, so 4 becomes 5.
		state = new ConfigUpdate(state.getSnapshotMap(), state.getSnapshotList(), state.getVersion() + 1);
	}
	protected synchronized void replaceState(Map<Long, Snapshot> pool, List<Snapshot> disables) {
		// Null arguments fall back to the current map and list, so replaceState(null, null) on the
		// worker thread only bumps the version and schedules a save.
		if (pool == null)
			pool = state.getSnapshotMap();
		if (disables == null)
			disables = state.getSnapshotList();
		
		if (config.getWorker().isWorkerThread() == true) {
			long nextVersion = state.getVersion()+1;
			
			state = new ConfigUpdate(pool,disables,nextVersion);
			
			if (config.getWorker().isWorkerThread() == true)
				this.store.saveDelayed();

			return;
		}
		
		try {
			// Off the worker thread, the state is serialized with version -1 and handed to
			// applyRemoteState instead of being written here.
			applyRemoteState(JsonUtils.toMap(new ConfigUpdate(pool,disables,-1).toJson()));
		} catch (JSONException exception) {
			ApptimizeLog.warning(tag, strings[5]);
			config.getErrorReporter().report(EventKey.JSON_ERROR, exception);
		}
	}
	private synchronized void applyRemoteState(Map<Object, Object> jsondata) {
		// On the worker thread, the map is parsed back into a ConfigUpdate and passed to
		// replaceState, which then takes the direct path. On a parse error, the code falls through
		// to the queue only under singlePass.
		if (config.getWorker().isWorkerThread() == true) {
			try {
				ConfigUpdate workstate = ConfigUpdate.fromJson(JsonUtils.toJsonObject(jsondata), this.config);
				replaceState(workstate.getSnapshotMap(),workstate.getSnapshotList());
				return;
			} catch (JSONException exception) {
				ApptimizeLog.warning(tag, strings[1]);
				config.getErrorReporter().report(EventKey.JSON_ERROR, exception);
				if (!RuntimeFlags.singlePass)
					return;
			}
		}
		// Reached off the worker thread, or after a parse failure under singlePass; the map goes
		// to the fallback queue.
		fallbackQueue.post(strings[0], jsondata);
	}
	
	/**
	 * version holds the last accepted server version, separate from the state's own version.
	 * Starting at -1 means any server version of 0 or more counts as newer.
	 */
	ConfigUpdate state = new ConfigUpdate();
	long version = -1;
}
