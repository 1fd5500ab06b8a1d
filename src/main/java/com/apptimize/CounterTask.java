/*
 * Background task that adds one to the count held by its TickCounter each time it runs, then logs
 * the new value. The count lives in the owner, so every task built on the same owner advances the
 * same number.
 */
package com.apptimize;

class CounterTask extends AsyncTask {
    private static final String logPrefix;
    final TickCounter owner;

    static {
        // The prefix is stored XOR-masked with a five-value key.
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        logPrefix = new String(chars).intern();
    }

    CounterTask(final TickCounter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final TickCounter owner = this.owner;
        int n;
        // Wrap around instead of overflowing.
        if (TickCounter.getCount(owner) == Integer.MAX_VALUE) {
            // After 2147483647 the next run stores 0, so a count that started non-negative never
            // goes negative.
            n = 0;
        }
        else {
            n = TickCounter.getCount(owner) + 1;
        }
        TickCounter.setCount(owner, n);
        // The count is read back from the owner after the store rather than reusing n.
        ApptimizeLog.debugLocal(LogTags.TAG, CounterTask.logPrefix + TickCounter.getCount(this.owner));
    }
}
