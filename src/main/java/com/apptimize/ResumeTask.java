/*
 * Sends a resume through the controller, then marks the controller resumed. If sendResume throws,
 * the flag stays unset.
 */
package com.apptimize;

class ResumeTask extends AsyncTask {
    final ServiceController controller;

    ResumeTask(ServiceController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.sendResume();

        controller.resumed = true;
    }
}
