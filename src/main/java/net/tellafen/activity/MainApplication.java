/*
 * Application that publishes itself as a static singleton in onCreate and keeps a list that
 * activities add themselves to and remove themselves from.
 */
package net.tellafen.activity;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口,保存加入的界面
 */
public class MainApplication extends Application {

	private static MainApplication instance;

	private final List<Activity> activityList = new LinkedList<Activity>();

	/**
	 * Returns null until the application's onCreate has run.
	 */
	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void deleteActivity(Activity activity) {
		activityList.remove(activity);
	}
}
