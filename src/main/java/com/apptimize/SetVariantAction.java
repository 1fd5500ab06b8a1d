/*
 * Forces the variant ID carried by a SetVariantTask onto the core's variant selector, or logs a
 * forced warning when the core is absent. Its two log strings are decoded at class load, each by
 * XOR with a key cycling through five values by character position.
 */
package com.apptimize;

/**
 * Action performed when user explicitly requests a particular variant to be active.
 */
class SetVariantAction extends AsyncTask {
    final SetVariantTask task;
    private final static String[] MESSAGES;

    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 78;
                        break;
                    case 1:
                        key = 37;
                        break;
                    case 2:
                        key = 26;
                        break;
                    case 3:
                        key = 66;
                        break;
                    default:
                        key = 116;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[slot] = new String(chars).intern();
        }
        MESSAGES = decoded;
    }

    SetVariantAction(SetVariantTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // A call guard whose verbose log returns true stops the action before the core is checked.
        if (Apptimize.callGuard != null &&
                Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE,
                        Apptimize.TAG, MESSAGES[1])) {
            return;
        }

        // With no core, the request is dropped after the warning rather than kept for later.
        if (Apptimize.core == null) {
            ApptimizeLog.warningForced(Apptimize.TAG, MESSAGES[0]);
        } else {
            // The boxed Long ID from the task is passed to forceVariant as it is.
            Apptimize.core.getVariantSelector().forceVariant(task.variantId);
        }
    }
}
