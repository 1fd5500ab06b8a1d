/*
 * Runs one step of a processor chain: with no chain it runs the completion callback; otherwise the
 * head, taken as a ConfigObserver, runs its postprocessor on the metadata with a fetch task built
 * for the rest of the chain.
 */
package com.apptimize;

final class PostprocessorChainTask extends AsyncTask
{
	final StepChain preprocessors;
	final AsyncTask completionCallback;
	final ActionDefinition metaData;

	PostprocessorChainTask(final StepChain preprocessors, final AsyncTask completionCallback, final ActionDefinition metaData)
	{
		this.preprocessors = preprocessors;
		this.completionCallback = completionCallback;
		this.metaData = metaData;
	}

	@Override
	public void run()
	{
		// The completion callback runs directly only here; otherwise it is handed on inside the
		// fetch task for the tail.
		if (this.preprocessors == null)
		{
			this.completionCallback.run();
			if (!BuildConfig.flag)
			{
				return;
			}
		}
		((ConfigObserver)this.preprocessors.head()).runPostprocessor(this.metaData, ExperimentStateManager.newFetchTask(this.metaData, this.preprocessors.tail(), this.completionCallback));
	}
}
