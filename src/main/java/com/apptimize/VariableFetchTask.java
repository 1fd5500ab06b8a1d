/*
 * Runs one variable fetch as a task and hands the outcome back through the AtomicReference it was
 * given. When the guard's log call returns true the fetcher's variable is stored unresolved;
 * otherwise it is resolved, the runtime sync channel is asked to send variables, and the resolved
 * variable is stored.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariableFetchTask extends AsyncTask {
    private static final String VARIABLE_FETCH_VERBOSE_LOG = decode("");

    final AtomicReference returnValue;
    final ApptimizeVarFetcher fetcher;

    VariableFetchTask(ApptimizeVarFetcher fetcher, AtomicReference returnValue) {
        this.fetcher = fetcher;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.callGuard != null && Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, VARIABLE_FETCH_VERBOSE_LOG)) {
            returnValue.set(fetcher.apptimizeVar);
        } else {
            ApptimizeVar ret = VariableResolver.resolve(fetcher.apptimizeVar);
            // A missing core or sync channel only skips sending; the resolved variable is still
            // stored.
            if (Apptimize.core != null) {
                SyncChannel syncChannel = Apptimize.core.getRuntimeState();
                if (syncChannel != null) {
                    syncChannel.sendVariables();
                }
            }
            returnValue.set(ret);
        }
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        int[] key = {29, 87, 13, 103, 24};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
            i++;
        }
        return new String(chars).intern();
    }
}
