/*
 * Issues the fetch for the parent FetchTask's URL through the loader's tag store client, passing a
 * FetchCallback that wraps this request.
 */
package com.apptimize;

class FetchRequestTask extends AsyncTask
{
    final FetchTask task;
    
    FetchRequestTask(final FetchTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        this.task.loader.tagStore.client.fetch(this.task.url, new FetchCallback(this));
    }
}
