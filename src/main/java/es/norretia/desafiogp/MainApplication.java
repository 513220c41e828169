package es.norretia.desafiogp;

import android.app.Application;
import android.content.Context;

/**
 * The application named in the manifest. It keeps its context for the classes that are given none.
 */
public class MainApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
