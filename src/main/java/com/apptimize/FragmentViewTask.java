/*
 * Applies the given view node to the tracker's change tree. The parameters are built from a fixed
 * lookup key, the fragment's runtime class and its page position. The key is decoded once when the
 * class loads.
 */
package com.apptimize;

class FragmentViewTask extends AsyncTask {
    /**
     * Decoded once during class initialization and shared by every instance of the task.
     */
    private static final String lookupKey = decode("");
    final PageSelectionListener pageListener;
    final Object                fragment;
    final ViewNode              rootNode;
    final int                   pos;

    FragmentViewTask(final PageSelectionListener pageListener,
                     final Object fragment,
                     final int pos,
                     final ViewNode rootNode) {
        this.pageListener = pageListener;
        this.fragment = fragment;
        this.pos = pos;
        this.rootNode = rootNode;
    }

    @Override
    public void run() {
        // The third argument is always null here, and the int position is boxed with
        // Integer.valueOf.
        final ParamMap params = ViewFinder.buildParams(lookupKey,
                                                 fragment.getClass(),
                                                 null,
                                                 Integer.valueOf(pos));
        rootNode.apply(params, pageListener.viewTracker.changeTree);
    }

    // Reverses the XOR encoding of the stored string
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            // The key is chosen by index modulo 5, so it repeats every five characters; index 7,
            // for example, uses the case 2 key.
            switch (index % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 111;
                    break;
            }
            // XOR with the same key restores the character, so running decode on its own output
            // gives back the input.
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

}
