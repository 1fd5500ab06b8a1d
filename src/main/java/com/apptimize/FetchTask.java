/*
 * Stores a loader, a URL and a callback. When run, it posts a FetchRequestTask via
 * ThreadUtil.postLabeled with the TagStore tag and a static label, so the fetch itself is issued
 * later by that posted task.
 */
package com.apptimize;

class FetchTask extends AsyncTask
{
    final ExperimentLoader loader;
    final String url;
    final AsyncTask callback;
    private static final String label;
    
    FetchTask(final ExperimentLoader loader, final String url, final AsyncTask callback) {
        this.loader = loader;
        this.url = url;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        ThreadUtil.postLabeled(TagStore.TAG, new FetchRequestTask(this), FetchTask.label);
    }
    
    static {
        // The label is computed once at class load, walking the characters from index 0.
        final char[] chars = "".toCharArray();
        int i = 0;
        // each character is XORed with a five-value repeating key
        while (i < chars.length) {
            final int key;
            // The key cycles every five positions; for index 8, 8 % 5 is 3, which gives key 101.
            switch (i % 5) {
                case 0: {
                    key = 26;
                    break;
                }
                case 1: {
                    key = 21;
                    break;
                }
                case 2: {
                    key = 2;
                    break;
                }
                case 3: {
                    key = 101;
                    break;
                }
                default: {
                    key = 20;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        }
        label = new String(chars).intern();
    }
}
