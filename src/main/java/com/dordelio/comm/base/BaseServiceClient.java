/*
 * Binds a remote service by component and keeps its typed interface in a volatile field that the
 * inner ServiceConnection sets on connect and clears on disconnect. Subclasses supply the
 * component, the binder-to-interface conversion, a fallback proxy built once, and the connect and
 * disconnect hooks. Callers go through getService(), which never returns null, so they need no
 * bound check of their own.
 */
package com.dordelio.comm.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

/**
 * Binds a remote service and holds its interface. Until the service is bound, and again after it
 * is gone, getService() hands out the proxy from createServiceProxy(), which answers every call
 * with a failure value.
 */
public abstract class BaseServiceClient<T extends IInterface> {
	private static final String TAG = "BaseServiceClient";
	
	private final T serviceProxy;
	private volatile T service;
	
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.i(TAG, "onServiceConnected() --> name: " + name + ", binder: " + binder);
			// A null binder counts as not bound.
			service = binder != null ? asInterface(binder) : null;
			// The hook runs after the field is set, so a subclass can already reach the new
			// service through getService() from inside it.
			BaseServiceClient.this.onServiceConnected(name, binder);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected() --> name: " + name);
			// The subclass still sees the old service here, so it can unregister from it.
			BaseServiceClient.this.onServiceDisconnected(name);
			service = null;
		}
	};
	
	public BaseServiceClient() {
		// createServiceProxy() runs from this constructor, before a subclass's own fields are
		// initialised, so an override must not rely on them.
		this.serviceProxy = createServiceProxy();
	}
	
	protected abstract ComponentName getServiceComponent();
	
	protected abstract T createServiceProxy();
	
	protected abstract T asInterface(IBinder binder);
	
	protected abstract void onServiceConnected(ComponentName name, IBinder binder);
	
	protected abstract void onServiceDisconnected(ComponentName name);
	
	protected T getService() {
		// The volatile field is read once into a local, so a disconnect between the null check and
		// the return cannot make this return null.
		T service = this.service;
		return service != null ? service : serviceProxy;
	}
	
	/**
	 * Binds the service given by getServiceComponent(). The result is that of Context.bindService.
	 */
	public boolean bindService(Context context) {
		Intent intent = new Intent();
		intent.setComponent(getServiceComponent());
		Log.i(TAG, "bindService() --> component: " + intent.getComponent());
		// The same connection object serves every call; BIND_AUTO_CREATE has Android start the
		// service if it is not running.
		return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
}
