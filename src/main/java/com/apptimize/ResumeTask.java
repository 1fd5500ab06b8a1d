package com.apptimize;

class ResumeTask extends AsyncTask {
    final ServiceController controller;

    ResumeTask(ServiceController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        ServiceController._access$100(controller);

        ServiceController._access$1502(controller, true);
    }
}
