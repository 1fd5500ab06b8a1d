/*
 * Sends the task's GUID to the owner's base URL through the ApiClient, after logging a static
 * label followed by that URL. A GuidReportCallback holding a reference to this request is passed
 * along with the send.
 */
package com.apptimize;

class ReportGuidRequest extends AsyncTask
{
    private static final String label;
    final ReportGuidTask task;
    
    ReportGuidRequest(final ReportGuidTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        // The base URL is read from the owner at run time, so a value set after the task was
        // created is the one used.
        ApptimizeLog.debug(GuidReporter.TAG, ReportGuidRequest.label + this.task.owner.baseUrl);
        this.task.apiClient.sendGuid(this.task.owner.baseUrl, this.task.guid, new GuidReportCallback(this));
    }
    
    static {
        final char[] chars = "".toCharArray();
        int i = 0;
        // each character is XORed with a five-value repeating key
        while (i < chars.length) {
            final int key;
            // Indexes 3 and 4 both map to key 109, so positions 3, 4, 8, 9, 13 and 14 all use the
            // same key.
            switch (i % 5) {
                case 0: {
                    key = 78;
                    break;
                }
                case 1: {
                    key = 63;
                    break;
                }
                case 2: {
                    key = 120;
                    break;
                }
                case 3: {
                    key = 109;
                    break;
                }
                default: {
                    key = 109;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        }
        label = new String(chars).intern();
    }
}
