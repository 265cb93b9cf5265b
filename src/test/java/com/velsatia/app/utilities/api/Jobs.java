package com.velsatia.app.utilities.api;

import android.app.JobSchedulerImpl;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.velsatia.app.Servers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: Robolectric's JobScheduler drops the work a JobIntentService is given, and JobIntentService keeps the
 * scheduler of the first application it saw. {@link #watch} makes the work the app enqueues for a service land here;
 * {@link #runAll} hands it to the service's onHandleWork on a worker thread, as the system would, while the main
 * looper (where Volley answers) runs.
 */
public final class Jobs extends JobSchedulerImpl {
	private final Class<? extends JobIntentService> service;
	private final List<Intent> work = new CopyOnWriteArrayList<>();

	private Jobs(Class<? extends JobIntentService> service) {
		super(RuntimeEnvironment.getApplication(), null);
		this.service = service;
	}

	public static Jobs watch(Class<? extends JobIntentService> service, int jobId) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Method get = JobIntentService.class.getDeclaredMethod("getWorkEnqueuer", Context.class, ComponentName.class,
				boolean.class, int.class);
		get.setAccessible(true);
		Object enqueuer = get.invoke(null, app, new ComponentName(app, service), true, jobId);
		Field scheduler = enqueuer.getClass().getDeclaredField("mJobScheduler");
		scheduler.setAccessible(true);
		Jobs jobs = new Jobs(service);
		scheduler.set(enqueuer, jobs);
		return jobs;
	}

	/** The intents enqueued and not yet run. */
	public List<Intent> pending() {
		return new ArrayList<>(work);
	}

	/** Runs the enqueued work in order (and what it enqueues meanwhile); returns the actions run. */
	public List<String> runAll() throws Exception {
		JobIntentService instance = Robolectric.buildService(service).create().get();
		Method handle = service.getDeclaredMethod("onHandleWork", Intent.class);
		handle.setAccessible(true);
		List<String> actions = new ArrayList<>();
		while (!work.isEmpty()) {
			Intent intent = work.remove(0);
			actions.add(intent.getAction());
			Throwable[] failure = new Throwable[1];
			Thread worker = new Thread(() -> {
				try {
					handle.invoke(instance, intent);
				} catch (Throwable t) {
					failure[0] = t;
				}
			});
			worker.start();
			Servers.waitFor(() -> !worker.isAlive());
			if (failure[0] != null)
				throw new AssertionError(failure[0]);
		}
		return actions;
	}

	@Override
	public int enqueue(JobInfo job, JobWorkItem item) {
		work.add(item.getIntent());
		return RESULT_SUCCESS;
	}
}
